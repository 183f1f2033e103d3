/*
 * Relays SDK token lifecycle callbacks to JavaScript on the given React context. A failed refresh
 * and refreshed tokens go out under REFRESH_TOKEN, and an expired subscription goes out under
 * SUBSCRIPTION.
 */
package com.selrarel.android.sdk.modules.event

import android.util.Log

import com.facebook.react.bridge.ReactContext
import com.selrarel.android.sdk.data.SWUser
import com.selrarel.android.sdk.interfaces.SWTokenEvent
import com.selrarel.android.sdk.tools.ReactEventSender

class TokenEventManager(var context: ReactContext) : SWTokenEvent {

    override fun newLoginRequired() {
        Log.d("SWDebug", "Failed to refresh token even after relogin")
        // The state and the payload are both TOKEN_FAILED, so no token data reaches JS.
        ReactEventSender.sendReactEvent(
            context, ReactEventTags.REFRESH_TOKEN,
            ReactEventTags.TOKEN_FAILED, ReactEventTags.TOKEN_FAILED
        )
    }

    override fun tokenHasBeenRefreshed(user: SWUser?) {
        Log.d("SWDebug", "send new user to JS")
        // The payload carries both new tokens, so JS can replace the tokens that login returned.
        ReactEventSender.sendReactEvent(
            context, ReactEventTags.REFRESH_TOKEN,
            ReactEventTags.TOKEN_UPDATED, hashMapOf(
                "access_token" to user!!.access_token,
                "refresh_token" to user.refresh_token
            )
        )
    }

    override fun subscriptionExpired() {
        Log.d("SWDebug", "The user Subscription has expired (not the token, the subscription")
        ReactEventSender.sendReactEvent(
            context, ReactEventTags.SUBSCRIPTION,
            ReactEventTags.SUBSCRIPTION_EXPIRED, ReactEventTags.SUBSCRIPTION_EXPIRED
        )
    }
}
