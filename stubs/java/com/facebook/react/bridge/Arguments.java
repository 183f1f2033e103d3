// Stand-in for the React Native bridge type Arguments, written for this project (only what the SDK
// calls); not React Native's own code.
package com.facebook.react.bridge;

import android.os.Bundle;

import java.lang.reflect.Array;
import java.util.List;

/**
 * Factories for bridge maps and arrays. The converters take: null, Boolean, Integer, Short and
 * Byte (as ints), other Numbers (as doubles), CharSequence and Character (as strings), Bundle (as a
 * map), and Java arrays or Lists (as arrays). Anything else throws IllegalArgumentException.
 */
public final class Arguments {

    private Arguments() {
    }

    public static WritableMap createMap() {
        return new WritableNativeMap();
    }

    public static WritableArray createArray() {
        return new WritableNativeArray();
    }

    /**
     * Converts a Java array, of objects or of a primitive type, element by element.
     */
    public static WritableArray fromArray(Object array) {
        if (array == null || !array.getClass().isArray()) {
            throw new IllegalArgumentException("Not an array: " + array);
        }
        WritableArray result = createArray();
        int length = Array.getLength(array);
        for (int i = 0; i < length; i++) {
            push(result, Array.get(array, i));
        }
        return result;
    }

    /**
     * Converts every entry of the bundle, nested bundles becoming nested maps.
     */
    @SuppressWarnings("deprecation")
    public static WritableMap fromBundle(Bundle bundle) {
        WritableMap result = createMap();
        for (String key : bundle.keySet()) {
            put(result, key, bundle.get(key));
        }
        return result;
    }

    private static WritableArray fromList(List<?> list) {
        WritableArray result = createArray();
        for (Object value : list) {
            push(result, value);
        }
        return result;
    }

    private static void push(WritableArray array, Object value) {
        if (value == null) {
            array.pushNull();
        } else if (value instanceof Boolean b) {
            array.pushBoolean(b);
        } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            array.pushInt(((Number) value).intValue());
        } else if (value instanceof Number n) {
            array.pushDouble(n.doubleValue());
        } else if (value instanceof CharSequence || value instanceof Character) {
            array.pushString(value.toString());
        } else if (value instanceof Bundle b) {
            array.pushMap(fromBundle(b));
        } else if (value instanceof List<?> l) {
            array.pushArray(fromList(l));
        } else if (value.getClass().isArray()) {
            array.pushArray(fromArray(value));
        } else {
            throw new IllegalArgumentException("Cannot convert " + value.getClass().getName());
        }
    }

    private static void put(WritableMap map, String key, Object value) {
        if (value == null) {
            map.putNull(key);
        } else if (value instanceof Boolean b) {
            map.putBoolean(key, b);
        } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            map.putInt(key, ((Number) value).intValue());
        } else if (value instanceof Number n) {
            map.putDouble(key, n.doubleValue());
        } else if (value instanceof CharSequence || value instanceof Character) {
            map.putString(key, value.toString());
        } else if (value instanceof Bundle b) {
            map.putMap(key, fromBundle(b));
        } else if (value instanceof List<?> l) {
            map.putArray(key, fromList(l));
        } else if (value.getClass().isArray()) {
            map.putArray(key, fromArray(value));
        } else {
            throw new IllegalArgumentException("Cannot convert " + value.getClass().getName() + " for key '" + key + "'");
        }
    }
}
