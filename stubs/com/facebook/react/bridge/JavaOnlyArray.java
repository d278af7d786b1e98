// Stand-in for React Native (com.facebook.react:react-native), whose bridge needs its JNI
// library and a JavaScript runtime that do not load on the JVM: only the members this project calls.
// The array React Native builds from a JS array.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.Arrays;

public class JavaOnlyArray extends ArrayList<Object> implements ReadableArray {

    public static JavaOnlyArray of(Object... values) {
        JavaOnlyArray array = new JavaOnlyArray();
        array.addAll(Arrays.asList(values));
        return array;
    }

    @Override
    public int getInt(int index) {
        return ((Number) get(index)).intValue();
    }
}
