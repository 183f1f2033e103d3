// Stand-in for the React Native bridge type ReadableArray, written for this project (only what the
// SDK calls); not React Native's own code.
package com.facebook.react.bridge;

/**
 * A read-only list of bridge values. Getters throw IndexOutOfBoundsException for a bad index and
 * ClassCastException for a value of another type; getString, getMap and getArray return null for a
 * null value.
 */
public interface ReadableArray {

    int size();

    ReadableType getType(int index);

    boolean getBoolean(int index);

    double getDouble(int index);

    int getInt(int index);

    String getString(int index);

    ReadableMap getMap(int index);

    ReadableArray getArray(int index);
}
