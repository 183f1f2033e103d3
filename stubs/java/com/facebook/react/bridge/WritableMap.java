// Stand-in for the React Native bridge type WritableMap, written for this project (only what the
// SDK calls); not React Native's own code.
package com.facebook.react.bridge;

/**
 * A ReadableMap that can be filled. Putting an existing key replaces its value.
 */
public interface WritableMap extends ReadableMap {

    void putNull(String key);

    void putBoolean(String key, boolean value);

    void putDouble(String key, double value);

    void putInt(String key, int value);

    void putString(String key, String value);

    void putArray(String key, ReadableArray value);

    void putMap(String key, ReadableMap value);
}
