// Stand-in for the React Native bridge type ReadableMapKeySetIterator, written for this project
// (only what the SDK calls); not React Native's own code.
package com.facebook.react.bridge;

/**
 * Walks the keys of a ReadableMap.
 */
public interface ReadableMapKeySetIterator {

    boolean hasNextKey();

    String nextKey();
}
