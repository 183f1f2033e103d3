// Stand-in for the React Native bridge type JavaScriptModule, written for this project (only what
// the SDK calls); not React Native's own code.
package com.facebook.react.bridge;

/**
 * Marker for interfaces that ReactContext.getJSModule can hand out.
 */
public interface JavaScriptModule {
}
