// Stand-in for the React Native bridge type NativeModule, written for this project (only what the
// SDK calls); not React Native's own code.
package com.facebook.react.bridge;

/**
 * A module exposed to JavaScript under the name it returns.
 */
public interface NativeModule {

    String getName();
}
