// Stand-in for the React Native bridge type ReactPackage, written for this project (only what the
// SDK and its host need); not React Native's own code.
package com.facebook.react;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

/**
 * What the app side implements to hand its native modules to the bridge.
 */
public interface ReactPackage {

    List<NativeModule> createNativeModules(ReactApplicationContext reactContext);
}
