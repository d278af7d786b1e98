// Stand-in for React Native (com.facebook.react:react-native), whose bridge needs its JNI
// library and a JavaScript runtime that do not load on the JVM: only the members this project calls.
package com.facebook.react.bridge;

public class Arguments {

    public static WritableMap createMap() {
        return new JavaOnlyMap();
    }
}
