// Stand-in for the React Native bridge type DeviceEventManagerModule, written for this project
// (only what the SDK calls); not React Native's own code.
package com.facebook.react.modules.core;

import com.facebook.react.bridge.JavaScriptModule;

/**
 * Only holds the event emitter interface; ReactContext.getJSModule returns a working one.
 */
public final class DeviceEventManagerModule {

    private DeviceEventManagerModule() {
    }

    /**
     * Sends a named event to JavaScript. Here every emit goes to ReactContext's event listener.
     */
    public interface RCTDeviceEventEmitter extends JavaScriptModule {

        void emit(String eventName, Object data);
    }
}
