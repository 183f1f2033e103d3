/*
 * Exposes SDK setup, project and language switching, and several login paths (password, token,
 * offline, SIM ICCID) to JavaScript, and settles each call's Promise from the SDK's callbacks. The
 * companion object holds state shared by every instance: the token listener that
 * registerTokenEvent swaps in and the cached content manager that initSdk creates on success.
 * Calls depend on order: the cached content manager exists only after initSdk succeeds, and
 * loginByToken defers its login until initialization when the SDK is not ready yet. sendEvent
 * pushes native events to JS listeners through the device event emitter.
 */
package com.selrarel.android.sdk.modules

import android.content.Context
import android.telephony.TelephonyManager
import android.util.Log

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.selrarel.android.sdk.core.SWOfflineManager
import com.selrarel.android.sdk.core.SWPlayer
import com.selrarel.android.sdk.core.SWRequestFactory
import com.selrarel.android.sdk.core.SWSdk
import com.selrarel.android.sdk.core.cache.services.cache.SWCachedContentManager
import com.selrarel.android.sdk.core.token.SDKLogin
import com.selrarel.android.sdk.data.SWError
import com.selrarel.android.sdk.data.SWUser
import com.selrarel.android.sdk.interfaces.SWLoginEvent
import com.selrarel.android.sdk.interfaces.SWSdkEvent
import com.selrarel.android.sdk.interfaces.SWTokenEvent
import com.selrarel.android.sdk.interfaces.SWWebServiceResult
import com.selrarel.android.sdk.modules.event.TokenEventManager
import com.selrarel.android.sdk.tools.notification.NotificationBuilder
import com.selrarel.android.sdk.tools.notification.ReactMediaPlayerService

import org.json.JSONException

/**
 * SDK Interface module with react native, start object
 */
class SDKModule(val context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {

    /**
     * React Native registers the module under this string, so JS reaches it as
     * NativeModules.SDKModule.
     */
    override fun getName(): String {
        return REACT_CLASS
    }

    /**
     * Companion members are shared by all instances and can be read from outside the module
     * without an instance.
     */
    companion object {
        /**
         * The getter is public but only the companion can assign it, and no shown code changes the
         * value.
         */
        var REACT_CLASS = "SDKModule"
            private set

        //allow the interaction between the download service and the module
        var mCachedContentManager: SWCachedContentManager? = null

        /**
         * Holds the listener currently registered with SWSdk; registerTokenEvent replaces it and
         * the login methods pass it to SDKLogin.
         */
        var tokenEvent: SWTokenEvent? = null

        @JvmStatic
        fun sendEvent(reactContext: ReactContext, eventName: String, params: WritableMap) {
            Log.d("SWDebug", "EVENT params $params")
            // Every JS listener subscribed to eventName receives params as the event body.
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit(eventName, params)
        }
    }

    /**
     * Each call builds a new TokenEventManager and registers it in place of the shared tokenEvent.
     * The login methods call this first so the tokenEvent!! they pass is never null.
     */
    fun registerTokenEvent() {
        // Passes the previous listener, which is null on the first call, before the new one is
        // created.
        SWSdk.getDefault().unregisterTokenEvent(tokenEvent)
        tokenEvent = TokenEventManager(context)
        SWSdk.getDefault().registerTokenEvent(tokenEvent)
    }

    /**
     * The JS number arrives as Int and is widened to Long for the SDK; the promise settles only
     * from the SDK's success or error callback.
     */
    @ReactMethod
    fun initSdk(wsBaseUrl: String, language: String, territory: String, projectId: Int, promise: Promise) {
        registerTokenEvent()
        SWSdk.getDefault()
            .initSdk(this.context, wsBaseUrl, language, territory, projectId.toLong(), object : SWSdkEvent {
                override fun success() {
                    //load the react Context into the managers
                    SWOfflineManager.getDefault().setmReactContext(context)
                    ReactMediaPlayerService.reactContext = context
                    // Captures whatever Activity is current when initialization succeeds; it can
                    // be null if none is attached.
                    NotificationBuilder.mCurrentActivity = currentActivity

                    //initialize the cached content manager once the sdk is initialized
                    SDKModule.mCachedContentManager =
                        SWCachedContentManager(SWPlayer.getDefault(), SWOfflineManager.getDefault())

                    // Resolving after the managers are set means JS code awaiting initSdk can use
                    // offline and cache features straight away.
                    promise.resolve(true)
                }

                override fun error(e: SWError?) {
                    promise.reject(e)
                }
            })
    }

    @ReactMethod
    fun changeProject(territory: String, projectId: Int, promise: Promise) {
        // Resolves as soon as the call returns, without waiting for any completion from the SDK.
        SWSdk.getDefault().changeProject(territory, projectId.toLong())
        promise.resolve(true)
    }

    @ReactMethod
    fun loginByToken(accessToken: String, refresh_token: String?, promise: Promise) {
        // Resolves with the access token string only, or null when the SDK returns no user.
        registerTokenEvent()
        if (SWRequestFactory.isSdkInitialized()) {
            SDKLogin.loginWithToken(accessToken, refresh_token, context, tokenEvent!!, object : SWLoginEvent {
                override fun error(e: SWError) {
                    promise.reject(e)
                }

                override fun success(user: SWUser?) {
                    promise.resolve(user?.access_token)
                }
            }, "")
        } else {
            // log in as soon as the sdk has been initialized
            SWSdk.setLoginAwaitingState(true, SWSdk.CallBack {
                // tokenEvent is read when the callback runs, so if another login has registered a
                // newer listener in the meantime, that one is used.
                SDKLogin.loginWithToken(accessToken, refresh_token, context, tokenEvent!!, object : SWLoginEvent {
                    override fun error(e: SWError) {
                        promise.reject(e)
                    }

                    override fun success(user: SWUser?) {
                        promise.resolve(user?.access_token)
                    }
                }, "")
            })
        }
    }

    @ReactMethod
    @Throws(JSONException::class)
    fun login(userLogin: String, userPassword: String, promise: Promise) {
        registerTokenEvent()
        // Unlike loginByToken, success here resolves with a map of both tokens.
        SDKLogin.login(userLogin, userPassword, context, tokenEvent!!, object : SWLoginEvent {
            override fun error(e: SWError) {
                promise.reject(e)
            }

            override fun success(user: SWUser?) {
                // A WritableNativeMap can cross the bridge to JS; a null token becomes a JS null
                // value.
                val map = WritableNativeMap()
                map.putString("access_token", user?.access_token)
                map.putString("refresh_token", user?.refresh_token)
                promise.resolve(map)
            }
        }, "")
    }

    @ReactMethod
    fun setLanguage(language: String, promise: Promise) {
        SWSdk.getDefault().setLanguage(language)
        promise.resolve(true)
    }

    @ReactMethod
    fun loginOffline(promise: Promise) {
        // Does not call registerTokenEvent, so the existing token listener stays in place.
        SWRequestFactory.loginOffline(object : SWWebServiceResult<SWUser> {
            override fun onResponse(user: SWUser?, metaJson: String?, e: SWError?, cachedData: Any?) {
                // A non-null error takes precedence even if a user was also returned.
                if (e != null) {
                    promise.reject(e)
                } else {
                    promise.resolve(user?.access_token)
                }
            }
        })
    }

    @ReactMethod
    fun logout(promise: Promise) {
        // Resolves right after the logout call returns.
        SWRequestFactory.logout()
        promise.resolve(true)
    }

    @ReactMethod
    fun processSimpleAuth(projectId: String, promise: Promise) {
        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?

        when (telephonyManager!!.simState) {
            // With no SIM inserted the promise is rejected and no login request is made.
            TelephonyManager.SIM_STATE_ABSENT -> promise.reject(SWError(SWError.Errors.NO_SIM_CARD_CODE))
            else -> {
                // Every other SIM state, including not-ready states, falls through to the ICCID
                // login. Android guards simSerialNumber behind a phone-state permission (from
                // Android 10, carrier privileges); without it the promise is rejected with the
                // SecurityException.
                val iccid = try {
                    telephonyManager.simSerialNumber
                } catch (e: SecurityException) {
                    promise.reject(e)
                    // Returning here stops loginWithICCID from running after the promise has
                    // already been rejected.
                    return
                }
                // projectId is passed as a String here, while initSdk takes an Int.
                SWRequestFactory.loginWithICCID(iccid, projectId, object : SWWebServiceResult<SWUser> {
                    override fun onResponse(user: SWUser?, metaJson: String?, e: SWError?, cachedData: Any?) {
                        if (e != null) {
                            promise.reject(e)
                        } else {
                            promise.resolve(user?.access_token)
                        }
                    }
                })
            }
        }
    }

    @ReactMethod
    fun processSimpleAuthFakeICCID(projectId: String, promise: Promise) {
        // Same SIM-presence check as processSimpleAuth, but the SIM serial is never read, so the
        // SecurityException path does not apply.
        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?

        when (telephonyManager!!.simState) {
            TelephonyManager.SIM_STATE_ABSENT -> promise.reject(
                SWError(
                    SWError.Errors.NO_SIM_CARD_CODE
                )
            )
            else -> {
                // Sends a fixed ICCID instead of the device's, and settles the promise the same
                // way processSimpleAuth does.
                SWRequestFactory.loginWithICCID("00000000000000000000", projectId, object : SWWebServiceResult<SWUser> {
                    override fun onResponse(user: SWUser?, metaJson: String?, e: SWError?, cachedData: Any?) {
                        if (e != null) {
                            promise.reject(e)
                        } else {
                            promise.resolve(user?.access_token)
                        }
                    }
                })
            }
        }
    }
}
