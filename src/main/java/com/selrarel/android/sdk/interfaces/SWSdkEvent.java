package com.selrarel.android.sdk.interfaces;

import com.selrarel.android.sdk.data.SWError;

/**
 * Listener of SWSdk.initSdk: success once the SDK is ready, error when it cannot start.
 */
public interface SWSdkEvent {

    void success();
    void error(final SWError error);

}
