// Stand-in for the React Native bridge type WritableNativeArray, written for this project (only
// what the SDK calls); not React Native's own code.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

/**
 * A WritableArray backed by an ArrayList. toString() gives the array as JSON text.
 */
public class WritableNativeArray implements WritableArray {

    private final List<Object> values = new ArrayList<>();

    @Override
    public void pushNull() {
        values.add(null);
    }

    @Override
    public void pushBoolean(boolean value) {
        values.add(value);
    }

    @Override
    public void pushDouble(double value) {
        values.add(value);
    }

    @Override
    public void pushInt(int value) {
        values.add(value);
    }

    @Override
    public void pushString(String value) {
        values.add(value);
    }

    @Override
    public void pushArray(ReadableArray array) {
        values.add(array);
    }

    @Override
    public void pushMap(ReadableMap map) {
        values.add(map);
    }

    @Override
    public int size() {
        return values.size();
    }

    @Override
    public ReadableType getType(int index) {
        return WritableNativeMap.typeOf(values.get(index));
    }

    @Override
    public boolean getBoolean(int index) {
        return (Boolean) WritableNativeMap.check(values.get(index), ReadableType.Boolean, false, where(index));
    }

    @Override
    public double getDouble(int index) {
        return ((Number) WritableNativeMap.check(values.get(index), ReadableType.Number, false, where(index)))
                .doubleValue();
    }

    /**
     * A double is cut to its whole part.
     */
    @Override
    public int getInt(int index) {
        return ((Number) WritableNativeMap.check(values.get(index), ReadableType.Number, false, where(index)))
                .intValue();
    }

    @Override
    public String getString(int index) {
        return (String) WritableNativeMap.check(values.get(index), ReadableType.String, true, where(index));
    }

    @Override
    public ReadableMap getMap(int index) {
        return (ReadableMap) WritableNativeMap.check(values.get(index), ReadableType.Map, true, where(index));
    }

    @Override
    public ReadableArray getArray(int index) {
        return (ReadableArray) WritableNativeMap.check(values.get(index), ReadableType.Array, true, where(index));
    }

    /**
     * The array as JSON text, nested maps and arrays included.
     */
    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        WritableNativeMap.appendJson(out, this);
        return out.toString();
    }

    private static String where(int index) {
        return "Value at index " + index;
    }
}
