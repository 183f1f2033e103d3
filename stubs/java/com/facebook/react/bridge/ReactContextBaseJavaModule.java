// Stand-in for the React Native bridge type ReactContextBaseJavaModule, written for this project
// (only what the SDK calls); not React Native's own code.
package com.facebook.react.bridge;

import android.app.Activity;

import java.util.Map;

/**
 * Base of the SDK's native modules: keeps the context it was built with.
 */
public abstract class ReactContextBaseJavaModule implements NativeModule {

    private final ReactApplicationContext reactContext;

    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
        this.reactContext = reactContext;
    }

    @Override
    public abstract String getName();

    /**
     * Constants exported to JavaScript; none unless a module overrides this.
     */
    public Map<String, Object> getConstants() {
        return null;
    }

    public ReactApplicationContext getReactApplicationContext() {
        return reactContext;
    }

    /**
     * The activity the host set with ReactContext.setCurrentActivity, or null.
     */
    public Activity getCurrentActivity() {
        return reactContext.getCurrentActivity();
    }
}
