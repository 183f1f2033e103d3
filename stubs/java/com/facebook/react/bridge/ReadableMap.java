// Stand-in for the React Native bridge type ReadableMap, written for this project (only what the
// SDK calls); not React Native's own code.
package com.facebook.react.bridge;

/**
 * A read-only string-keyed map of bridge values. Getters throw NoSuchElementException for a
 * missing key and ClassCastException for a value of another type; getString, getMap and getArray
 * return null for a null value.
 */
public interface ReadableMap {

    ReadableMapKeySetIterator keySetIterator();

    ReadableType getType(String name);

    boolean getBoolean(String name);

    double getDouble(String name);

    String getString(String name);

    ReadableMap getMap(String name);

    ReadableArray getArray(String name);
}
