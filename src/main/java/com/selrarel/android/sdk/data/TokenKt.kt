/*
 * Copies a Token into a new React Native WritableMap keyed by its two field names, so it can be
 * handed to JavaScript.
 */
@file:JvmName("TokenKt")

package com.selrarel.android.sdk.data

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap

fun Token.toWritableMap(): WritableMap {
    val dict = Arguments.createMap()
    dict.putString("access_token", this.access_token)
    dict.putString("refresh_token", this.refresh_token)
    return dict
}
