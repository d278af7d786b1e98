// Stand-in for React Native (com.facebook.react:react-native), whose bridge needs its JNI
// library and a JavaScript runtime that do not load on the JVM: only the members this project calls.
// The host (React Native's side) hands in the current activity and the JS modules.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import java.util.HashMap;
import java.util.Map;

public class ReactContext extends ContextWrapper {

    private Activity mCurrentActivity;
    private final Map<Class<?>, Object> mJSModules = new HashMap<>();

    public ReactContext(Context base) {
        super(base);
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    public void setCurrentActivity(Activity activity) {
        mCurrentActivity = activity;
    }

    public <T> T getJSModule(Class<T> jsInterface) {
        return jsInterface.cast(mJSModules.get(jsInterface));
    }

    public <T> void setJSModule(Class<T> jsInterface, T module) {
        mJSModules.put(jsInterface, module);
    }
}
