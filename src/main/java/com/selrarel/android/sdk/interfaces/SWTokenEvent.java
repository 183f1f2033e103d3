package com.selrarel.android.sdk.interfaces;

import com.selrarel.android.sdk.data.SWUser;

/**
 * Listener of token and subscription changes, registered with SWSdk.registerTokenEvent.
 */
public interface SWTokenEvent {

    void newLoginRequired();
    void subscriptionExpired();
    void tokenHasBeenRefreshed(final SWUser user);

}
