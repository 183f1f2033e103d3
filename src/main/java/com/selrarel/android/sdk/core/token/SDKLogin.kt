package com.selrarel.android.sdk.core.token

import android.content.Context
import android.util.Base64
import com.facebook.react.bridge.ReactApplicationContext
import com.selrarel.android.sdk.core.SWRequestFactory
import com.selrarel.android.sdk.data.SWError
import com.selrarel.android.sdk.data.SWUser
import com.selrarel.android.sdk.data.Token
import com.selrarel.android.sdk.interfaces.SWLoginEvent
import com.selrarel.android.sdk.interfaces.SWTokenEvent
import com.selrarel.android.sdk.interfaces.SWWebServiceResult
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Signs the user in through SWRequestFactory and schedules the first token refresh
 * (RefreshTokenTask), which keeps using the tokenEvent, token and context held here.
 */
object SDKLogin {

    var tokenEvent: SWTokenEvent? = null
    var token: Token = Token("", null)
    var context: Context? = null

    /**
     * Signs in with login and password. requestTag is the tag of the sign-in request.
     */
    fun login(login: String, password: String, reactContext: ReactApplicationContext, tokenEvent: SWTokenEvent, loginEvent: SWLoginEvent, requestTag: String) {
        this.tokenEvent = tokenEvent
        context = reactContext
        SWRequestFactory.login(login, password, SWWebServiceResult<SWUser> { user, _, error, _ ->
            onSignIn(user, user?.refresh_token, error, loginEvent)
        }, requestTag)
    }

    /**
     * Signs in with an access token, whose payload holds the user. The token is not sent anywhere,
     * so requestTag is not used.
     */
    fun loginWithToken(accessToken: String, refreshToken: String?, reactContext: ReactApplicationContext, tokenEvent: SWTokenEvent, loginEvent: SWLoginEvent, requestTag: String) {
        this.tokenEvent = tokenEvent
        context = reactContext
        SWRequestFactory.loginByToken(accessToken, SWWebServiceResult<SWUser> { user, _, error, _ ->
            onSignIn(user, refreshToken, error, loginEvent)
        })
    }

    private fun onSignIn(user: SWUser?, refreshToken: String?, error: SWError?, loginEvent: SWLoginEvent) {
        if (error != null) {
            loginEvent.error(error)
            return
        }
        if (user != null) {
            token = Token(user.access_token, refreshToken)
            // RefreshTokenTask requests GET <serviceUrl>/projects/<projectId>/token.
            val serviceUrl = "https://" + SWRequestFactory.getWsBaseURLWithoutEndingSlash()
            RefreshTokenTask.scheduleOneOff(context!!, serviceUrl, token, getTokenExpirationDate(token.access_token))
        }
        loginEvent.success(user)
    }

    /**
     * @return the "exp" of the token payload, in epoch seconds
     */
    fun getTokenExpirationDate(accessToken: String): String {
        return getTokenPayload(accessToken).getLong("exp").toString()
    }

    /**
     * @return the "exp" of the token payload as a local ISO date-time, e.g. 2024-05-01T10:30:00
     */
    fun getTokenExternalExpirationDate(accessToken: String): String {
        val exp = getTokenPayload(accessToken).getLong("exp")
        return SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(Date(exp * 1000))
    }

    // Tokens are header.payload.signature, the payload being Base64 JSON.
    private fun getTokenPayload(accessToken: String): JSONObject {
        val payload = accessToken.split(".")[1]
        return JSONObject(String(Base64.decode(payload, Base64.DEFAULT), Charsets.UTF_8))
    }
}
