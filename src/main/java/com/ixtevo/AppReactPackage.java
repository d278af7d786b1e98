/*
 * Registers one native module, ReactPayModule, and one view manager, ReactEpubReaderViewManager;
 * each call creates new instances.
 */
package com.ixtevo;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.ixtevo.module.ReactPayModule;
import com.velnevo.firefly.ReactEpubReaderViewManager;

import java.util.Collections;
import java.util.List;

public class AppReactPackage implements ReactPackage {

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    // The module is bound to the context passed in, which supplies its current activity.
    return Collections.<NativeModule>singletonList(new ReactPayModule(reactContext));
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    return Collections.<ViewManager>singletonList(new ReactEpubReaderViewManager());
  }
}
