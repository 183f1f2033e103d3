// Stand-in for the React Native bridge type ReadableType, written for this project (only what the
// SDK calls); not React Native's own code.
package com.facebook.react.bridge;

/**
 * The kind of a value held in a ReadableMap or ReadableArray.
 */
public enum ReadableType {
    Null,
    Boolean,
    Number,
    String,
    Map,
    Array
}
