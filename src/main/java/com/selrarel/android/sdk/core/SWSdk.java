/*
 * Serves as the SDK's entry point, holding a shared instance, its context and device id, one
 * static Volley request queue, and weakly held listeners for token events. initSdk runs one-time
 * setup while SWRequestFactory reports the SDK as uninitialized: it configures the request
 * factory, reads the config file, starts the offline manager and runs any pending login callback.
 * On every successful call it then builds the request queue on a background thread and posts
 * success to the calling thread. fireTokenEvent prunes dead listener references before it
 * dispatches, and setLoginAwaitingState must run before initSdk for its callback to fire.
 */
package com.selrarel.android.sdk.core;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.selrarel.android.sdk.data.SWError;
import com.selrarel.android.sdk.interfaces.SWSdkEvent;
import com.selrarel.android.sdk.interfaces.SWTokenEvent;
import com.selrarel.android.sdk.tools.SWLog;
import com.selrarel.android.sdk.tools.SWUtils;
import com.selrarel.android.sdk.tools.notification.NotificationBuilder;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SWSdk {

    /**
     * Gates the SWLog output in this class and in SWStorage.
     */
    public static boolean DEBUG = true;
    private final String SDK_VERSION = "1.0";
    private final String SDK_NAME = "SELRAREL_" + "SDK";

    public interface CallBack {
        void onCallBack();
    }

    /**
     * Each value selects one SWTokenEvent method in fireTokenEvent.
     */
    protected enum TOKEN_EVENT_TYPE {
        NEW_LOGIN_REQUIRED,
        TOKEN_HAS_BEEN_REFRESHED,
        SUBSCRIPTION_EXPIRED
    }

    /**
     * Ignores null and prunes cleared references first, then matches by identity, so the same
     * listener object is stored only once. The listener is held weakly, so registering it does not
     * keep it alive.
     */
    public synchronized void registerTokenEvent(final SWTokenEvent pListener) {
        if (pListener != null) {
            cleanTokenEvent();
            for (WeakReference<SWTokenEvent> ref : mRefreshTokenEventCallbacks)
                if (ref.get() == pListener)
                    return;
            mRefreshTokenEventCallbacks.add(new WeakReference<>(pListener));
        }
    }

    /**
     * Collects every entry whose referent is this exact object, then removes them together.
     * Failures are logged only when DEBUG is on and are otherwise swallowed.
     */
    public synchronized void unregisterTokenEvent(final SWTokenEvent pListener) {
        if (pListener == null)
            return;

        try {
            List<WeakReference<SWTokenEvent>> removeCandidateList = new CopyOnWriteArrayList<>();
            for (WeakReference<SWTokenEvent> ref : mRefreshTokenEventCallbacks) {
                if (ref.get() == pListener) {
                    removeCandidateList.add(ref);
                }
            }
            mRefreshTokenEventCallbacks.removeAll(removeCandidateList);
        }
        catch (Exception e) {
            if (DEBUG)SWLog.e("Catch error in unregisterTokenEvent: " + e.toString());
        }
    }

    /**
     * Drops null entries and entries whose referent has been collected.
     */
    private synchronized void cleanTokenEvent() {
        try {
            List<WeakReference<SWTokenEvent>> removeCandidateList = new CopyOnWriteArrayList<>();
            for (WeakReference<SWTokenEvent> ref : mRefreshTokenEventCallbacks) {
                if (ref == null || ref.get() == null) {
                    removeCandidateList.add(ref);
                }
            }
            mRefreshTokenEventCallbacks.removeAll(removeCandidateList);
        }
        catch (Exception e) {
            if (DEBUG)SWLog.e("Catch error in unregisterTokenEvent: " + e.toString());
        }
    }


    /**
     * Not synchronized: the loop walks a copy-on-write snapshot, so registering or unregistering
     * during a dispatch does not disturb it. Listeners are called on the caller's thread, and the
     * refresh case passes the current user from SWOfflineManager.
     */
    protected void fireTokenEvent(final TOKEN_EVENT_TYPE pTokenReason) {
        cleanTokenEvent();

        if (mRefreshTokenEventCallbacks == null || mRefreshTokenEventCallbacks.size() == 0)
            return;

        for (WeakReference<SWTokenEvent> ref : mRefreshTokenEventCallbacks) {
            if (ref.get() != null) {
                switch (pTokenReason) {
                    case NEW_LOGIN_REQUIRED:
                        ref.get().newLoginRequired();
                        break;
                    case SUBSCRIPTION_EXPIRED:
                        ref.get().subscriptionExpired();
                        break;
                    case TOKEN_HAS_BEEN_REFRESHED:
                        ref.get().tokenHasBeenRefreshed(SWOfflineManager.getDefault().getCurrentUser());
                        break;
                }
            }
            else {
                if (DEBUG)SWLog.w("The reference for listener user is null");
            }
        }
    }

    private static SWSdk _instance = null;

    /**
     * Main-looper handler that is set on the shared instance at the end of first-time setup.
     */
    private Handler mHandler;

    private Context mContext = null;
    private String mDeviceId;
    /**
     * Static, so every instance shares it; it stays null until the background thread in initSdk
     * assigns it.
     */
    private static RequestQueue mRequestQueue;

    // Callback's register for refresh token automatic
    private List<WeakReference<SWTokenEvent>> mRefreshTokenEventCallbacks = new CopyOnWriteArrayList<>();

    /**
     * Creates the shared instance on first call; after reInitInstance the next call builds a fresh
     * one, unless initSdk has made its own instance the shared one meanwhile.
     */
    public static SWSdk getDefault() {
        if (_instance == null)
            _instance = new SWSdk();

        return _instance;
    }

    public SWSdk() {
    }

    /**
     * Only the shared instance and this object's context are cleared; static state such as the
     * request queue and SWRequestFactory's initialized flag is kept, so a later initSdk skips
     * setup and only rebuilds the queue.
     */
    public void reInitInstance() {
        _instance = null;
        mContext = null;
    }

    public void setContext(Context context) {
        this.mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Null until first-time setup reads ANDROID_ID.
     */
    String getDeviceId() {
        return mDeviceId;
    }

    public RequestQueue getRequestQueue() {
        return this.mRequestQueue;
    }

    private static void setRequestQueue(RequestQueue value) {
        mRequestQueue = value;
    }

    public void setLanguage(final String inLanguage) {
        SWRequestFactory.setLanguage(inLanguage);
    }


    /**
     * Static and single, so a second initSdk before completion replaces the pending listener; it
     * is nulled after success or error, so each listener is notified once.
     */
    private static SWSdkEvent mInitSdkListener;

    /**
     * Passes null for the language, territory and project id.
     */
    public void initSdk(final Context context,
                        final String wsBaseUrl,
                        final SWSdkEvent initSdkListener) {
        initSdk(context, wsBaseUrl, null, null, null, initSdkListener);
    }

    public void initSdk(final Context context,
                        final String wsBaseUrl, final String language, final String territory,
                        final Long projectId,
                        final SWSdkEvent initSdkListener) {

        mInitSdkListener = initSdkListener;

        // With no shared instance yet (public constructor, or reInitInstance), this one becomes it,
        // since the SDK reads its context through getDefault.
        if (_instance == null)
            _instance = this;

        Log.d("InitTrace", "SWRequestFactory.getSdkInitialized() = "+SWRequestFactory.getSdkInitialized());
        // A null context keeps any previously set context.
        if (context != null)
            setContext(context);

        // Setup runs once per process; once the flag is set, later calls go straight to rebuilding
        // the request queue.
        if (!SWRequestFactory.getSdkInitialized()) {
            Log.d("InitTrace", "SWRequestFactory.getSdkInitialized() i'm in");
            // Needs both a context and a non-empty URL; otherwise the listener gets error 10001,
            // or IllegalArgumentException is thrown when there is no listener, and no queue is
            // built.
            if (context != null && !SWUtils.isStringEmpty(wsBaseUrl)) {
                Log.d("InitTrace", "Before mDeviceId");
                mDeviceId = Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                Log.d("InitTrace", "After mDeviceId = "+mDeviceId);

                SWConfigManager.getInstance().readConfigFile(context);

                // Ensures a trailing slash: "api" becomes "api/", while "api/" stays unchanged.
                SWRequestFactory.setWsBaseURL(wsBaseUrl.endsWith("/") ? wsBaseUrl : (wsBaseUrl + "/"));
                SWRequestFactory.setLanguage(language);
                SWRequestFactory.setTerritory(territory);
                SWRequestFactory.setProjectId(projectId);

                SWOfflineManager.getDefault().init(context);

                // Set before the login callback runs, so that callback sees an initialized SDK.
                SWRequestFactory.setSdkInitialized(true);

                // Runs synchronously on the calling thread; the flag itself is left as it is.
                if (isLoginAwaiting)
                    loginAwaitingCallBack.onCallBack();

                // Assigned through _instance, which may be a different object from this one.
                _instance.mHandler = new Handler(Looper.getMainLooper());
            } else {
                if (mInitSdkListener != null) {
                    mInitSdkListener.error(new SWError(10001));
                    mInitSdkListener = null;
                }
                else
                    throw new IllegalArgumentException("At least one parameter is null or empty");

                return;
            }
        }

        // A Handler built with no Looper binds to the calling thread's Looper, so initSdk must be
        // called from a thread that has one; success is delivered there.
        final Handler h = new Handler();
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // Uses this instance's mContext, which may still be the earlier context if null
                // was passed in.
                setRequestQueue(Volley.newRequestQueue(mContext));

                // Success is posted only after the queue is assigned, so the listener can use
                // getRequestQueue; the image cache starts afterwards and may still be starting
                // when success runs.
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mInitSdkListener != null) {
                            mInitSdkListener.success();
                            mInitSdkListener = null;
                        }
                    }
                });

                SWImageCache.getDefault().initRomCache(mContext);
            }
        });
        t.start();
    }

    /**
     * Updates only the territory and project id in SWRequestFactory, with no re-initialization.
     */
    public void changeProject(final String territory,
                              final Long projectId) {
        Log.d("ProjectTrace", "changeProject territory : "+territory+" - projectId : "+projectId);
        SWRequestFactory.setTerritory(territory);
        SWRequestFactory.setProjectId(projectId);
    }

    /**
     * Stores the activity in a static field of NotificationBuilder and marks the player as not
     * used in React.
     */
    public void setNotificationPlayerActivity(final Activity activity) {
        NotificationBuilder.mCurrentActivity = activity;
        SWPlayer.getDefault().setIsPlayerUsedInReact(false);
    }

    // device info
    //------------------------------------------------------------------------------------------------------------------------
    public static JSONObject getDeviceInfo() {
        // Reads the context through _instance, so getDefault with a context or initSdk must come
        // first. device_name joins brand, model, manufacturer and release with single spaces; a
        // JSONException is only printed, and the object is returned as filled so far.
        JSONObject deviceInfoObj = new JSONObject();

        String device_id = Settings.Secure.getString(_instance.getContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);

        StringBuffer device_name = new StringBuffer();
        device_name.append(android.os.Build.BRAND).append(" ")
                .append(android.os.Build.MODEL).append(" ")
                .append(android.os.Build.MANUFACTURER).append(" ")
                .append(android.os.Build.VERSION.RELEASE);

        try {
            deviceInfoObj.put("device_id", device_id);
            deviceInfoObj.put("device_name", device_name.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return deviceInfoObj;
    }

    /**
     * Same result as the other overload, but from the given context.
     */
    public static JSONObject getDeviceInfo(Context context) {
        JSONObject deviceInfoObj = new JSONObject();

        String device_id = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        StringBuffer device_name = new StringBuffer();
        device_name.append(android.os.Build.BRAND).append(" ")
                .append(android.os.Build.MODEL).append(" ")
                .append(android.os.Build.MANUFACTURER).append(" ")
                .append(android.os.Build.VERSION.RELEASE);

        try {
            deviceInfoObj.put("device_id", device_id);
            deviceInfoObj.put("device_name", device_name.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return deviceInfoObj;
    }

    /**
     * Static pair that initSdk consults during first-time setup.
     */
    private static boolean isLoginAwaiting;
    private static CallBack loginAwaitingCallBack;

    /**
     * The callback runs when initSdk completes setup while the flag is true. r is not checked
     * here; a null r fails only when initSdk runs the callback.
     */
    public static void setLoginAwaitingState(boolean state, final CallBack r) {
        Log.d("isLoginAwaiting", "" + true);
        isLoginAwaiting = state;

        loginAwaitingCallBack = new CallBack() {
            @Override
            public void onCallBack() {
                r.onCallBack();
            }
        };
    }


}
