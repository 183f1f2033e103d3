// Stand-in for the React Native bridge type ReactContext, written for this project (only what the
// SDK calls); not React Native's own code.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.function.BiConsumer;

/**
 * A Context for the bridge. Events sent through getJSModule(RCTDeviceEventEmitter.class) go to the
 * process-wide listener set with setEventListener, whatever context sent them.
 */
public class ReactContext extends ContextWrapper {

    private static volatile BiConsumer<String, Object> eventListener;

    private volatile Activity currentActivity;

    private final DeviceEventManagerModule.RCTDeviceEventEmitter eventEmitter = (eventName, data) -> {
        BiConsumer<String, Object> listener = eventListener;
        if (listener != null) {
            listener.accept(eventName, data);
        }
    };

    public ReactContext(Context base) {
        super(base);
    }

    /**
     * Host hook: receives every event emitted through any ReactContext, as (event name, data).
     * The data is usually a WritableMap, whose toString() is JSON. Null (the default) drops events.
     */
    public static void setEventListener(BiConsumer<String, Object> listener) {
        eventListener = listener;
    }

    /**
     * Only DeviceEventManagerModule.RCTDeviceEventEmitter is available; any other module throws
     * IllegalArgumentException.
     */
    public <T extends JavaScriptModule> T getJSModule(Class<T> moduleInterface) {
        if (moduleInterface == DeviceEventManagerModule.RCTDeviceEventEmitter.class) {
            return moduleInterface.cast(eventEmitter);
        }
        throw new IllegalArgumentException("No JavaScript module " + moduleInterface.getName());
    }

    /**
     * Host hook: the activity that modules see as their current one (null until set).
     */
    public void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }
}
