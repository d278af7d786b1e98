// Stand-in for React Native (com.facebook.react:react-native), whose bridge needs its JNI
// library and a JavaScript runtime that do not load on the JVM: only the members this project calls.
package com.facebook.react.bridge;

import android.content.Context;

public class ReactApplicationContext extends ReactContext {

    public ReactApplicationContext(Context context) {
        super(context.getApplicationContext());
    }
}
