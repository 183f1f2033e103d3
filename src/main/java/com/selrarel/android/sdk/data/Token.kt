/*
 * Holds an access token and an optional refresh token as mutable fields.
 */
package com.selrarel.android.sdk.data

class Token(
    var access_token: String,
    var refresh_token: String?
)
