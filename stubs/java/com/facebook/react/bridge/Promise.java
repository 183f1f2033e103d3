// Stand-in for the React Native bridge type Promise, written for this project (only what the SDK
// calls); not React Native's own code.
package com.facebook.react.bridge;

/**
 * The result channel of an asynchronous module method. The host implements it.
 */
public interface Promise {

    void resolve(Object value);

    void reject(String code, String message);

    void reject(Throwable throwable);
}
