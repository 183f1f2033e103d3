// Stand-in for the React Native bridge type ReactApplicationContext, written for this project
// (only what the SDK calls); not React Native's own code.
package com.facebook.react.bridge;

import android.content.Context;

/**
 * The ReactContext handed to native modules. It wraps the given context as is.
 */
public class ReactApplicationContext extends ReactContext {

    public ReactApplicationContext(Context context) {
        super(context);
    }
}
