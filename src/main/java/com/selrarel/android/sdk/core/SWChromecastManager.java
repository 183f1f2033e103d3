/*
 * Keeps one process-wide link between the app and a cast receiver. It finds remote-playback routes
 * through MediaRouter, connects to the chosen route with a GoogleApiClient, joins or launches the
 * receiver application, and exchanges JSON messages with it over a custom namespace channel. init
 * must run first: it builds the route selector and starts discovery, and the MediaRouter callback
 * then keeps mDevices current and builds and connects a new API client whenever a route is
 * selected. When the client connects, the manager tries to join the running receiver app and
 * launches it instead if the join reports that the app is not running; it then registers the
 * channel, sends the auth token and asks for status. Channel messages update mCurrentTime and
 * mDuration and go to player subscribers, while device, session and error events go to
 * SWChromecastCallback subscribers held by weak references.
 */
package com.selrarel.android.sdk.core;

import android.content.Context;
import android.os.Bundle;

import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.selrarel.android.sdk.data.SWError;
import com.selrarel.android.sdk.data.media.SWTrack;
import com.selrarel.android.sdk.interfaces.SWChromecastCallback;
import com.selrarel.android.sdk.tools.SWLog;
import com.selrarel.android.sdk.tools.SWUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class includes all necessary code to manage Selrarel Chromecast.
 *
 */
public class SWChromecastManager {
    /**
     * Set once by init and used to build each GoogleApiClient, so the singleton holds this context
     * for as long as it lives.
     */
    private Context mContext;
    /**
     * Created lazily by getDefault and never reassigned afterwards, so every caller shares the
     * same discovery, session and subscriber state.
     */
    private static SWChromecastManager _instance = null;
    /**
     * Has two roles: the idle value of mApplicationStatus, and the route description that
     * onRouteRemoved compares, ignoring case, before it drops a route from mDevices.
     */
    private static final String CAST_TYPE = "Chromecast";
    /**
     * Stored as the application status when the receiver reports an empty status string.
     */
    private static final String CAST_LOADING = "Loading";
    /**
     * The app ID is appended to this prefix to form the namespace used to register the channel and
     * to send every command.
     */
    private static final String CHANNEL_NAMESPACE_BASE = "urn:x-cast:com.selrarel.";
    private static final String CAST_DEVICE_TYPE_TO_IGNORE = "cast_nearby";
    /**
     * Status code that joinReceiver treats as recoverable: a join that fails with it triggers
     * launchReceiver instead of teardown.
     */
    private static final int ERROR_APPLICATION_NOT_RUNNING = 2005;

    /**
     * Becomes true at the end of init and is never cleared. It makes later init calls no-ops and
     * is what isInitialized checks before throwing.
     */
    private boolean mIsInitialized = false;
    /**
     * A copy-on-write list, so MediaRouter callbacks can add, replace or remove routes while
     * connectChromecastWithId or getDevices iterate over it.
     */
    private CopyOnWriteArrayList<MediaRouter.RouteInfo> mDevices;
    private MediaRouteSelector mMediaRouteSelector;
    private MediaRouter mMediaRouter;
    /**
     * The app ID and the namespace built from it always change together, in init or setAppId.
     * mToken keeps the last non-empty token so that it can be sent again after each later launch
     * or join.
     */
    private String mAppID, mCustomChannelNamespace, mToken;
    /**
     * A new client is built for each selected route in connectReceiverWithChromecast and is
     * dropped to null by teardown. While it is null, sendCommand silently discards every command.
     */
    private GoogleApiClient mApiClient;
    private CustomChannel mCustomChannel;
    private MediaInfo mMediaInfo;
    /**
     * mWaitingForReconnect is set when the connection is suspended and makes the next onConnected
     * only re-register the channel. mApplicationStarted is true between a successful launch or
     * join and teardown.
     */
    private boolean mWaitingForReconnect, mApplicationStarted;
    /**
     * Session ID from the last successful launch or join. teardown uses it to stop that specific
     * session and then clears it.
     */
    private String mSessionId;
    /**
     * The route most recently selected in MediaRouter. It is promoted to mCurrentDeviceConnected
     * only after the API client reports it is connected.
     */
    private MediaRouter.RouteInfo mCurrentDeviceChosen;
    /**
     * Non-null only between onConnected and a route removal, an unselection or a teardown with no
     * selected route. launchReceiver and joinReceiver do nothing while it is null.
     */
    private MediaRouter.RouteInfo mCurrentDeviceConnected;

    /**
     * Holds CAST_TYPE while idle, the receiver's status text after launch, join or a status
     * change, and CAST_LOADING when that text is empty.
     */
    private String mApplicationStatus = CAST_TYPE;
    /**
     * A value of -1 means no time has been reported since the last launch. Receiver "time" and
     * "status" messages overwrite it in CustomChannel.onMessageReceived.
     */
    protected int mCurrentTime = -1;
    protected int mDuration = -1;
    /**
     * Recorded by fireChromecastErrorEvent, cleared by a successful launch or join, and passed to
     * subscribers in onDeviceDisconnected.
     */
    private SWError lastError;

    /**
     * Subscribers are held weakly so that registering does not keep them alive. Cleared references
     * are pruned before each dispatch and each registration.
     */
    private List<WeakReference<SWChromecastCallback>> mSubscribers = new CopyOnWriteArrayList<>();
    /**
     * A separate list for raw receiver messages, kept apart from the device and session events
     * sent to mSubscribers.
     */
    private List<WeakReference<SWChromecastPlayerEvent>> mSubscribersToChromecastPlayerEvent = new CopyOnWriteArrayList<>();

    /**
     * Static method to get instance of SWChromecastManager
     *
     * @return {@link SWChromecastManager} singleton
     */
    public static SWChromecastManager getDefault() {
        // The null check and the assignment are not synchronized, so callers are expected to reach
        // this from a single thread.
        if (null == _instance)
            _instance = new SWChromecastManager();

        return _instance;
    }

    /**
     * <p>
     * Initialize Chromecast manager with receiver ID key provided into your Google Cast Developer dashboard.
     * </p>
     * Context should be the application context {@link Context}.
     * <p>
     *
     * @param context {@link Context}
     * @param pAppID  {@link String}
     */
    public void init(final Context context, final String pAppID) {

        // check if Chromecast manager has already been initialized
        if (mIsInitialized) {
            // A second call returns before touching the context or the app ID; setAppId is the way
            // to change the receiver ID later.
            return;
        }

        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }

        // Kept for connectReceiverWithChromecast, which builds the GoogleApiClient from it.
        mContext = context;

        // Reset appID if isn't valid
        mAppID = SWUtils.isStringEmpty(pAppID) ? "CC1AD845" : pAppID;
        // The namespace is built from the app ID, so an app ID of ABC123 gives
        // urn:x-cast:com.selrarel.ABC123.
        mCustomChannelNamespace = CHANNEL_NAMESPACE_BASE + mAppID;

        // The router is needed by discovery, by route selection in connectChromecastWithId and by
        // the return to the default route in teardown and stopCasting.
        mMediaRouter = MediaRouter.getInstance(mContext);

        // Only routes that advertise the remote-playback control category are discovered.
        // getMediaRouteSelector exposes the same selector.
        mMediaRouteSelector = new MediaRouteSelector.Builder()
                .addControlCategory("android.media.intent.category.REMOTE_PLAYBACK")
                .build();
        // This must be set before addDiscoveryCallback runs, because that method calls
        // isInitialized and would throw otherwise.
        mIsInitialized = true;
        // The existing list is kept if one is already there, so routes collected earlier are not
        // lost.
        if (mDevices == null)
            mDevices = new CopyOnWriteArrayList<>();
        // Starts discovery now; registerCallback restarts it on later registrations once the
        // manager is initialized.
        addDiscoveryCallback();
    }

    /**
     * <p>
     * Set receiver ID key provided into your Google Cast Developer dashboard.
     * </p>
     *
     * @param pAppID the receiver ID to set
     */
    public void setAppId(final String pAppID) {
        // Unlike init, this does not need init first. The new ID and namespace apply to later
        // launch, join, channel and sendCommand calls, because each reads these fields when it
        // runs.
        mAppID = SWUtils.isStringEmpty(pAppID) ? "CC1AD845" : pAppID;
        mCustomChannelNamespace = CHANNEL_NAMESPACE_BASE + mAppID;

        if (SWSdk.DEBUG) {
            SWLog.d("Chromecast receiver ID set with: " + mAppID);
        }
    }

    /**
     * Set token use to synch application's queue and player with owner's account.
     *
     * @param token {@link String}
     */
    public void setToken(final String token) {
        // An empty token is ignored, so the previously stored token stays in use.
        if (SWUtils.isStringEmpty(token)) {
            return;
        }
        mToken = token;
        // sendToken only sends when the channel is connected and the offline manager reports an
        // authenticated user; otherwise the stored token goes out on the next successful launch or
        // join.
        sendToken();
    }

    /**
     * To connect to a chromecast with studded MediaRouter device object.
     *
     * @param route {@link MediaRouter.RouteInfo}
     */
    public void connectWithDevice(MediaRouter.RouteInfo route) {
        // A null route is reported to subscribers as an error event instead of being thrown.
        if (route == null) {
            if (SWSdk.DEBUG) {
                SWLog.e("route must be not null");
            }
            fireChromecastErrorEvent(new SWError(new IllegalArgumentException("chromecast to connect must be not null")));
            return;
        }

        // Connecting goes through the ID so that the matching RouteInfo instance kept in mDevices
        // is the one selected.
        connectChromecastWithId(route.getId());
    }

    /**
     * To connect to a chromecast with it's known id
     *
     * @param chromecastId {@link String}
     */
    public void connectChromecastWithId(String chromecastId) {
        // Throws IllegalArgumentException if init has not run yet.
        isInitialized();

        if (SWUtils.isStringEmpty(chromecastId)) {
            if (SWSdk.DEBUG) {
                SWLog.e("chromecast id must not be null");
            }
            fireChromecastErrorEvent(new SWError(new IllegalArgumentException("chromecast id to connect must be not null")));
            return;
        }

        if (mDevices == null) {
            if (SWSdk.DEBUG) {
                SWLog.e("chromecast id not found from the devices list");
            }
            fireChromecastErrorEvent(new SWError(new IllegalStateException("chromecast id not found from the chromecast list")));
            return;
        }

        //find device with id provided from devices list
        for (MediaRouter.RouteInfo device : mDevices) {
            if (device.getId().equals(chromecastId)) {
                mMediaRouter.selectRoute(device);
                break;
            }
        }
    }

    /**
     * Use to launch application on the App ID.
     */
    protected void launchReceiver() {
        // Called from joinReceiver when the join fails with ERROR_APPLICATION_NOT_RUNNING, with
        // mApiClient already built for the connected route.
        isInitialized();

        if (mCurrentDeviceConnected == null) {
            if (SWSdk.DEBUG) {
                SWLog.e("No device connected");
            }
            return;
        }

        // If no client exists, one is built for the connected route and its asynchronous connect
        // is started before the launch request below is issued on it.
        if (mApiClient == null) {
            connectReceiverWithChromecast(mCurrentDeviceConnected);
        }

        try {
            // The false flag asks Cast not to relaunch the receiver app if it is already running.
            // The result arrives asynchronously in the callback below.
            Cast.CastApi.launchApplication(mApiClient, mAppID, false)
                    .setResultCallback(new ResultCallback<Cast.ApplicationConnectionResult>() {

                        @Override
                        public void onResult(Cast.ApplicationConnectionResult result) {
                            if (result.getStatus().isSuccess()) {

                                // A fresh launch resets the playback position to -1, unlike a
                                // join, which keeps whatever was last reported.
                                mSessionId = result.getSessionId();
                                mApplicationStatus = result.getApplicationStatus();
                                mApplicationStarted = true;
                                lastError = null;
                                mCurrentTime = -1;
                                mDuration = -1;

                                // The channel has to be registered before sendToken and
                                // requestStatus, because both check mCustomChannel and the status
                                // reply arrives on that channel.
                                buildCustomChannel();
                                sendToken();

                                // false tells subscribers that the session was launched rather
                                // than joined.
                                fireChromecastApplicationConnectedEvent(false);
                                requestStatus();

                            } else {
                                if (SWSdk.DEBUG) {
                                    SWLog.e("---------- failed to launch receiver");
                                }
                                // If we can't launch application, just teardown the connection and
                                // set isReceiverStarted flag to "false" value.
                                teardown();
                            }
                        }
                    });
        } catch (Exception e) {
            // An error event is fired only when SWSdk.DEBUG is set; otherwise a thrown exception
            // is only swallowed.
            if (SWSdk.DEBUG) {
                SWLog.e("failed to launch receiver: " + e.toString());
                fireChromecastErrorEvent(new SWError(new IllegalStateException("failed to launch receiver: " + e.toString())));
            }
        }
    }

    /**
     * Use to join to current receiver session.
     */
    private void joinReceiver() {
        // Runs after the API client connects and when the receiver reports a "Casting" status
        // while no session is started here.
        isInitialized();

        if (mCurrentDeviceConnected == null) {
            if (SWSdk.DEBUG) {
                SWLog.e("No device connected");
            }
            return;
        }

        try {
            // Asks Cast to join an instance of mAppID that is already running instead of starting
            // a new one.
            Cast.CastApi.joinApplication(mApiClient, mAppID).setResultCallback(new ResultCallback<Cast.ApplicationConnectionResult>() {

                @Override
                public void onResult(Cast.ApplicationConnectionResult result) {
                    Status status = result.getStatus();
                    if (status.isSuccess()) {

                        // A successful join fills the same session fields as a launch but leaves
                        // mCurrentTime and mDuration as they are.
                        mSessionId = result.getSessionId();
                        mApplicationStatus = result.getApplicationStatus();
                        mApplicationStarted = true;
                        lastError = null;

                        buildCustomChannel();
                        sendToken();

                        // true tells subscribers that the session was joined rather than launched.
                        fireChromecastApplicationConnectedEvent(true);
                        requestStatus();
                    } else {
                        if (SWSdk.DEBUG) {
                            SWLog.e("---------- failed to join receiver");
                        }

                        // When nothing is running, the join turns into a launch on the same
                        // client. Any other failure tears the session down.
                        if (status.getStatusCode() == ERROR_APPLICATION_NOT_RUNNING) {
                            launchReceiver();
                        } else {
                            // If we can't join application, just teardown the connection and
                            // set isReceiverStarted flag to "false" value.
                            teardown();
                        }
                    }
                }
            });
        } catch (Exception e) {
            if (SWSdk.DEBUG)
                SWLog.e("failed to join receiver: " + e.toString());
        }
    }


    /**
     * Create the custom channel and register it to receive messages from the receiver
     */
    private void buildCustomChannel() {
        // A new channel object is made on each call. Its namespace is read from
        // mCustomChannelNamespace at registration time, so it follows the current app ID.
        mCustomChannel = new CustomChannel();
        try {
            // Registering under the namespace routes every receiver message on it to
            // CustomChannel.onMessageReceived.
            Cast.CastApi.setMessageReceivedCallbacks(mApiClient, mCustomChannel.getNamespace(), mCustomChannel);
        } catch (IOException e) {
            if (SWSdk.DEBUG) {
                SWLog.e("Exception while creating channel: " + e.toString());
            }
        }
    }

    /**
     * Use to leave the application from the device.
     */
    public void stopCasting() {
        // Does nothing unless the API client exists and is connected.
        isInitialized();

        if (mApiClient != null && mApiClient.isConnected()) {
            // Leaving detaches this sender without stopping the receiver app. On success the
            // router returns to its default route, which fires onRouteUnselected and can lead to
            // teardown.
            Cast.CastApi.leaveApplication(mApiClient).setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(Status status) {
                    if (status.isSuccess()) {
                        if (SWSdk.DEBUG) {
                            SWLog.d("--------- disconnectApiClient");
                        }

                        // The client is disconnected and dropped here only when it is already
                        // reported as not connected.
                        if (mApiClient != null && !mApiClient.isConnected()) {
                            mApiClient.disconnect();
                            mApiClient = null;
                        }

                        mMediaRouter.selectRoute(mMediaRouter.getDefaultRoute());
                    } else {
                        if (SWSdk.DEBUG) {
                            SWLog.e("--------- Failed to stop application");
                        }
                        // A failed leave is reported to subscribers and records lastError.
                        fireChromecastErrorEvent(new SWError(new IllegalStateException("Failed to stop application")));
                    }
                }
            });

            if (!mApplicationStarted) {
                Cast.CastApi.stopApplication(mApiClient).cancel();
            }
        }
    }

    /**
     * Stop the receiver application, release the api client and reset the session state
     */
    private void teardown() {
        if (SWSdk.DEBUG) {
            SWLog.w("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! teardown !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }

        // Clears the connected device only when the router has no selected route. The other paths
        // that clear it are onRouteUnselected and onRouteRemoved.
        if (mMediaRouter == null || mMediaRouter.getSelectedRoute() == null) {
            mCurrentDeviceConnected = null;
        }

        // Going back to the default route deselects the cast route in MediaRouter.
        if (mMediaRouter.getSelectedRoute() != null) {
            mMediaRouter.selectRoute(mMediaRouter.getDefaultRoute());
        }

        mApplicationStatus = CAST_TYPE;

        if (mApiClient != null) {
            // The receiver app is stopped only when this sender started or joined it and the
            // client is still connected. It is stopped by session ID when one is known and without
            // one otherwise.
            if (mApplicationStarted) {
                if (mApiClient.isConnected()) {
                    if (!SWUtils.isStringEmpty(mSessionId)) {
                        Cast.CastApi.stopApplication(mApiClient, mSessionId);
                    } else {
                        Cast.CastApi.stopApplication(mApiClient);
                    }

                    try {
                        // Message callbacks are removed under the current namespace before the
                        // disconnect, so no more receiver messages reach a discarded channel.
                        Cast.CastApi.removeMessageReceivedCallbacks(mApiClient, mCustomChannelNamespace);
                    } catch (IOException e) {
                        SWLog.e("Exception while removing channel: " + e);
                    }
                    mApiClient.disconnect();
                }
                // Reset even when the client was not connected, so isReceiverStarted reports false
                // after any teardown.
                mApplicationStarted = false;
            }
            // Dropping the client makes sendCommand and the channel's isConnected treat the
            // session as gone.
            mApiClient = null;
        }

        // Clears the reconnect flag and the session ID so that the next onConnected treats the
        // connection as new.
        mWaitingForReconnect = false;
        mSessionId = null;
    }

    /**
     * Check if Chromeacst manager is initialized
     */
    private void isInitialized() {
        // The misuse is reported with IllegalArgumentException rather than IllegalStateException.
        if (!mIsInitialized)
            throw new IllegalArgumentException("'init' method has not been called yet");
    }

    /**
     * Use ro get array list of chromecast devices found into user local network
     *
     * @return {@link List<MediaRouter.RouteInfo>}
     */
    public List<MediaRouter.RouteInfo> getDevices() {
        // null is returned only before init has created the list.
        if (mDevices == null) {
            return null;
        }

        // Returns a snapshot copy, so the caller can modify or iterate it without affecting
        // mDevices.
        return new CopyOnWriteArrayList<>(mDevices);
    }

    /**
     * Use to get current connected device
     *
     * @return {@link MediaRouter.RouteInfo}
     */
    public MediaRouter.RouteInfo getCurrentDeviceConnected() {
        return mCurrentDeviceConnected;
    }

    public MediaRouteSelector getMediaRouteSelector() {
        // null until init has built it.
        return mMediaRouteSelector;
    }

    /**
     * Use to check if current receiver is started or not
     *
     * @return boolean
     */
    protected boolean isReceiverStarted() {
        // True from a successful launch or join until teardown.
        return mApplicationStarted;
    }

    /**
     * Add device into devices array list if this devices isn't in the list and
     * return result of operation
     *
     * @param routeToAdd
     * @return boolean
     */
    private boolean addDevice(final MediaRouter.RouteInfo routeToAdd) {
        // Called only from onRouteAdded, after init has created mDevices. A null route, or one
        // already equal to a stored route, changes nothing and fires no event.
        if (routeToAdd == null || mDevices.contains(routeToAdd)) {
            return false;
        }

        // A route with a known ID but a different object is replaced in place, keeping list order.
        // For example, with [A(id1), B(id2)], a new B' with id2 replaces index 1 and fires an
        // online event for B'.
        for (MediaRouter.RouteInfo route : mDevices) {
            if (route.getId().equals(routeToAdd.getId())) {
                if (route.equals(routeToAdd)) {
                    return false;
                } else {
                    int index = mDevices.indexOf(route);
                    mDevices.set(index, routeToAdd);
                    fireChromecastOnlineEvent(routeToAdd);
                    return true;
                }
            }
        }

        // Only routes with new IDs reach this point and are appended, firing an online event.
        boolean res = mDevices.add(routeToAdd);
        if (res) {
            fireChromecastOnlineEvent(routeToAdd);
        }
        return res;
    }

    /**
     * Remove device from devices list and return result of the operation
     *
     * @param routeToRemove
     * @return boolean
     */
    private boolean removeDevice(final MediaRouter.RouteInfo routeToRemove) {
        if (routeToRemove == null) {
            return false;
        }

        // Removal by equality is tried first. If that fails, the first stored route with the same
        // ID is removed instead. Either way the offline event carries the route that was passed
        // in, not the stored instance.
        if (!mDevices.remove(routeToRemove)) {
            int size = mDevices.size();
            for (int i = 0; i < size; i++) {
                if (mDevices.get(i).getId().equals(routeToRemove.getId())) {
                    mDevices.remove(i);
                    fireChromecastOfflineEvent(routeToRemove);
                    return true;
                }
            }
            return false;
        }

        fireChromecastOfflineEvent(routeToRemove);
        return true;
    }

    /**
     * Listens to status changes of the application running on the receiver
     *
     * @see Cast.Listener
     */
    private class ReceiverToSenderListeners extends Cast.Listener {

        /**
         * Called when the status of the application running on the receiver changes.
         * <p>
         * This includes the status text returned by the application.
         */

        @Override
        public void onApplicationStatusChanged() {
            // If the application has been disconnected, we should not handle any state changes
            if (mApiClient == null || !mApiClient.isConnected()) {
                // Status changes are ignored once the client is gone or disconnected, for example
                // after teardown.
                return;
            }

            // Reads the status text the receiver application currently reports.
            String applicationStatus = Cast.CastApi.getApplicationStatus(mApiClient);

            if (SWSdk.DEBUG) {
                SWLog.d("onApplicationStatusChanged: " + applicationStatus);
            }

            // An empty status is stored as CAST_LOADING; any other text is stored as it is.
            if (SWUtils.isStringEmpty(applicationStatus)) {
                mApplicationStatus = CAST_LOADING;
            } else {
                mApplicationStatus = applicationStatus;
            }


            // The join runs only when the status text contains "Casting", a device is connected
            // and no session has been started or joined here yet.
            if (!SWUtils.isStringEmpty(applicationStatus) && applicationStatus.contains("Casting") && mCurrentDeviceConnected != null && !mApplicationStarted) {
                joinReceiver();
            }
        }

        /**
         * Called when the volume of the receiver changes or when the mute state of the receiver changes.
         * <p>
         * These volume/mute state changes are only relevant on receivers that support remote volume control.
         */
        @Override
        public void onVolumeChanged() {
        }

        /**
         * Called to indicate that the application running on the receiver has disconnected from the sender.
         */
        @Override
        public void onApplicationDisconnected(int errorCode) {
            // The errorCode is not used; every disconnection is handled the same way.
            if (SWSdk.DEBUG) {
                SWLog.w("onApplicationDisconnected");
            }

            // Subscribers are notified before teardown, while the session fields still hold their
            // values.
            fireChromecastApplicationDisconnectedEvent();

            // Releases the client, the session fields and the selected route.
            teardown();
        }

    }

    /**
     * Handles connection and suspension of the api client
     *
     */
    private class ConnectionCallbacks implements GoogleApiClient.ConnectionCallbacks {
        @Override
        public void onConnected(Bundle connectionHint) {
            // After a suspension the existing session is kept and only the channel callbacks are
            // registered again; no connected event is fired and no join is made.
            if (mWaitingForReconnect) {
                mWaitingForReconnect = false;
                buildCustomChannel();
            } else {
                // On a first connection the chosen route becomes the connected one, subscribers
                // are told, and joinReceiver starts the session.
                mCurrentDeviceConnected = mCurrentDeviceChosen;
                fireChromecastConnectedEvent(mCurrentDeviceConnected);
                joinReceiver();
            }
        }

        @Override
        public void onConnectionSuspended(int cause) {
            // The flag is consumed by the next onConnected.
            mWaitingForReconnect = true;

            if (SWSdk.DEBUG) {
                SWLog.w("onConnectionSuspended");
            }

            // A suspension is reported as an error and records lastError, but the session state is
            // kept.
            fireChromecastErrorEvent(new SWError(new IllegalStateException("connection to chromecast suspended")));
        }
    }

    /**
     * Handles a failed client connection: the error carries the ConnectionResult text, and
     * teardown then releases the client and resets the session.
     */
    private class ConnectionFailedListener implements GoogleApiClient.OnConnectionFailedListener {
        @Override
        public void onConnectionFailed(ConnectionResult result) {
            if (SWSdk.DEBUG) {
                SWLog.e(">>>>>>>> onConnectionFailed");
            }

            // Fired before teardown so that lastError is already set if a later disconnected event
            // follows.
            fireChromecastErrorEvent(new SWError(new IllegalStateException(result.toString())));
            teardown();
        }
    }

    /**
     * Receives messages on the app's namespace and tells the command methods whether they can
     * send.
     */
    private class CustomChannel implements Cast.MessageReceivedCallback {
        /*
         * Receive message from the receiver app
         */
        @Override
        public void onMessageReceived(CastDevice castDevice, String namespace, String msg) {
            if (SWSdk.DEBUG) {
                SWLog.d("onMessageFromReceiver: " + msg);
            }

            // An empty message is dropped without notifying player subscribers.
            if (SWUtils.isStringEmpty(msg)) {
                return;
            }

            try {
                JSONObject obj = new JSONObject(msg);

                // Messages without a "type" key are ignored and not forwarded.
                if (!obj.has("type")) {
                    return;
                }

                String type = obj.getString("type");

                // A "time" message sets both values and uses 0 for a missing field. For example,
                // {"type":"time","currentTime":42} gives mCurrentTime 42 and mDuration 0.
                if (type.equals("time")) {
                    mCurrentTime = obj.optInt("currentTime", 0);
                    mDuration = obj.optInt("duration", 0);

                } else if (type.equals("status")) {
                    // A "status" message updates only the fields it contains: an explicit null
                    // becomes 0, and an absent key keeps the previous value.
                    if (obj.has("currentTime")) {
                        if (obj.isNull("currentTime")) {
                            mCurrentTime = 0;
                        } else {
                            mCurrentTime = obj.getInt("currentTime");
                        }
                    }

                    if (obj.has("duration")) {
                        if (obj.isNull("duration")) {
                            mDuration = 0;
                        } else {
                            mDuration = obj.getInt("duration");
                        }
                    }
                }
                // Every message that parses and has a type is forwarded as the raw string,
                // including types other than "time" and "status".
                fireChromecastPlayerUpdateEvent(msg);
            } catch (JSONException e) {
                // Malformed JSON, or a non-numeric time in a "status" message, ends up here and
                // nothing is forwarded; a currentTime set before a bad duration stays updated.
                e.printStackTrace();
            }
        }

        /*
         * namespace use to communicate in between sender and the receiver
         */
        protected String getNamespace() {
            // Read live from the manager, so it always follows the current app ID.
            return mCustomChannelNamespace;
        }

        protected boolean isConnected() {
            // True only while both the client and a registered channel exist and the client is
            // connected. Every command method checks this first.
            return (mApiClient != null && mCustomChannel != null) && mApiClient.isConnected();
        }
    }

    /**
     * Register a callback to receive chromecast device events
     *
     * @param callback {@link SWChromecastCallback}
     */
    public void registerCallback(SWChromecastCallback callback) {
        // A null callback is ignored. Cleared references are pruned before the identity check, so
        // a dead entry never blocks a new registration.
        if (callback != null) {

            cleanChromecastEvent();

            for (WeakReference<SWChromecastCallback> reference : mSubscribers) {
                // Duplicates are detected by identity, so registering the same instance twice adds
                // it only once.
                if (reference.get() == callback)
                    return;
            }

            mSubscribers.add(new WeakReference<>(callback));
            // Starts discovery on every registration once init has run; init starts it for the
            // callbacks registered before (SWPlayer registers itself when it is created).
            if (mIsInitialized) {
                addDiscoveryCallback();
            }
        }
    }

    /**
     * Remove a callback from the list
     *
     * @param callback {@link SWChromecastCallback}
     */
    public synchronized void unregisterCallback(final SWChromecastCallback callback) {
        // Every reference that points to this same instance is collected first and then removed in
        // one call.
        if (callback == null) {
            return;
        }

        try {
            List<WeakReference<SWChromecastCallback>> sublistToRemove = new CopyOnWriteArrayList<>();

            for (WeakReference<SWChromecastCallback> reference : mSubscribers) {
                if (reference.get() == callback) {
                    sublistToRemove.add(reference);
                }
            }
            mSubscribers.removeAll(sublistToRemove);
        } catch (Exception e) {
            if (SWSdk.DEBUG) {
                SWLog.e("Catch error in unregisterCallback: " + e.toString());
            }
        }

        // Removing the last subscriber stops route discovery; the next registerCallback after init
        // starts it again.
        if (mSubscribers == null || mSubscribers.size() == 0) {
            removeDiscoveryCallback();
        }
    }

    /**
     * <p>
     * Use to register callback to handle event pass from receiver when media track is playing.
     * </p> All information pass during this process are i.e: currentTime, duration, metadata
     *
     * @param callback
     */
    protected void registerChromecastPlayerCallback(final SWChromecastPlayerEvent callback) {
        // Same pattern as registerCallback: nulls are ignored, cleared references are pruned and
        // duplicates are skipped by identity. Discovery is not affected.
        if (callback != null) {
            cleanChromecastPlayerEvent();

            for (WeakReference<SWChromecastPlayerEvent> reference : mSubscribersToChromecastPlayerEvent) {
                if (reference.get() == callback)
                    return;
            }
            mSubscribersToChromecastPlayerEvent.add(new WeakReference<>(callback));
        }
    }

    /**
     * Remove a callback from the list
     *
     * @param callback {@link SWChromecastPlayerEvent}
     */
    protected synchronized void unregisterChromecastPlayerCallback(final SWChromecastPlayerEvent callback) {
        // Removes every reference to this same instance; the discovery state is left as it is.
        if (callback == null) {
            return;
        }

        try {
            List<WeakReference<SWChromecastPlayerEvent>> sublistToRemove = new CopyOnWriteArrayList<>();

            for (WeakReference<SWChromecastPlayerEvent> reference : mSubscribersToChromecastPlayerEvent) {
                if (reference.get() == callback) {
                    sublistToRemove.add(reference);
                }
            }
            mSubscribersToChromecastPlayerEvent.removeAll(sublistToRemove);
        } catch (Exception e) {
            if (SWSdk.DEBUG) {
                SWLog.e("Catch error in unregisterChromecastPlayerCallback: " + e.toString());
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    //////////////////////////// EVENTS METHODS START ////////////////////////
    /////////////////////////////////////////////////////////////////////////

    /**
     * Add some discovery callback use to retrieve information about chromecast device
     */
    private void addDiscoveryCallback() {
        // Throws before init. The request-discovery flag asks MediaRouter to scan actively for
        // matching routes while this callback is registered.
        isInitialized();

        mMediaRouter.addCallback(mMediaRouteSelector, mediaRouterCallback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
    }

    /**
     * Remove discovery callback use to cancel or stop searching chromecast device
     */
    private void removeDiscoveryCallback() {
        // Stops route discovery for this manager.
        mMediaRouter.removeCallback(mediaRouterCallback);
    }

    /**
     * Use to get all information about MediaRouter during initialization
     */
    private MediaRouter.Callback mediaRouterCallback = new MediaRouter.Callback() {
        // Route selection is where a connection begins: the route is remembered as chosen and a
        // new API client is built and connected for it.
        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
            super.onRouteSelected(router, route);
            mCurrentDeviceChosen = route;
            // Each selection builds a new client and replaces mApiClient; its result arrives in
            // ConnectionCallbacks or ConnectionFailedListener.
            connectReceiverWithChromecast(route);
        }

        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
            super.onRouteUnselected(router, route);
            if (SWSdk.DEBUG) {
                SWLog.e("<<<<< onRouteUnselected for " + route.getName());
            }
            // Only the chosen route, matched by ID ignoring case, clears the connection and tears
            // down the session. A disconnected event, carrying lastError, fires for every
            // unselected route.
            if (mCurrentDeviceChosen != null && mCurrentDeviceChosen.getId().equalsIgnoreCase(route.getId())) {
                mCurrentDeviceConnected = null;
                teardown();
            }
            fireChromecastDisconnectedEvent(route);
        }

        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
            super.onRouteAdded(router, route);
            // addDevice handles duplicates and fires the online event itself.
            addDevice(route);
        }

        @Override
        public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route) {
            super.onRouteChanged(router, route);
            // A changed route is passed to subscribers as a device update; mDevices is not
            // touched.
            if (route != null) {
                fireChromecastStatusUpdateEvent(route);
            }
        }

        @Override
        public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
            super.onRouteRemoved(router, route);
            // A removed route is handled only when its description equals CAST_TYPE, ignoring
            // case; other routes are left as they are.
            if (route != null && !SWUtils.isStringEmpty(route.getDescription()) && route.getDescription().equalsIgnoreCase(CAST_TYPE)) {
                // Removing the connected route also clears the connection and returns the router
                // to the default route.
                if (mCurrentDeviceConnected != null && mCurrentDeviceConnected.getId().equalsIgnoreCase(route.getId())) {
                    mCurrentDeviceConnected = null;
                    mMediaRouter.selectRoute(mMediaRouter.getDefaultRoute());
                }
                removeDevice(route);

                if (SWSdk.DEBUG) {
                    SWLog.w("====================================================================");
                    SWLog.w(route.getName() + " offline !");
                }
            }
        }

        @Override
        public void onRouteVolumeChanged(MediaRouter router, MediaRouter.RouteInfo route) {
            super.onRouteVolumeChanged(router, route);
            // Forwards the route together with its current volume to subscribers.
            fireChromecastVolumeChangedEvent(route);
        }
    };

    /**
     * This method can be call when a new chromecast has found | connected from local network
     *
     * @param route {@link MediaRouter.RouteInfo}
     */
    private void fireChromecastOnlineEvent(final MediaRouter.RouteInfo route) {
        // All fire methods share this pattern: prune cleared references, return when no
        // subscribers remain, then call each live listener synchronously on the calling thread, in
        // registration order.
        cleanChromecastEvent();
        if (mSubscribers == null || mSubscribers.size() == 0) {
            return;
        }
        for (WeakReference<SWChromecastCallback> reference : mSubscribers) {
            if (reference.get() != null) {
                reference.get().onDeviceOnline(route);
            } else if (SWSdk.DEBUG) {
                SWLog.w("The reference for listener onDeviceOnline is null");
            }
        }
    }

    /**
     * This method can be call when a chromecast has lost connection from local network
     *
     * @param route {@link MediaRouter.RouteInfo}
     */
    private void fireChromecastOfflineEvent(final MediaRouter.RouteInfo route) {
        // Reached only from removeDevice after a route has been removed.
        cleanChromecastEvent();
        if (mSubscribers == null || mSubscribers.size() == 0) {
            return;
        }
        for (WeakReference<SWChromecastCallback> reference : mSubscribers) {
            if (reference.get() != null) {
                reference.get().onDeviceOffline(route);
            } else if (SWSdk.DEBUG) {
                SWLog.w("The reference for listener onDeviceOffline is null");
            }
        }
    }

    /**
     * This method can be call when user successfully connect to the device
     *
     * @param route {@link MediaRouter.RouteInfo}
     */
    private void fireChromecastConnectedEvent(final MediaRouter.RouteInfo route) {
        // Reached from onConnected on a first connection, before joinReceiver starts the session.
        cleanChromecastEvent();
        if (mSubscribers == null || mSubscribers.size() == 0) {
            return;
        }
        for (WeakReference<SWChromecastCallback> reference : mSubscribers) {
            if (reference.get() != null) {
                reference.get().onDeviceConnected(route);
            } else if (SWSdk.DEBUG) {
                SWLog.w("The reference for listener onDeviceConnected is null");
            }
        }
    }

    /**
     * This method can be call when user has disconnect from a current device
     *
     * @param route {@link MediaRouter.RouteInfo}
     */
    private void fireChromecastDisconnectedEvent(final MediaRouter.RouteInfo route) {
        // Fired for every unselected route, whether or not it was the chosen one.
        cleanChromecastEvent();
        if (mSubscribers == null || mSubscribers.size() == 0) {
            return;
        }
        for (WeakReference<SWChromecastCallback> reference : mSubscribers) {
            if (reference.get() != null) {
                // lastError may come from an earlier failure or be null after a successful launch
                // or join.
                reference.get().onDeviceDisconnected(route, lastError);
            } else if (SWSdk.DEBUG) {
                SWLog.w("The reference for listener onDeviceDisconnected is null");
            }
        }
    }

    /**
     * This method can be call when a device status is updated
     *
     * @param route {@link MediaRouter.RouteInfo}
     */
    private void fireChromecastStatusUpdateEvent(final MediaRouter.RouteInfo route) {
        cleanChromecastEvent();
        if (mSubscribers == null || mSubscribers.size() == 0) {
            return;
        }
        for (WeakReference<SWChromecastCallback> reference : mSubscribers) {
            if (reference.get() != null) {
                reference.get().onDeviceUpdate(route);
            } else if (SWSdk.DEBUG) {
                SWLog.w("The reference for listener onDeviceUpdate is null");
            }
        }
    }

    /**
     * This method can be call when user has successfully start application or join it to control a device
     *
     * @param fromJoin whether user use join	or launch method to connect
     */
    private void fireChromecastApplicationConnectedEvent(final boolean fromJoin) {
        // The fromJoin flag tells listeners whether joinReceiver or launchReceiver produced the
        // session.
        cleanChromecastEvent();
        if (mSubscribers == null || mSubscribers.size() == 0) {
            return;
        }
        for (WeakReference<SWChromecastCallback> reference : mSubscribers) {
            if (reference.get() != null) {
                reference.get().onApplicationConnected(fromJoin);
            } else if (SWSdk.DEBUG) {
                SWLog.w("The reference for listener onApplicationConnected is null");
            }
        }
    }

    /**
     * This method can be call when user has closed an application
     */
    private void fireChromecastApplicationDisconnectedEvent() {
        // Sent from onApplicationDisconnected before teardown runs.
        cleanChromecastEvent();
        if (mSubscribers == null || mSubscribers.size() == 0) {
            return;
        }
        for (WeakReference<SWChromecastCallback> reference : mSubscribers) {
            if (reference.get() != null) {
                reference.get().onApplicationDisconnected();
            } else if (SWSdk.DEBUG) {
                SWLog.w("The reference for listener onApplicationDisconnected is null");
            }
        }
    }

    /**
     * This method can be call when volume device has changed
     */
    private void fireChromecastVolumeChangedEvent(final MediaRouter.RouteInfo route) {
        cleanChromecastEvent();
        if (mSubscribers == null || mSubscribers.size() == 0) {
            return;
        }
        for (WeakReference<SWChromecastCallback> reference : mSubscribers) {
            if (reference.get() != null) {
                // The volume is read from the route at the moment of dispatch.
                reference.get().onDeviceVolumeChanged(route, route.getVolume());
            } else if (SWSdk.DEBUG) {
                SWLog.w("The reference for listener onDeviceVolumeChanged is null");
            }
        }
    }

    /**
     * This method can be call when error occurs when user try to execute some
     * action on the device
     */
    private void fireChromecastErrorEvent(final SWError error) {
        // The early return comes before the assignment, so lastError is recorded only when at
        // least one subscriber is registered.
        cleanChromecastEvent();
        if (mSubscribers == null || mSubscribers.size() == 0) {
            return;
        }
        lastError = error;
        for (WeakReference<SWChromecastCallback> reference : mSubscribers) {
            if (reference.get() != null) {
                reference.get().onError(error);
            } else if (SWSdk.DEBUG) {
                SWLog.w("The reference for listener onError is null");
            }
        }
    }

    /**
     * Use to inform listeners when current playing track's status change.
     *
     * <p>{@link #registerChromecastPlayerCallback(SWChromecastPlayerEvent)}
     * <p>{@link #unregisterChromecastPlayerCallback(SWChromecastPlayerEvent)}
     *
     * @param json message received from the receiver
     */
    private void fireChromecastPlayerUpdateEvent(final String json) {

        // Player listeners are pruned separately, because they live in their own list.
        cleanChromecastPlayerEvent();
        if (mSubscribersToChromecastPlayerEvent == null || mSubscribersToChromecastPlayerEvent.size() == 0) {
            return;
        }

        for (WeakReference<SWChromecastPlayerEvent> reference : mSubscribersToChromecastPlayerEvent) {
            if (reference.get() != null) {
                // Each listener gets the raw message string unchanged.
                reference.get().onChromecastStatusUpdated(json);
            } else if (SWSdk.DEBUG) {
                SWLog.w("The reference for onChromecastStatusUpdated onTime is null");
            }
        }
    }

    /**
     * check callback listener if some are no longer needed and therefore, have to be removed
     */
    private synchronized void cleanChromecastEvent() {
        // Cleared references are gathered first and removed in one call. The method is
        // synchronized on the manager, like the two unregister methods, so those removals do not
        // interleave.
        try {
            List<WeakReference<SWChromecastCallback>> sublistToRemove = new CopyOnWriteArrayList<>();

            for (WeakReference<SWChromecastCallback> reference : mSubscribers) {
                if (reference == null || reference.get() == null) {
                    sublistToRemove.add(reference);
                }
            }
            mSubscribers.removeAll(sublistToRemove);
        } catch (Exception e) {
            if (SWSdk.DEBUG) {
                SWLog.e("Catch error in cleanChromecastEvent: " + e.toString());
            }
        }
    }

    /**
     * check callback listener if some are no longer needed and therefore, have to be removed
     */
    private synchronized void cleanChromecastPlayerEvent() {
        // Same pruning as cleanChromecastEvent, applied to the player listener list.
        try {
            List<WeakReference<SWChromecastPlayerEvent>> sublistToRemove = new CopyOnWriteArrayList<>();

            for (WeakReference<SWChromecastPlayerEvent> reference : mSubscribersToChromecastPlayerEvent) {
                if (reference == null || reference.get() == null) {
                    sublistToRemove.add(reference);
                }
            }
            mSubscribersToChromecastPlayerEvent.removeAll(sublistToRemove);
        } catch (Exception e) {
            if (SWSdk.DEBUG) {
                SWLog.e("Catch error in cleanChromecastPlayerEvent: " + e.toString());
            }
        }

    }

    ///////////////////////////////////////////////////////////////////////////
    //////////////////////////// EVENTS METHODS END //////////////////////////
    /////////////////////////////////////////////////////////////////////////


    ///////////////////////////////////////////////////////////////////////////
    //////////////////////////// COMMAND METHODS START ////////////////////////
    /////////////////////////////////////////////////////////////////////////

    /**
     * This interface are use to get player's event pass to the receiver.
     */
    protected interface SWChromecastPlayerEvent {
        /**
         * Receives each typed receiver message as the original JSON text.
         */
        void onChromecastStatusUpdated(final String json);
    }

    /**
     * <p>{"type":"auth","user":"<token>"}
     */
    protected void sendToken() {
        // Sends nothing unless the channel is registered and the client is connected.
        if (mCustomChannel == null || !mCustomChannel.isConnected()) {
            return;
        }

        // The token is sent only when SWOfflineManager reports an authenticated user.
        if (!SWOfflineManager.getDefault().isAuthenticated()) {
            return;
        }

        JSONObject obj = new JSONObject();
        try {
            obj.put("type", "auth");
            // If no token has been set, mToken is null and the org.json put drops the key, so the
            // message is just {"type":"auth"}.
            obj.put("user", mToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendCommand(obj.toString());
    }


    /*
        {
            "type" : "player",
            "trackId" : trackid,
            "action" : "play"
        }
      */
    protected void play(final List<SWTrack> playqueue, final long trackId, final int currentTime) {
        // Sends the whole queue together with the track to start and the start position. Each
        // track's json string is parsed into an object for the tracklist array.
        if (mCustomChannel == null || !mCustomChannel.isConnected()) {
            return;
        }

        JSONObject obj = new JSONObject();
        try {
            obj.put("type", "player");
            obj.put("trackId", trackId);
            obj.put("action", "play");
            obj.put("currentTime", currentTime);

            JSONArray plst = new JSONArray();

            for (SWTrack track : playqueue) {
                plst.put(new JSONObject(track.json));
            }

            obj.put("tracklist", plst);

        } catch (JSONException e) {
        }
        // If a track's JSON fails to parse, the keys added so far are still sent without a
        // tracklist.
        sendCommand(obj.toString());
    }

    /*
   {
      "type" : "player",
      "action" : "resume"
    }
    */
    protected void resume() {
        // Resumes playback on the receiver; there is no local state change, the result only shows
        // up in later receiver messages.
        if (mCustomChannel == null || !mCustomChannel.isConnected()) {
            return;
        }

        JSONObject obj = new JSONObject();
        try {
            obj.put("type", "player");
            obj.put("action", "resume");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendCommand(obj.toString());
    }

    /*
    {
        "type" : "player",
        "action" : "pause"
    }
    */
    protected void pause() {
        // Mirrors resume with the "pause" action.
        if (mCustomChannel == null || !mCustomChannel.isConnected()) {
            return;
        }
        JSONObject obj = new JSONObject();
        try {
            obj.put("type", "player");
            obj.put("action", "pause");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendCommand(obj.toString());
    }

    /*
    {
        "type" : "player",
        "action" : "next"
    }
     */
    protected void next() {
        // Moves the receiver to the next queue entry; the current track is not tracked locally.
        if (mCustomChannel == null || !mCustomChannel.isConnected()) {
            return;
        }

        JSONObject obj = new JSONObject();
        try {
            obj.put("type", "player");
            obj.put("action", "next");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendCommand(obj.toString());
    }

    /*
    {
        "type" : "player",
        "action" : "previous"
    }
     */
    protected void previous() {
        // Asks the receiver for the previous queue entry.
        if (mCustomChannel == null || !mCustomChannel.isConnected()) {
            return;
        }

        JSONObject obj = new JSONObject();
        try {
            obj.put("type", "player");
            obj.put("action", "previous");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendCommand(obj.toString());
    }

    /*
    {
        "type" : "player",
        "action" : "seek",
        "currentTime" : 200
    }
     */
    protected void seek(final int sec) {
        // The value of sec goes into currentTime unchanged and is not checked against mDuration.
        if (mCustomChannel == null || !mCustomChannel.isConnected()) {
            return;
        }

        JSONObject obj = new JSONObject();
        try {
            obj.put("type", "player");
            obj.put("action", "seek");
            obj.put("currentTime", sec);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendCommand(obj.toString());
    }

    /*
    {
        "type" : "player",
        "action" : repeatState
    }
     */
    protected void repeat(final String repeatState) {
        // repeatState is sent as the action string exactly as given, so the caller must pass a
        // value the receiver understands.
        if (mCustomChannel == null || !mCustomChannel.isConnected()) {
            return;
        }

        JSONObject obj = new JSONObject();
        try {
            obj.put("type", "player");
            obj.put("action", repeatState);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendCommand(obj.toString());
    }

    /*
    {
        "type": "player",
        "trackId": 107,
        "action": "shuffle",
        "shuffleTracklist": [
            {
                "media": {...}
            }, {
                "media": {...}
            }
        ]
    }

    {
        "type": "player",
        "trackId": 107,
        "action": "noShuffle"
    }
    */
    protected void shuffle(final boolean shuffleEnabled, final List<SWTrack> shuffledPlayqueue, final long trackId) {
        // trackId is always sent. The shuffled queue is serialized in both cases, but it is
        // attached as shuffleTracklist only when shuffling is enabled.
        if (mCustomChannel == null || !mCustomChannel.isConnected()) {
            return;
        }

        JSONObject obj = new JSONObject();
        try {
            obj.put("type", "player");
            obj.put("trackId", trackId);
            obj.put("action", shuffleEnabled ? "shuffle" : "noShuffle");
            JSONArray playlist = new JSONArray();

            for (SWTrack track : shuffledPlayqueue) {
                playlist.put(new JSONObject(track.json));
            }

            // set shuffle playlist
            if (shuffleEnabled) {
                obj.put("shuffleTracklist", playlist);
            }

        } catch (JSONException e) {
        }
        sendCommand(obj.toString());
    }

    /*
    {
        "type": "requestStatus"
    }
    */
    protected void requestStatus() {
        // The receiver's answer comes back through CustomChannel.onMessageReceived and updates the
        // time fields when it is a "status" message.
        if (mCustomChannel == null || !mCustomChannel.isConnected()) {
            return;
        }

        JSONObject obj = new JSONObject();
        try {
            obj.put("type", "requestStatus");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendCommand(obj.toString());
    }

    /***************************** PLAYQUEUE COMMANDS ***************************/

    /*
    {
        "type": "playqueue",
        "action": "add",
        "index": 12,
        "tracklist": [
            {
                "media": {...}
            }
        ]
    }
    */
    protected void addTrack(final SWTrack track, final int position) {
        // A null track is rejected before anything is built.
        if (mCustomChannel == null || !mCustomChannel.isConnected()) {
            return;
        }

        if (track == null) {
            if (SWSdk.DEBUG) {
                SWLog.e("Track to add can't be null");
            }
            return;
        }

        JSONObject obj = new JSONObject();
        try {
            obj.put("type", "playqueue");
            obj.put("action", "add");

            JSONArray tracksInfos = new JSONArray();
            tracksInfos.put(new JSONObject(track.json));

            // The index is included only when position is 0 or more. For example, a position of -1
            // omits it and leaves the placement to the receiver.
            if (position >= 0)
                obj.put("index", position);

            obj.put("tracklist", tracksInfos);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendCommand(obj.toString());
    }

    /*
    {
        "type": "playqueue",
        "action": "add",
        "index": 12,
        "tracklist": [
            {
                "media": {...}
            }, {
                "media": {...}
            }
        ]
    }
    */
    protected void addTracks(final List<SWTrack> tracks, final int position) {
        // A null or empty list is rejected. The tracks keep their list order in the tracklist
        // array, and the index follows the same rule as in addTrack.
        if (mCustomChannel == null || !mCustomChannel.isConnected()) {
            return;
        }

        if (tracks == null || tracks.size() == 0) {
            if (SWSdk.DEBUG) {
                SWLog.e("List of tracks to add can't be null or empty");
            }
            return;
        }

        JSONObject obj = new JSONObject();
        try {
            obj.put("type", "playqueue");
            obj.put("action", "add");

            JSONArray tracksInfos = new JSONArray();
            for (SWTrack track : tracks) {
                tracksInfos.put(new JSONObject(track.json));
            }

            obj.put("tracklist", tracksInfos);

            if (position >= 0)
                obj.put("index", position);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendCommand(obj.toString());
    }

    /*
    {
        "type": "playqueue",
        "action": "remove",
        "tracklist": [
            {
                "index": 12
            }
        ]
    }
    */
    protected void removeTrack(final SWTrack track, final int position) {
        // Only the position is sent; the track itself is checked for null but otherwise not used.
        if (mCustomChannel == null || !mCustomChannel.isConnected()) {
            return;
        }

        if (track == null) {
            if (SWSdk.DEBUG) {
                SWLog.e("Track to remove can't be null");
            }
            return;
        }

        JSONObject obj = new JSONObject();

        try {
            obj.put("type", "playqueue");
            obj.put("action", "remove");

            JSONArray tracksInfos = new JSONArray();

            JSONObject jsonTrack = new JSONObject();
            jsonTrack.put("index", position);

            tracksInfos.put(jsonTrack);

            obj.put("tracklist", tracksInfos);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendCommand(obj.toString());
    }

    /*
    {
        "type": "playqueue",
        "tracklist": [
            {
                "trackId": 107,
                "index": 12
            }, {
                "trackId": 108,
                "index": 15
            }
        ]
    }
    */
    private void removeTracks(final ConcurrentHashMap<SWTrack, Integer> tracksRemoved) {
        // Each entry becomes a {trackId, index} object. For example, a map {t107→12, t108→15}
        // yields two objects, in the map's iteration order, which ConcurrentHashMap does not
        // define.
        if (mCustomChannel == null || !mCustomChannel.isConnected()) {
            return;
        }

        if (tracksRemoved == null || tracksRemoved.size() == 0) {
            if (SWSdk.DEBUG) {
                SWLog.e("List of tracks to remove can't be null or empty");
            }
            return;
        }

        JSONObject obj = new JSONObject();

        try {
            obj.put("type", "playqueue");

            JSONArray tracksInfos = new JSONArray();
            for (Map.Entry<SWTrack, Integer> entry : tracksRemoved.entrySet()) {
                JSONObject track = new JSONObject();
                track.put("trackId", entry.getKey().track_id);
                track.put("index", entry.getValue());
                tracksInfos.put(track);
            }
            obj.put("tracklist", tracksInfos);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendCommand(obj.toString());
    }

    /*
    {
        "type": "playqueue",
        "action": "empty"
    }
    */
    protected void emptyPlayqueue() {
        // Asks the receiver to clear its play queue.
        if (mCustomChannel == null || !mCustomChannel.isConnected()) {
            return;
        }

        JSONObject obj = new JSONObject();
        try {
            obj.put("type", "playqueue");
            obj.put("action", "empty");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendCommand(obj.toString());
    }


    /**
     * This method is use to send command to the receiver
     *
     * @param json command content to send
     */
    private void sendCommand(final String json) {
        // Only the client is checked here, not its connection, and an empty payload is dropped.
        // The send result is logged and not reported to subscribers.
        if (mApiClient == null || SWUtils.isStringEmpty(json)) {
            return;
        }

        Cast.CastApi.sendMessage(mApiClient, mCustomChannelNamespace, json)
                .setResultCallback(
                        new ResultCallback<Status>() {
                            @Override
                            public void onResult(Status result) {
                                if (!result.isSuccess()) {
                                    if (SWSdk.DEBUG) {
                                        SWLog.e("Sending errorMessage failed");
                                    }
                                } else {
                                    if (SWSdk.DEBUG) {
                                        SWLog.i("Sending errorMessage success");
                                    }
                                }
                            }
                        });
    }
    ///////////////////////////////////////////////////////////////////////////
    //////////////////////////// COMMAND METHODS END //////////////////////////
    /////////////////////////////////////////////////////////////////////////

    public MediaMetadata getMediaMetadata() {

        return null;
    }

    private void connectReceiverWithChromecast(MediaRouter.RouteInfo route) {
        // The CastDevice is read from the route's extras, and ReceiverToSenderListeners is
        // attached for receiver status and disconnection. Connection success or failure arrives in
        // ConnectionCallbacks or ConnectionFailedListener.
        mApiClient = new GoogleApiClient.Builder(mContext)
                .addApi(Cast.API, Cast.CastOptions.builder(CastDevice.getFromBundle(route.getExtras()), new ReceiverToSenderListeners()).build())
                .addConnectionCallbacks(new ConnectionCallbacks())
                .addOnConnectionFailedListener(new ConnectionFailedListener())
                .build();
        // connect is asynchronous, so the client is not yet connected when this method returns.
        mApiClient.connect();
    }
}
