/*
 * Downloads music content for offline use and keeps the record of what is on the device for the
 * signed-in user, saving that record as Java-serialised objects in app-private files. Content
 * waits in the user's downloading queue: synchronizeDownloadingQueue takes the head,
 * downloadCoverAndTracksForContent picks the tracks still missing, and a worker thread hands them
 * one by one to downloadTrack. Its SWTrackDownloadTask streams each file to a plaintext temp file,
 * then a separate thread encrypts it with AESCrypter and records it. A list of track-to-content
 * references lets a track file be deleted only when the last content holding it goes.
 * Weak-referenced listeners and React listeners hear of download, removal and purge progress, and
 * a connectivity receiver restarts the queue when the network returns.
 */
package com.selrarel.android.sdk.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.VolleyError;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableNativeArray;
import com.selrarel.android.sdk.core.cache.models.SWCachedContent;
import com.selrarel.android.sdk.core.cache.models.SWCachedContentCallType;
import com.selrarel.android.sdk.core.task.CoverDownloadTask;
import com.selrarel.android.sdk.data.SWError;
import com.selrarel.android.sdk.data.SWFavoriteTracks;
import com.selrarel.android.sdk.data.SWUser;
import com.selrarel.android.sdk.data.media.SWAlbum;
import com.selrarel.android.sdk.data.media.SWMedia;
import com.selrarel.android.sdk.data.media.SWTopTracks;
import com.selrarel.android.sdk.data.media.SWTrack;
import com.selrarel.android.sdk.data.media.SWTrackList;
import com.selrarel.android.sdk.interfaces.ReactDownloadEvent;
import com.selrarel.android.sdk.interfaces.SWDownloadEvent;
import com.selrarel.android.sdk.interfaces.SWWebServiceResult;
import com.selrarel.android.sdk.tools.SWLog;
import com.selrarel.android.sdk.tools.SWModelUtils;
import com.selrarel.android.sdk.tools.SWUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingDeque;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One shared instance is reached through getDefault. init must run with a Context before any
 * method that reads or writes files, because every load and save goes through the static mContext.
 * State is split between the fields here, the current SWUser (offline contents, downloading queue,
 * settings) and the static cover map. Most public operations change the user and then call the
 * matching save methods themselves.
 */
public class SWOfflineManager {
    /**
     * Each file name is opened with openFileInput or openFileOutput, so it lives in the app's
     * private files directory and holds one serialised object; a save with MODE_PRIVATE replaces
     * the whole file.
     */
    private static final String FILE_USER = "FILE_USER.sw";
    private static final String FILE_USERS = "FILE_USERS.sw";
    private static final String FILE_TRACKS_DOWNLOADED = "FILE_TRACKS_DOWNLOADED.sw";
    private static final String FILE_REFERENCES_DOWNLOADS = "FILE_REFERENCES_DOWNLOADS.sw";
    /**
     * Public, unlike the other file names; within this class it is read by
     * initialiseOfflineCoverData and written by saveCoversData.
     */
    public static final String FILE_COVERS_DOWNLOADED = "FILE_COVERS_DOWNLOADED.sw";
    private static final String FILE_OFFLINE_STATS = "FILE_OFFLINE_STATS.sw";

    /**
     * setOfflineFormat accepts these three values in any letter case and stores anything else as
     * "low". getOfflineFormat also falls back to "low" when there is no user or no stored format,
     * and downloadTrack puts the stored value into the download endpoint.
     */
    public static final String OFFLINE_FORMAT_LOW = "low";
    public static final String OFFLINE_FORMAT_MEDIUM = "medium";
    public static final String OFFLINE_FORMAT_HIGH = "high";

    /**
     * Caps the number of stored stat strings sent in one stats request by getAndSendOfflineStats.
     * After a successful send, removeOfflineStats starts the next batch, so 250 stored stats go
     * out as 100, 100 and 50.
     */
    private static final int MAX_NUMBER_OF_OFFLINE_STATS_ITEMS_TO_SEND = 100;

    private final static boolean USE_LIVE_DOWNLOAD_PROGRESS = true;

    /**
     * Passed with every web request made here, so reset can drop all of them in one call to
     * SWRequestFactory.cancelRequestWithTag, including an album or tracklist fetch whose callback
     * has not run yet.
     */
    private final String REQUEST_TAG = "SWOfflineManager";

    /**
     * PURGE STATE
     **/
    public enum PURGE_STATUS {
        /**
         * Sent to listeners through firePurgeEvent, and as strings of the same names through the
         * React path, from the background thread started by purgeAll.
         */
        PURGE_STARTED,
        PURGE_FINISHED,
        PURGE_FAILED
    }

    /**
     * REMOVE STATE
     **/
    public enum REMOVE_STATUS {
        /**
         * REMOVE_FINISHED for an album or tracklist whose track is being downloaded at removal
         * time is held back and sent later by deleteOfflineTrack, once that track has stopped.
         */
        REMOVE_STARTED,
        REMOVE_FINISHED
    }

    /**
     * Serves three roles: the result returned by SWTrackDownloadTask.doInBackground, the value
     * kept in mLastDownloadStatus, and the event name passed to SWDownloadEvent listeners. deQueue
     * drops content from the queue only for DOWNLOAD_SUCCESS and DOWNLOAD_IO_ERROR.
     */
    public enum DOWNLOAD_STATUS {
        /**
         * Synchronize Offline
         */
        DOWNLOAD_STARTED,
        /**
         * The value reset stores in mLastDownloadStatus, marking the state the manager returns to
         * between contents.
         */
        DOWNLOAD_IDLE,

        /**
         * Download Track/Cover
         */
        DOWNLOAD_SUCCESS,
        /**
         * Returned when the track stream throws a SocketException. onPostExecute then aborts the
         * whole content, which stays in the queue for the next synchronisation.
         */
        DOWNLOAD_NETWORK_LOST,
        DOWNLOAD_STOPPED_IN_PROGRESS,
        /**
         * Returned when SWStorage reports too little room for the announced Content-Length;
         * onPostExecute then stops the download without dropping the content.
         */
        DOWNLOAD_STORAGE_NOT_ENOUGH_SPACE,

        /**
         * Download Error
         */
        DOWNLOAD_WS_ERROR,
        DOWNLOAD_IO_ERROR,
        /**
         * Returned when canSynchronize fails at task start, for example when the user allows Wi-Fi
         * only and the device is on mobile data.
         */
        DOWNLOAD_BAD_SYNCHRONIZATION,

        /**
         * Download state
         */
        DOWNLOAD_DOWNLOADING,
        DOWNLOAD_FINISHED_WITH_SUCCESS,
        DOWNLOAD_FINISHED_WITH_ERRORS,
        /**
         * Sent for a track that already had a local file when its content was examined, so it was
         * referenced rather than downloaded again.
         */
        DOWNLOAD_ALREADY_OFFLINE

    }

    /**
     * Current connection: 0 = no connection, 1 = wifi, 2 = mobile
     */
    private static int CURRENT_CONNECTION = SWDownload.NETWORK_MOBILE_CONNECTION;

    /**
     * Loaded from FILE_COVERS_DOWNLOADED by init, and null until then or when that file is
     * missing. Lookups here scan the values, matching coverName and the cover type's class name,
     * instead of using the key.
     */
    public static ConcurrentHashMap<Long, SWOfflineCoverReference> mOfflineCoversList;
    /**
     * TRACKS DOWNLOADED
     **/
    private ConcurrentHashMap<Long, SWTrack> mOfflineTracksList;
    /**
     * REFERENCES DOWNLOADED
     **/
    private List<SWOfflineTrackReference> mOfflineTrackReferencesList;
    /**
     * INFO DOWNLOADED
     **/
    private ConcurrentHashMap<String, List<String>> mOfflineStatsList;
    /**
     * USER
     **/
    private SWUser mCurrentUser;
    /**
     * Every user who has signed in on this device. addUser creates it as a CopyOnWriteArrayList
     * and merges returning users into it; saveUserData writes it to FILE_USERS only when it is not
     * null.
     */
    private List<SWUser> mUserList;
    /**
     * MAIN VARS FOR ENCRYPTION
     **/
    private AESCrypter mAESCrypter;
    /**
     * MAIN VARS ENCRYPTED FILE
     **/
    private File mEncryptedFile;
    /**
     * Opened by doInBackground once the plaintext temp file is complete, then written and closed
     * by the encryption thread started in onPostExecute; its target is mEncryptedFile.
     */
    private FileOutputStream mEncryptedFileOutputStream;
    /**
     * SWError case download track
     **/
    private SWError mLastErrorDownloadTrack;

    /**
     * SINGLETON
     **/
    private static SWOfflineManager _instance;

    /**
     * HANDLER
     **/
    private Handler mHandler;
    /**
     * At most one cover task and one track task are kept. Starting a new one cancels the previous
     * one first, so a later cover request can interrupt an earlier cover download.
     */
    private AsyncTask coverDownloadTask;
    private AsyncTask trackDownloadTask;

    /**
     * The worker thread started by downloadContentTracksInOffline.
     * downloadCoverAndTracksForContent checks isAlive to decide whether to hand a new track list
     * to it instead of starting another thread.
     */
    private Thread threadToDownload;
    /**
     * Set by the worker thread as it polls each track. Task callbacks, error events and the
     * removal methods read it; the removal methods use it to tell whether a track being removed is
     * the one in flight.
     */
    private SWTrack mCurrentDownloadTrack;
    /**
     * Set by deleteTracklistFromOffline when its content was in flight; deleteOfflineTrack later
     * sends that tracklist's REMOVE_FINISHED, drops one reference and clears the field.
     */
    private SWTrackList mCurrentTracklistToBeRemoved;
    /**
     * Album counterpart of the field above, set by deleteAlbumFromOffline and consumed by
     * deleteOfflineTrack the same way.
     */
    private SWAlbum mCurrentAlbumToBeRemoved;
    private SWTrack mCurrentFavTrackToBeRemoved;
    /**
     * The content whose tracks the worker thread is downloading. synchronizeDownloadingQueue
     * compares it with the queue head so the same content is not started twice, and reset clears
     * it.
     */
    private Object mCurrentDownloadContent;
    private boolean mMustDispatchError = false;
    private boolean downloadStarted = false;
    /**
     * True from the moment a content's tracks start until deQueue finds the queue empty.
     * saveDownloadedTrack ignores results while it is false, and stopDownload uses it to choose
     * between flagging a stop and resetting at once.
     */
    private boolean mDownloading = false;

    /**
     * Set once the plaintext temp file is complete; sendDownloadError deletes mEncryptedFile only
     * when it is set, and the worker thread clears it before each track.
     */
    private boolean mHasDownloadedFileBeforeEncryption = false;

    /**
     * USE WHEN DOWNLOAD STOP BY NETWORK CHANGED
     **/
    private int mLastTrackProgress = -1;
    /**
     * Input stream over mDecryptedFile that the encryption thread reads in chunks; closed there
     * after a successful encryption.
     */
    private FileInputStream mBytesDownloaded = null;


    /**
     * CALLBACKS
     **/
    private List<WeakReference<SWDownloadEvent>> mDownloadEventCallbacks = new CopyOnWriteArrayList<>();

    private ReactContext mReactContext;


    /**
     * Same weak-reference scheme as mDownloadEventCallbacks, for React bridge listeners added
     * through registerReactDownloadEvent and called from fireReactDownloadEvent.
     */
    private List<WeakReference<ReactDownloadEvent>> mDownloadReactEventCallbacks = new CopyOnWriteArrayList<>();

    //Context
    public static Context mContext;


    /**
     * Registered by init for CONNECTIVITY_ACTION. Each broadcast first records the new state in
     * CURRENT_CONNECTION, which synchronizeDownloadingQueue checks, then tries to restart the
     * queue on Wi-Fi or mobile data. On loss of connection it only records the state and does not
     * stop a running download.
     */
    private BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // getConnectivityStatus reports no active network, and any connected network other
            // than Wi-Fi or mobile, as NETWORK_NO_CONNECTION.
            int currentConnection = getConnectivityStatus(context);
            setNetworkState(currentConnection);
            switch (currentConnection) {
                case SWDownload.NETWORK_MOBILE_CONNECTION:
                    if (SWSdk.DEBUG) {
                        SWLog.v("NETWORK CHANGED TO MOBILE");
                    }

                    synchronizeDownloadingQueue();
                    break;
                case SWDownload.NETWORK_WIFI_CONNECTION:
                    if (SWSdk.DEBUG) {
                        SWLog.v("NETWORK CHANGED TO WIFI");
                    }
                    synchronizeDownloadingQueue();
                    break;
                case SWDownload.NETWORK_NO_CONNECTION:
                    if (SWSdk.DEBUG) {
                        SWLog.v("NETWORK CHANGED TO NO CONNECTION");
                    }
                    break;
            }
        }
    };
    /**
     * One JSON object per track decision (already offline, no rights, request failed) for the
     * content in progress; operationFinished replaces it with an empty list after each content.
     */
    private CopyOnWriteArrayList<JSONObject> downloadHistoryList = new CopyOnWriteArrayList<JSONObject>();
    /**
     * Volatile because the encryption thread and error paths set it while the worker thread polls
     * it in its wait loop; true ends the wait for the current track.
     */
    private volatile boolean mDownloadTrackFinished = false;
    /**
     * Public and volatile. It marks that at least one track of the current content failed, which
     * sends operationFinished down the error path, and reset clears it.
     */
    public volatile boolean mErrorWhileDownloadContent = false;
    /**
     * Cancellation flag set by stopDownload and polled by the read loop in doInBackground, the
     * encryption loop and the worker's wait loop. The worker clears it after each track so the
     * next track can start.
     */
    private volatile boolean mHasBeenDestroyed = false;
    /**
     * Holds an SWDownload.STORAGE_* value. The initial 0 equals STORAGE_EXTERNAL, so until
     * checkStorageAvailableBeforeDownload records a result the permanent file goes to external
     * storage.
     */
    private int mStoragePathToDownloadTrack = 0;
    /**
     * Set when the track in flight belongs to content being removed. The worker thread, or
     * synchronizeDownloadingQueue, then deletes that track's file, and the worker clears the flag.
     */
    private Boolean mCurrentTrackHasToBeRemoved = false;
    /**
     * Set together with the field above. While true, success events for the content and its single
     * tracks are not sent; the worker thread clears it when the content ends.
     */
    private Boolean contentDownloadHasBeenCanceled = false;
    /**
     * Set by onPostExecute for failing results. At the end of the content the worker thread sends
     * DOWNLOAD_NETWORK_LOST and a React DOWNLOAD_CONTENT_FAILED event with the reference below,
     * then clears both.
     */
    private Boolean mCurrentContentDownloadFailed = false;
    /**
     * Set only when the content is an SWMedia; for other content the cast fails and it stays null,
     * which makes fireReactDownloadEvent send nothing.
     */
    private SWMedia mCurrentContentFailedReference = null;
    /**
     * The Content-Length of the track response, or -1 when the server sends none; it feeds the
     * storage check and is the divisor of the per-track percentage.
     */
    private int mFileLength = 0;
    private int mProgressTrack = 0;
    private int mProgressContent = 0;
    /**
     * Number of tracks handed to the worker for the current content, set by
     * setTracksToDownloadQueue. It is the divisor of the content percentage, and zero turns
     * progress reporting off.
     */
    private int mInitialSizeOfDownloadingQueue = 0;
    /**
     * Plaintext temp file with a fixed name, so each track download overwrites the previous one's
     * file; it is deleted after a successful encryption or a late cancellation.
     */
    File mDecryptedFile = null;
    private long mStartTimeEncryption = 0;

    //Queue
    private LinkedBlockingDeque<SWTrack> mTracksToDownloadQueue = new LinkedBlockingDeque<>();
    /**
     * Volatile because it is written from the main thread and read by the worker's wait loop and
     * by the encryption thread.
     */
    private volatile DOWNLOAD_STATUS mLastDownloadStatus;

    /**
     * Handles a response whose JSON carries a download URL and starts SWTrackDownloadTask with it;
     * built in the instance initialiser below.
     */
    SWWebServiceResult<SWTrack> downloadTrackListener;
    private boolean errorWhileDownloadCoverContent;
    SWWebServiceResult<SWAlbum> getAlbumForOfflineSynchronizationListener;
    SWWebServiceResult<SWTrackList> getTracklistForOfflineSynchronizationListener;
    SWWebServiceResult<SWFavoriteTracks> getFavoritesTracksForOfflineSynchronizationListener;

    {
        // On an error, the current content is marked failed and a history entry is added when a
        // track is in flight; sendDownloadError then tells listeners and moves the worker to the
        // next track. On success, unless a stop was requested, the JSON must hold the key returned
        // by SWConfigManager's download path, with a "url" field under it.
        downloadTrackListener = new SWWebServiceResult<SWTrack>() {

            @Override
            public void onResponse(final SWTrack response, final String jsonResult, final SWError error, final Object requestTag) {
                // Every branch below marks the content failed and logs the error; only the stored
                // status differs between them.
                if (error != null) {
                    if (error instanceof SWError) {
                        SWLog.e("Download track error : " + error.toString());
                        mErrorWhileDownloadContent = true;
                        mLastDownloadStatus = DOWNLOAD_STATUS.DOWNLOAD_WS_ERROR;

                    } else if (error instanceof VolleyError) {
                        SWLog.e("Download track error : " + error.toString());
                        mErrorWhileDownloadContent = true;
                        mLastDownloadStatus = DOWNLOAD_STATUS.DOWNLOAD_IO_ERROR;

                    } else {
                        SWLog.e("Download track error : " + error.toString());
                        mErrorWhileDownloadContent = true;
                        mLastDownloadStatus = DOWNLOAD_STATUS.DOWNLOAD_IO_ERROR;

                    }

                    // Computed from the content in progress so the history entry names the album,
                    // tracklist or other content the failed track belongs to.
                    long contentId = SWModelUtils.getContentId(mCurrentDownloadContent);
                    String contentTag = SWModelUtils.getContentTag(mCurrentDownloadContent);

                    if (mCurrentDownloadTrack != null) {
                        addDownloadHistory(mCurrentDownloadTrack.track_id, contentId, contentTag, error.toString());
                    }
                    sendDownloadError(error, mLastDownloadStatus);

                } else {
                    // A stop request or an empty body starts no task here.
                    if (!mHasBeenDestroyed && !SWUtils.isStringEmpty(jsonResult)) {
                        try {
                            JSONObject jObject = new JSONObject(jsonResult);
                            String keyDownloadPath = SWConfigManager.getInstance().getDownloadPath();
                            if (jObject.length() > 0 && jObject.has(keyDownloadPath) && jObject.getJSONObject(keyDownloadPath).has("url")) {


                                // Cancelling first keeps a single track task writing the shared
                                // temp file at a time.
                                if (trackDownloadTask != null && !trackDownloadTask.isCancelled()) {
                                    trackDownloadTask.cancel(true);
                                }
                                String urlDecoded = SWUtils.formatURL(jObject.getJSONObject(keyDownloadPath).getString("url"));
                                trackDownloadTask = new SWTrackDownloadTask().execute(urlDecoded);
                            }
                        } catch (JSONException e) {
                            SWLog.e("ERROR JSON BEFORE DOWNLOADING TRACK : " + e);
                        }
                    }
                }
            }
        };
        errorWhileDownloadCoverContent = false;
    }

    {
        // Album refresh result: the fresh album is added to the user's offline content and queued
        // again, so tracks it gained get downloaded; an error is only logged.
        getAlbumForOfflineSynchronizationListener = new SWWebServiceResult<SWAlbum>() {
            @Override
            public void onResponse(final SWAlbum response, final String jsonResult, final SWError error, final Object requestTag) {
                if (error != null) {
                    SWLog.e(error.toString());
                } else if (response != null) {
                    mCurrentUser.addContentInOffline(response);
                    mCurrentUser.addContentToDownloadingQueue(response);

                    saveUserData();
                    synchronizeDownloadingQueue();
                }
            }
        };


        // Tracklist counterpart of the album listener above, used by synchronizeTracklist.
        getTracklistForOfflineSynchronizationListener = new SWWebServiceResult<SWTrackList>() {
            @Override
            public void onResponse(final SWTrackList response, final String jsonResult, final SWError error, final Object requestTag) {
                if (error != null) {
                    SWLog.e(error.toString());
                } else if (response != null) {
                    mCurrentUser.addContentInOffline(response);
                    mCurrentUser.addContentToDownloadingQueue(response);

                    saveUserData();
                    synchronizeDownloadingQueue();
                }
            }
        };

        // Favourite tracks refresh. Each offline favourite missing from the fresh list is dropped
        // through deleteTracksFromContent, whose reference count decides whether its file goes.
        // The fresh list then replaces the stored one and is queued so new favourites download.
        getFavoritesTracksForOfflineSynchronizationListener = new SWWebServiceResult<SWFavoriteTracks>() {
            @Override
            public void onResponse(final SWFavoriteTracks favsTracksAfterSync, final String jsonResult, final SWError error, final Object requestTag) {
                if (error == null && favsTracksAfterSync != null) {
                    SWFavoriteTracks currentFavTrackDownloaded = mCurrentUser.getFavoriteTracksOffline();
                    // When nothing is offline yet, the fresh list is not stored either;
                    // synchronizeFavoriteTracks sends this request only when favourites exist
                    // offline.
                    if (currentFavTrackDownloaded == null || currentFavTrackDownloaded.getTracks() == null) return;

                    //Check tracks deleted on favs tracks
                    for (SWTrack currentTrackDownloaded : currentFavTrackDownloaded.getTracks()) {
                        boolean trackNeedsToBeDeleted = true;
                        for (SWTrack trackAfterSync : favsTracksAfterSync.getTracks()) {
                            if (currentTrackDownloaded.getId().equals(trackAfterSync.getId())) {
                                trackNeedsToBeDeleted = false;
                                break;
                            }
                        }

                        if (trackNeedsToBeDeleted) {
                            // Wrapping the single track lets deleteTracksFromContent remove just
                            // this track's favourites reference, because the favourites branch
                            // there walks the given object's tracks and matches references by
                            // track id and type.
                            SWFavoriteTracks favTracksToBeDeleted = new SWFavoriteTracks("{}");
                            CopyOnWriteArrayList<SWTrack> tracksToBeDeleted = new CopyOnWriteArrayList<>();
                            tracksToBeDeleted.add(currentTrackDownloaded);
                            favTracksToBeDeleted.setTracks(tracksToBeDeleted);
                            deleteTracksFromContent(favTracksToBeDeleted);
                        }
                    }

                    // Saved once after the removals and again after the replacement below, so an
                    // interruption between the two still leaves the removals on disk.
                    saveUserData();
                    saveTrackData();
                    saveReferencesData();

                    //Mise à jour des favoris
                    mCurrentUser.setFavoriteTracksOffline(favsTracksAfterSync);
                    // Queued as a whole list; downloadCoverAndTracksForContent then skips tracks
                    // already offline, so only new favourites are fetched.
                    mCurrentUser.addContentToDownloadingQueue(favsTracksAfterSync);

                    saveUserData();
                    saveTrackData();
                    saveReferencesData();

                    synchronizeDownloadingQueue();
                } else if (error != null) {
                    SWLog.e(error.toString());
                }
            }
        };
    }

    public SWOfflineManager() {
    }


    /**
     * Lazy and unsynchronised: the first caller creates the instance. It takes no arguments, so
     * init must be called separately before use.
     */
    public static SWOfflineManager getDefault() {
        if (_instance == null)
            _instance = new SWOfflineManager();
        return _instance;
    }


    /**
     * Loads the user, track, cover and reference files in that order, then fetches the crypter and
     * starts listening to connectivity changes. A load that fails is logged and leaves its field
     * null, so the manager still starts with no offline data; maps and lists are created lazily
     * when first written.
     */
    protected void init(final Context context) {
        Log.i("OfflineManager", "Init");
        if (context == null) {
            throw new IllegalArgumentException("At least one parameter is null or empty");
        }
        mContext = context;

        initialiseUserData();
        initialiseOfflineTrackData();
        initialiseOfflineCoverData();
        initialiseReferencesData();

        // mAESCrypter is used by the encryption thread for every chunk, so it must be set before
        // the first track finishes downloading.
        mAESCrypter = AESCrypter.getDefault();

        if (mContext != null) {
            mContext.registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }


    public void setmReactContext(final ReactContext reactContext) {
        mReactContext = reactContext;
    }


    // ////////////////////////////////////////////////////////////////////////////////////////
    // Event listener with callbacks
    // ////////////////////////////////////////////////////////////////////////////////////////


    /** Removes callbacks whose listener has been garbage collected **/
    private synchronized void cleanDownloadEvent(){
        // Dead references are collected first and removed in one removeAll, so the list is not
        // changed while being iterated.
        try{
            List<WeakReference<SWDownloadEvent>> referencesToRemove = new CopyOnWriteArrayList<>();

            for (WeakReference<SWDownloadEvent> downloadEventCallback : mDownloadEventCallbacks) {
                if(downloadEventCallback == null || downloadEventCallback.get() == null){
                    referencesToRemove.add(downloadEventCallback);
                }
            }

            mDownloadEventCallbacks.removeAll(referencesToRemove);

        }catch (Exception e){
            SWLog.e("Catch error in unregisterDownloadEvent: " + e.toString());
        }
    }


    /**
     * Dispatches only for SWAlbum and SWTrackList content; any other object, such as a track,
     * reaches no callback. It runs on the caller's thread, which for the worker's start and end
     * events is the download thread rather than the main thread.
     */
    private void fireDownloadEvent(final Object object, final SWOfflineManager.DOWNLOAD_STATUS eventName) {

        cleanDownloadEvent();

        if (mDownloadEventCallbacks == null || mDownloadEventCallbacks.size() == 0) {
            return;
        }

        if (object == null) {
            return;
        }

        for (WeakReference<SWDownloadEvent> downloadStateEventCallback : mDownloadEventCallbacks) {
            if (downloadStateEventCallback.get() == null) {
                if (SWSdk.DEBUG) {
                    SWLog.w("The reference for listener download state is null");
                }
                continue;
            }

            if (object instanceof SWAlbum) {
                downloadStateEventCallback.get().onSWDownloadAlbum((SWAlbum) object, eventName);
            } else if (object instanceof SWTrackList) {
                downloadStateEventCallback.get().onSWDownloadTracklist((SWTrackList) object, eventName);
            }
        }
    }


    /**
     * Per-track event for a track of an album or tracklist; nothing is sent when the track or
     * content is null or of another type.
     */
    private void fireDownloadTrackEvent(final SWTrack track, final Object object, final DOWNLOAD_STATUS eventName) {

        cleanDownloadEvent();

        if (mDownloadEventCallbacks == null || mDownloadEventCallbacks.size() == 0) {
            return;
        }

        if (track == null) {
            return;
        }

        if (object == null) {
            return;
        }


        for (WeakReference<SWDownloadEvent> downloadStateEventCallback : mDownloadEventCallbacks) {
            if (downloadStateEventCallback.get() == null) {
                if (SWSdk.DEBUG) {
                    SWLog.w("The reference for listener download state is null");
                }
                continue;
            }

            if (object instanceof  SWAlbum) {
                downloadStateEventCallback.get().onSWDownloadTrackFromAlbum(track, (SWAlbum) object, eventName);
            } else if (object instanceof SWTrackList) {
                downloadStateEventCallback.get().onSWDownloadTrackFromTracklist(track, (SWTrackList) object, eventName);
            }
        }
    }


    /**
     * Removal events cover albums, tracklists and single tracks; other content types reach no
     * callback.
     */
    private void fireRemoveEvent(final Object object, final SWOfflineManager.REMOVE_STATUS eventName) {

        cleanDownloadEvent();

        if (mDownloadEventCallbacks == null || mDownloadEventCallbacks.size() == 0) {
            return;
        }

        if (object == null) {
            return;
        }

        for (WeakReference<SWDownloadEvent> downloadStateEventCallback : mDownloadEventCallbacks) {
            if (downloadStateEventCallback.get() == null) {
                if (SWSdk.DEBUG) {
                    SWLog.w("The reference for listener download state is null");
                }
                continue;
            }

            if (object instanceof SWAlbum) {
                downloadStateEventCallback.get().onSWRemoveAlbum((SWAlbum) object, eventName);
            } else if (object instanceof SWTrackList) {
                downloadStateEventCallback.get().onSWRemoveTracklist((SWTrackList) object, eventName);
            } else if (object instanceof SWTrack) {
                downloadStateEventCallback.get().onSWRemoveTrack((SWTrack) object, eventName);

            }
        }
    }

    /**
     * Takes no content argument, so every live listener gets the purge state.
     */
    private void firePurgeEvent(final SWOfflineManager.PURGE_STATUS eventName) {

        cleanDownloadEvent();

        if (mDownloadEventCallbacks == null || mDownloadEventCallbacks.size() == 0) {
            return;
        }

        for (WeakReference<SWDownloadEvent> downloadStateEventCallback : mDownloadEventCallbacks) {
            if (downloadStateEventCallback.get() == null) {
                if (SWSdk.DEBUG) {
                    SWLog.w("The reference for listener download state is null");
                }
                continue;
            }


            downloadStateEventCallback.get().onPurge(eventName);
        }
    }

    /**
     * Sends a download error to every live listener for an album, tracklist, favorites or cached
     * content. For cached content, the track is also removed from the user's cached content and
     * the user data is saved, once, whether or not a listener is registered.
     */
    private void fireDownloadErrorEvent(final SWError downloadError, final SWTrack track, final Object object, final DOWNLOAD_STATUS eventName) {

        cleanDownloadEvent();

        // Runs before the listeners are told, so a listener that reads the user's cached content
        // already sees the track removed.
        if (track != null && object instanceof SWCachedContent) {
            mCurrentUser.removeTrackFromCacheContent(track, (SWCachedContent) object);
            saveUserData();
        }

        if (mDownloadEventCallbacks == null || mDownloadEventCallbacks.size() == 0) {
            return;
        }

        if (track == null || object == null) {
            return;
        }

        for (WeakReference<SWDownloadEvent> downloadStateEventCallback : mDownloadEventCallbacks) {
            if (downloadStateEventCallback.get() == null) {
                if (SWSdk.DEBUG) {
                    SWLog.w("The reference for listener download state is null");
                }
                continue;
            }

            if (object instanceof SWAlbum) {
                downloadStateEventCallback.get().onSWDownloadAlbumError(downloadError, track, (SWAlbum) object, eventName);
            } else if (object instanceof SWTrackList) {
                downloadStateEventCallback.get().onSWDownloadTracklistError(downloadError, track, (SWTrackList) object, eventName);
            } else if (object instanceof SWFavoriteTracks) {
                downloadStateEventCallback.get().onSWDownloadFavoriteTracksError(downloadError, track, (SWFavoriteTracks) object, eventName);
            } else if (object instanceof SWCachedContent) {
                downloadStateEventCallback.get().onSWDownloadCachedContentError(downloadError, track, (SWCachedContent) object, eventName);
            }
        }
    }

    /** SETTER **/

    protected void setCurrentUser(final SWUser pCurrentUser) {
        // Only swaps the reference; callers save the user themselves.
        mCurrentUser = pCurrentUser;
    }


    /** GETTER **/

    private ConcurrentHashMap<Long, SWTrack> getListOfflineTracks() {
        // Returns the live map, not a copy, so callers see later changes.
        return mOfflineTracksList;
    }

    private static void setNetworkState(int networkValue) {
        CURRENT_CONNECTION = networkValue;
    }

    /** Returns 0 for no connection, 1 for wifi and 2 for mobile **/
    private static int getConnectivityStatus(final Context context) {
        // Reads the active network at call time. Returns NETWORK_NO_CONNECTION when there is none,
        // when it is neither connected nor connecting, and when its type is neither Wi-Fi nor
        // mobile.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Get active network
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null) {
            // Check is network is connected
            boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();

            // Check if we have network connection
            if (!isConnected) {
                return SWDownload.NETWORK_NO_CONNECTION;
            }

            // Check for WiFi connection
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                return SWDownload.NETWORK_WIFI_CONNECTION;
            }

            // Check for Mobile network
            if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                return SWDownload.NETWORK_MOBILE_CONNECTION;
            }
        }
        return SWDownload.NETWORK_NO_CONNECTION;
    }

    /**
     * Reads the current user from FILE_USER and then the user list from FILE_USERS. Any failure is
     * logged and leaves the field as it was, so a first launch starts with no user; a missing
     * FILE_USERS is the one case that is not logged.
     */
    private void initialiseUserData() {
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        Log.i("OfflineManager", "Init user data");

        // read user information
        try {
            fis = mContext.openFileInput(FILE_USER);

            if (fis != null) {
                ois = new ObjectInputStream(fis);
                // A file holding another type throws ClassCastException, caught below, so the
                // current user stays unset.
                setCurrentUser((SWUser) ois.readObject());
            }
        } catch (Exception ex) {
            SWLog.e(ex.toString());
        } finally {
            // Closing the object stream also closes the file stream beneath it.
            if (ois != null) {
                try {
                    ois.close();
                } catch (IOException ex) {
                    SWLog.e(ex.toString());
                }
            } else if (fis != null) {
                // The object stream was never built (empty or corrupt file): close the file itself.
                try {
                    fis.close();
                } catch (IOException ex) {
                    SWLog.e(ex.toString());
                }
            }
        }

        // read users list
        ois = null;
        // fis is reused for the second file. ois was cleared just before, so the finally block
        // below cannot close the first file's stream again.
        try {
            fis = mContext.openFileInput(FILE_USERS);

            if (fis != null) {
                ois = new ObjectInputStream(fis);
                // Cast to the list type that addUser creates, which is also what saveUserData
                // writes.
                mUserList = (CopyOnWriteArrayList<SWUser>) ois.readObject();
                ois.close();
            }
        } catch (FileNotFoundException ex) {
            // no users list saved yet
        } catch (Exception ex) {
            SWLog.e(ex.toString());
        } finally {
            if (ois != null) {
                try {
                    ois.close();
                } catch (IOException ex) {
                    SWLog.e(ex.toString());
                }
            } else if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ex) {
                    SWLog.e(ex.toString());
                }
            }
        }
    }

    /**
     * Initialise the informations about tracks already downloaded in offline.
     */
    private void initialiseOfflineTrackData() {
        // A missing file throws FileNotFoundException, which is logged below; the map then stays
        // null until saveDownloadedTrack creates it.
        try {
            if (SWSdk.DEBUG) {
                SWLog.e("initialiseOfflineTrackData");
            }
            FileInputStream fis = mContext.openFileInput(FILE_TRACKS_DOWNLOADED);

            if (fis != null) {
                ObjectInputStream ois = new ObjectInputStream(fis);
                // Maps a track id to the stored SWTrack that carries the local file path;
                // isTrackOffline decides by presence in this map.
                mOfflineTracksList = (ConcurrentHashMap<Long, SWTrack>) ois.readObject();
                ois.close();
            }
        } catch (Exception ex) {
            SWLog.e(ex.toString());
        }
    }

    /**
     * Initialise the informations about references to the offline tracks (tracks <-> referenced contents).
     */
    private void initialiseReferencesData() {
        // References record, for each offline track, which content and user hold it; deletion
        // counts them to decide whether the file may go.
        try {
            FileInputStream fis = mContext.openFileInput(FILE_REFERENCES_DOWNLOADS);

            if (fis != null) {
                ObjectInputStream ois = new ObjectInputStream(fis);
                mOfflineTrackReferencesList = (List<SWOfflineTrackReference>) ois.readObject();
                ois.close();
            }
        } catch (Exception ex) {
            SWLog.e(ex.toString());
        }
    }

    /**
     * Initialise the informations about covers already downloaded in offline.
     */
    private void initialiseOfflineCoverData() {
        try {
            FileInputStream fis = mContext.openFileInput(FILE_COVERS_DOWNLOADED);

            if (fis != null) {
                ObjectInputStream ois = new ObjectInputStream(fis);
                mOfflineCoversList = (ConcurrentHashMap<Long, SWOfflineCoverReference>) ois.readObject();
                ois.close();
            }
        } catch (Exception ex) {
            SWLog.e(ex.toString());
        }
    }

    /**
     * Save the current user and the users list in local files.
     */
    private synchronized void saveUserData() {
        // Synchronised so that saves coming from the worker, encryption and main threads write the
        // files one at a time. The current user is written even when the user list is null, and a
        // failure on either file is logged without stopping the other.
        if (mCurrentUser == null) {
            return;
        }

        try {
            if (SWSdk.DEBUG) {
                SWLog.e("saveUserData currentUser");
            }
            // MODE_PRIVATE replaces the file's whole contents with the newly serialised user.
            FileOutputStream fos = mContext.openFileOutput(FILE_USER, Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(mCurrentUser);
            oos.close();
        } catch (Exception ex) {
            SWLog.e("saveUserData error : " + ex.toString());
        }

        if (mUserList == null) {
            return;
        }

        try {
            FileOutputStream fos = mContext.openFileOutput(FILE_USERS, Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(mUserList);
            oos.close();
        } catch (Exception ex) {
            SWLog.e("saveUserData error : " + ex.toString());
        }
    }

    /**
     * Save the list of downloaded tracks in a local file.
     */
    private synchronized void saveTrackData() {
        // Writes a copy of the map, so serialisation iterates a snapshot while other threads may
        // still add tracks.
        if (mOfflineTracksList == null) {
            return;
        }

        try {
            FileOutputStream fos = mContext.openFileOutput(FILE_TRACKS_DOWNLOADED, Context.MODE_PRIVATE);
            // Save the result
            ObjectOutputStream oos = new ObjectOutputStream(fos);

            ConcurrentHashMap<Long, SWTrack> tracks = new ConcurrentHashMap<Long, SWTrack>(mOfflineTracksList);
            oos.writeObject(tracks);
            oos.close();
        } catch (Exception ex) {
            SWLog.e("saveTrackData error : " + ex.toString());
        }
    }

    private synchronized void saveReferencesData() {
        if (mOfflineTrackReferencesList == null) {
            return;
        }

        try {
            FileOutputStream fos = mContext.openFileOutput(FILE_REFERENCES_DOWNLOADS, Context.MODE_PRIVATE);
            // Save the result
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            // Copied for the same reason as in saveTrackData.
            List<SWOfflineTrackReference> refs = new CopyOnWriteArrayList<SWOfflineTrackReference>(mOfflineTrackReferencesList);
            oos.writeObject(refs);
            oos.close();
        } catch (Exception ex) {
            SWLog.e("saveReferencesData : " + ex.toString());
        }
    }

    /**
     * Public, unlike the other saves; callers here save right after removeOfflineCover.
     */
    public synchronized void saveCoversData() {
        if (mOfflineCoversList == null) {
            return;
        }

        try {
            FileOutputStream fos = mContext.openFileOutput(FILE_COVERS_DOWNLOADED, Context.MODE_PRIVATE);
            // Save the result
            ObjectOutputStream oos = new ObjectOutputStream(fos);

            ConcurrentHashMap<Long, SWOfflineCoverReference> covers = new ConcurrentHashMap<Long, SWOfflineCoverReference>(mOfflineCoversList);
            oos.writeObject(covers);
            oos.close();
        } catch (ConcurrentModificationException exmod) {
            SWLog.e(exmod.toString());

        } catch (Exception ex) {
            SWLog.e("saveCoversData : " + ex.toString());
        }
    }

    /**
     * Save the track data in the local device.
     */
    private void saveDownloadedTrack(final String pLocalFileName, final String pLocalFilePath, final SWTrack pTrack, final String pFromContent,
                                     final long pContentId) {
        // Records one finished track. It does nothing unless a content download is active, and
        // creates the track map on first use. An existing entry is kept so its first file path
        // stays in place. It then adds a reference from the track to its content for the current
        // user and saves the map.
        if (!mDownloading) {
            return;
        }
        if (SWSdk.DEBUG) {
            SWLog.e("saveDownloadedTrack : " + pTrack);
        }
        if (pTrack == null) {
            return;
        }

        if (mOfflineTracksList == null) {
            mOfflineTracksList = new ConcurrentHashMap<Long, SWTrack>();
        }

        // If the track was stored meanwhile, for example for another content, its existing entry
        // and file path are kept and only a new reference is added.
        SWTrack offlineTrack = mOfflineTracksList.get(pTrack.track_id);
        if (offlineTrack == null) {
            offlineTrack = new SWTrack(pLocalFileName, pLocalFilePath, pTrack);
        }
        // add it to the final list
        mOfflineTracksList.put(offlineTrack.track_id, offlineTrack);
        // The reference is saved by addTrackOfflineReference itself when it is new.
        addTrackOfflineReference(offlineTrack.track_id, pContentId, pFromContent, mCurrentUser.user_id);
        // save the data
        saveTrackData();
    }

    /**
     * Changes the flag in memory only; nothing is saved here, and the download methods stop acting
     * once it is false.
     */
    protected void setNotAuthenticatedMode() {
        if (mCurrentUser != null) {
            mCurrentUser.isAuthenticated = false;
        }
    }

    /**
     * Starts the next content when nothing else runs. It needs an authenticated user and a network
     * known to the receiver; an empty queue first lets the user move frozen cache and waiting-list
     * content into it. The head is only read here, never removed; it leaves the queue through
     * deleteFromDownloadingQueue once its download ends.
     */
    private synchronized void synchronizeDownloadingQueue() {

        // Reads CURRENT_CONNECTION, last set by the broadcast receiver, not the live connectivity
        // that canSynchronize checks later.
        if (!isAuthenticated() || (SWOfflineManager.getDefault().getNetworkState() == SWDownload.NETWORK_NO_CONNECTION)) {
            return;
        }

        if (SWSdk.DEBUG) {
            SWLog.i("synchronizeDownloadingQueue " + mCurrentUser.getDownloadingQueue());
        }

        final LinkedBlockingDeque<Object> downloadingQueue = mCurrentUser.getDownloadingQueue();

        if (downloadingQueue.size() == 0) {
            if (SWSdk.DEBUG) {
                SWLog.i("> No other content to download.");
            }
            if (getNetworkState() != SWDownload.NETWORK_NO_CONNECTION) {
                // May put content back into the queue; the size check below decides whether there
                // is anything to start.
                mCurrentUser.syncFrozenCacheAndDownloadWaitingList();
            }

            if (mCurrentUser.getDownloadingQueue() != null && mCurrentUser.getDownloadingQueue().size() == 0) {
                return;
            }
        }

        if (SWSdk.DEBUG) {
            SWLog.i("synchronizeDownloadingQueue downloadingQueue.size() :" + downloadingQueue.size());
        }

        Object obj = null;
        if (downloadingQueue.size() > 0) {
            obj = downloadingQueue.getFirst();
        }
        if (SWSdk.DEBUG) {
            SWLog.v("First content in downloading queue " + obj);
        }
        // The equality test stops a second network broadcast or save from restarting the content
        // already in progress.
        if (obj != null && (mCurrentDownloadContent == null || !mCurrentDownloadContent.equals(obj))) {
            downloadCoverAndTracksForContent(obj);
        }

        // Finishes a removal that was deferred while its track was downloading.
        if (mCurrentTrackHasToBeRemoved) {
            Log.d("Fanny", "mCurrentTrackHasToBeRemoved TRUE");
            deleteOfflineTrack(mCurrentDownloadTrack);
        }
    }

    /**
     * Download the cover and the tracks of the given content that are not yet in offline.
     *
     * @param contentToDownload content to download
     */
    private synchronized void downloadCoverAndTracksForContent(final Object contentToDownload) {
        // Sorts the content's tracks into three groups. Tracks already on the device are
        // referenced and reported, not downloaded; tracks lacking rights are only recorded in the
        // history; the rest are downloaded. With nothing to download the content leaves the queue
        // at once; otherwise the cover and tracks start, or the running worker is given the new
        // tracks.
        if (SWSdk.DEBUG) {
            SWLog.v("downloadCoverAndTracksForContent " + contentToDownload);
        }
        if (!isAuthenticated()) {
            return;
        }

        // Get the list of tracks from the current content
        List<SWTrack> tracks = SWModelUtils.getContentTracks(contentToDownload);
        if (SWSdk.DEBUG) {
            SWLog.d("downloadCoverAndTracksForContent " + tracks);
        }

        // Removing the empty content also resynchronises, so the next queued content starts.
        if (tracks == null || tracks.size() == 0) {
            if (SWSdk.DEBUG) {
                SWLog.d("This album has been added in offline but has no track");
            }
            deleteFromDownloadingQueue(contentToDownload, false);
            return;
        }

        List<SWTrack> tracksToDownload = new CopyOnWriteArrayList<SWTrack>();
        for (SWTrack track : tracks) {
            if (track == null) {
                continue;
            }
            // For example, an album holding tracks 1, 2 and 3, where 2 is already stored from a
            // tracklist, downloads 1 and 3 and gains an ALBUM reference for 2, so removing either
            // content alone keeps 2's file.
            if (isTrackOffline(track.track_id)) {
                if (SWSdk.DEBUG) {
                    SWLog.i("ReactDownloadEvent This track (" + track.track_id + " - " + track.title + " ) is already in offline, so no need to download it again");
                }

                // add a reference to the offline tracks (tracks <-> referenced contents)
                addTrackOfflineReference(track.track_id, contentToDownload, mCurrentUser.user_id);

                // add infos in the history
                addDownloadHistory(track.track_id, SWModelUtils.getContentId(contentToDownload), SWModelUtils.getContentTag(contentToDownload),
                        "This track is already in offline, so no need to download it again");

                Log.d("Fanny", "DOWNLOAD FINISHED fireEvent !!!!!!");
                // fireDownloadEvent reaches SWDownloadEvent listeners only for albums and
                // tracklists, so for a track this status is carried by the React event below.
                fireDownloadEvent(track, DOWNLOAD_STATUS.DOWNLOAD_ALREADY_OFFLINE);
                fireReactDownloadEvent("DOWNLOAD_TRACK", "DOWNLOAD_FINISHED", track);
                continue;
            }

            // Both rights are needed; a track with the offline right but no stream right is
            // skipped.
            if (track.right_offline && track.right_stream) {
                tracksToDownload.add(track);
            } else {
                if (SWSdk.DEBUG) {
                    SWLog.w("The track '" + track.title + "' (" + track.track_id + ") has not been added into queue tracks because it doesn't have download rights !!!!");
                }

                // add infos in the history
                addDownloadHistory(track.track_id, SWModelUtils.getContentId(contentToDownload), SWModelUtils.getContentTag(contentToDownload),
                        "The track has not been added into queue tracks because it doesn't have download rights");
                continue;
            }
        }

        if (tracksToDownload.size() > 0) {
            // Returning here leaves the content at the head of the queue, to be tried again on the
            // next synchronisation, for instance after a network change.
            if (!canSynchronize()) {
                if (SWSdk.DEBUG && mCurrentDownloadContent != null) {
                    SWLog.d("downloadCoverAndTracksForContent abort. Auth:" + isAuthenticated() + " CanSynch:" + canSynchronize() + " Downloading Another Content : "
                            + (!mCurrentDownloadContent.equals(contentToDownload)));
                }
                return;
            }
            // The worker's loop reads mTracksToDownloadQueue on every pass, so replacing it
            // redirects the running thread to these tracks; the thread's own start and end events
            // still name the content it was started with.
            if (mDownloading && threadToDownload.isAlive()) {
                mCurrentDownloadContent = contentToDownload;
                setTracksToDownloadQueue(new CopyOnWriteArrayList<SWTrack>(tracksToDownload));
                return;
            }

            // Set before anything starts, so saveDownloadedTrack accepts results and stopDownload
            // knows a download is running.
            mDownloading = true;
            // Tracklists go straight to the media cover method; other content goes through
            // downloadCoverInOffline, which handles only SWMedia.
            if (contentToDownload instanceof SWTrackList) {
                downloadCoverForMediaInOffline((SWTrackList) contentToDownload);
            } else {
                downloadCoverInOffline(contentToDownload);
            }
            downloadContentTracksInOffline(contentToDownload, tracksToDownload);
        } else {
            // Every track is either offline already or without rights, so the content counts as
            // finished and is taken off the queue, which also starts the next one.
            Log.d("downloadC&TForContent", "This content has been added in offline but no need to download any track");
            // notify react of content download since all tracks have already been downloaded
            fireReactDownloadEvent("DOWNLOAD_CONTENT", "DOWNLOAD_CONTENT_FINISHED", contentToDownload);

            deleteFromDownloadingQueue(contentToDownload, false);
        }
    }

    /**
     * Add a reference between an offline track and the content it belongs to, if it does not exist yet.
     */
    private void addTrackOfflineReference(final long pTrackId, final long pContentId, final String pContentType,
                                          final String pUserId) {
        // The list is created on first use. A reference equal to one already present is not added
        // again, which keeps the counts in deleteTracksFromContent at one per content.
        if (mOfflineTrackReferencesList == null) {
            mOfflineTrackReferencesList = new CopyOnWriteArrayList<SWOfflineTrackReference>();
        }

        SWOfflineTrackReference reference = new SWOfflineTrackReference(pTrackId, pContentId, pContentType, pUserId);
        if (!findReference(reference)) {
            mOfflineTrackReferencesList.add(reference);
            if (SWSdk.DEBUG) {
                SWLog.i("The reference has been added : " + reference.toString());
            }
            saveReferencesData();
        } else if (SWSdk.DEBUG) {
            SWLog.v("The reference already exists !");
        }
    }

    /**
     * Add a reference between an offline track and the given content; unknown content types are ignored.
     */
    private void addTrackOfflineReference(final long pTrackId, final Object pContent, final String pUserId) {
        // Unknown content types add no reference; the content id comes from SWModelUtils whatever
        // the type.
        long contentId = SWModelUtils.getContentId(pContent);
        String contentType;
        if (pContent instanceof SWAlbum) {
            contentType = SWDownload.DOWNLOAD_REF_ALBUM;
        } else if (pContent instanceof SWTrackList) {
            contentType = SWDownload.DOWNLOAD_REF_TRACKLIST;
        } else if (pContent instanceof SWFavoriteTracks) {
            contentType = SWDownload.DOWNLOAD_REF_FAVORITE_TRACKS;
        } else if (pContent instanceof SWTopTracks) {
            contentType = SWDownload.DOWNLOAD_REF_TOP_TRACKS;
        } else if (pContent instanceof SWCachedContent) {
            contentType = SWDownload.DOWNLOAD_REF_CACHED_CONTENT;
        } else {
            return;
        }
        addTrackOfflineReference(pTrackId, contentId, contentType, pUserId);
    }

    /**
     * Makes the given user current, in one of four ways. The first user on the device starts the
     * list. The same user as the current one takes over its offline content, queue and settings. A
     * known user id takes over the stored entry's data and replaces it. An unknown user is
     * appended with its own state. Each path saves and resynchronises the queue.
     */
    public void addUser(SWUser user) {
        if (user == null) {
            return;
        }

        // An empty or missing list is replaced by a new one holding only this user.
        if (mUserList == null || mUserList.size() == 0) {
            mUserList = new CopyOnWriteArrayList<SWUser>();
            mUserList.add(user);
            // set current user
            setCurrentUser(user);
        } else {
            // Signing in again as the current user: the new instance takes over the previous one's
            // offline contents, queue and settings, and then replaces it, also in the users list.
            if (user.equals(mCurrentUser)) {
                if (SWSdk.DEBUG) {
                    SWLog.e("Init user (currentUser)");
                }
                user.getAlbumsOffline().addAll(mCurrentUser.getAlbumsOffline());
                user.getTracklistsOffline().addAll(mCurrentUser.getTracklistsOffline());
                user.getCachedContentsOffline().addAll(mCurrentUser.getCachedContentsOffline());
                user.getPermanentCachedContentOffline().addAll(mCurrentUser.getPermanentCachedContentOffline());
                user.setFavoriteTracksOffline(mCurrentUser.getFavoriteTracksOffline());
                user.getDownloadingQueue().addAll(mCurrentUser.getDownloadingQueue());
                user.setOfflineFormat(mCurrentUser.getOfflineFormat());
                user.setSynchronizationWithWIFI(mCurrentUser.getSynchronizationWithWIFI());
                user.setForceOffline(mCurrentUser.getForceOffline());
                // replaceAll matches by equals, so every entry equal to the old current user is
                // swapped.
                Collections.replaceAll(mUserList, mCurrentUser, user);
                setCurrentUser(user);
                saveUserData();
                synchronizeDownloadingQueue();
                return;
            }

            // cancel current downloading content offline
            cancelCurrentContentDownload();

            // index tracks the position of u, so the set below replaces the stored entry in place.
            int index = 0;
            for (SWUser u : mUserList) {
                // Users without an id never match, so they are always appended as new.
                if (u != null && !TextUtils.isEmpty(u.user_id) && u.user_id.equals(user.user_id)) {
                    if (SWSdk.DEBUG) {
                        SWLog.e("Init user");
                    }
                    user.getAlbumsOffline().addAll(u.getAlbumsOffline());
                    user.getTracklistsOffline().addAll(u.getTracklistsOffline());
                    user.getCachedContentsOffline().addAll(u.getCachedContentsOffline());
                    user.getPermanentCachedContentOffline().addAll(u.getPermanentCachedContentOffline());
                    user.setFavoriteTracksOffline(u.getFavoriteTracksOffline());
                    user.getDownloadingQueue().addAll(u.getDownloadingQueue());
                    user.setOfflineFormat(u.getOfflineFormat());
                    user.setSynchronizationWithWIFI(u.getSynchronizationWithWIFI());
                    user.setForceOffline(u.getForceOffline());
                    // set current user
                    setCurrentUser(user);
                    mUserList.set(index, user);
                    saveUserData();
                    synchronizeDownloadingQueue();
                    return;
                }
                index++;
            }

            // Reached when no stored user has this id; the new user keeps only the state it
            // arrived with.
            mUserList.add(user);
            setCurrentUser(user);
        }
        saveUserData();
        synchronizeDownloadingQueue();
    }

    //
    // Offline tracks
    ////////////////////////////////////

    public void deleteOfflineTrack(final SWTrack pTrack) {
        // The cover of the track's album is removed and saved before anything else, then
        // REMOVE_STARTED goes out. The track entry leaves the map, its file is deleted, and
        // REMOVE_FINISHED is sent only if the delete succeeded. If an album or tracklist removal
        // was waiting for this track, its REMOVE_FINISHED is sent here too.
        removeOfflineCover(pTrack.album.album_id, SWAlbum.class); //Also Remove Cover of this track
        saveCoversData();

        if (SWSdk.DEBUG) SWLog.i("deleteOfflineTrack " + pTrack);
        fireRemoveEvent(pTrack, REMOVE_STATUS.REMOVE_STARTED);

        //Dispatch REACT NATIVE EVENT
        fireReactDownloadEvent("REMOVE_TRACK", "REMOVE_STARTED", pTrack);

        if (pTrack == null)
            return;
        SWTrack localTrack = null;
        if (mOfflineTracksList != null){
            localTrack = mOfflineTracksList.get(pTrack.track_id);

            if (localTrack != null && mOfflineTracksList.size() > 0){
                mOfflineTracksList.remove(localTrack.track_id);
            }
        }
        // The map change above reaches disk only through the saves in the pending-removal branches
        // below or through the caller's own saveTrackData.
        try {
            // A missing local track or file path ends up in the NullPointerException handler below
            File fileToDelete = new File(localTrack.localFilePath);
            if (fileToDelete.delete()) {
                fireRemoveEvent(pTrack, REMOVE_STATUS.REMOVE_FINISHED);
                //Dispatch REACT NATIVE EVENT
                fireReactDownloadEvent("REMOVE_TRACK", "REMOVE_FINISHED", pTrack);
            }

            // we are removing a tracklist and REMOVE_FINISHED
            if (mCurrentTracklistToBeRemoved != null) {
                Log.d("Alex", "ReactDownloadEvent TRACKLIST REMOVED");

                fireRemoveEvent(mCurrentTracklistToBeRemoved, REMOVE_STATUS.REMOVE_FINISHED);
                fireReactDownloadEvent("REMOVE_CONTENT", "REMOVE_CONTENT_FINISHED", mCurrentTracklistToBeRemoved);
                mCurrentTracklistToBeRemoved = null;

                // findTrackOfflineReference returns the first reference with this track id,
                // whatever its content.
                SWOfflineTrackReference foundReference = findTrackOfflineReference(pTrack);
                deleteTrackOfflineReference(foundReference);

                saveUserData();
                saveTrackData();
                saveReferencesData();
            }
            // if we are removing a album and REMOVE_FINISHED
            if (mCurrentAlbumToBeRemoved != null) {
                fireRemoveEvent(mCurrentAlbumToBeRemoved, REMOVE_STATUS.REMOVE_FINISHED);
                fireReactDownloadEvent("REMOVE_CONTENT", "REMOVE_CONTENT_FINISHED", mCurrentAlbumToBeRemoved);
                mCurrentAlbumToBeRemoved = null;

                SWOfflineTrackReference foundReference = findTrackOfflineReference(pTrack);
                deleteTrackOfflineReference(foundReference);

                saveUserData();
                saveTrackData();
                saveReferencesData();

            }
        } catch (NullPointerException nle) {
            Log.w("Del offline track", "LocalFilePath null");
        }
    }

    /**
     * Removes every queue entry matching the content: albums, favourites and top tracks by equals,
     * tracklists by id, and cached content as the first equal entry only. With pDeleteReference,
     * the content's track references and any files no longer referenced go too. It then saves and
     * resynchronises so the next content can start, and returns whether the queue held the content
     * beforehand.
     */
    private boolean deleteFromDownloadingQueue(final Object pContent, final boolean pDeleteReference) {
        if (SWSdk.DEBUG) SWLog.v("- deleteFromDownloadingQueue:" + pContent);
        CopyOnWriteArrayList<SWAlbum> copyAlbumList = null;
        CopyOnWriteArrayList<SWTrackList> copyTracklistList = null;
        CopyOnWriteArrayList<SWFavoriteTracks> copyFavTracksList = null;
        CopyOnWriteArrayList<SWTopTracks> copyTopTracksList = null;

        boolean isElementRemoved = mCurrentUser.getDownloadingQueue().contains(pContent);

        if (mCurrentUser != null) {
            if (pContent instanceof SWAlbum) {
                for (Object elementOfList : mCurrentUser.getDownloadingQueue()) {
                    if (copyAlbumList == null) {
                        copyAlbumList = new CopyOnWriteArrayList<SWAlbum>();
                    }
                    if (elementOfList.equals(pContent)) {
                        if (SWSdk.DEBUG)
                            SWLog.i("Content " + elementOfList.toString() + " must be deleted from downloading queue !");
                        copyAlbumList.add((SWAlbum) elementOfList);
                    }
                }

                // Delete corresponding albums
                if (copyAlbumList != null)
                    mCurrentUser.getDownloadingQueue().removeAll(copyAlbumList);
            }
            else if (pContent instanceof SWTrackList) {
                for (Object elementOfList : mCurrentUser.getDownloadingQueue()) {
                    if (copyTracklistList == null) {
                        copyTracklistList = new CopyOnWriteArrayList<SWTrackList>();
                    }
                    try {
                        // Matching by id lets a refreshed tracklist instance remove the older one
                        // queued for it. Entries that are not tracklists throw ClassCastException,
                        // which is caught so the scan goes on.
                        if (((SWTrackList) elementOfList).tracklist_id == ((SWTrackList) pContent).tracklist_id){
                            if (SWSdk.DEBUG)
                                SWLog.i("Content " + elementOfList.toString() + " must be deleted from downloading queue !");
                            copyTracklistList.add((SWTrackList) elementOfList);
                        }
                    } catch (ClassCastException ce) {
                        ce.printStackTrace();
                    }
                }

                // Delete corresponding tracklists
                if (copyTracklistList != null)
                    mCurrentUser.getDownloadingQueue().removeAll(copyTracklistList);
            }
            else if (pContent instanceof SWFavoriteTracks) {
                for (Object elementOfList : mCurrentUser.getDownloadingQueue()) {
                    if (copyFavTracksList == null) {
                        copyFavTracksList = new CopyOnWriteArrayList<SWFavoriteTracks>();
                    }
                    if (elementOfList.equals(pContent)) {
                        if (SWSdk.DEBUG)
                            SWLog.i("Content " + elementOfList.toString() + " must be deleted from downloading queue !");
                        copyFavTracksList.add((SWFavoriteTracks) elementOfList);
                    }
                }


                // Delete corresponding favorite tracks
                if (copyFavTracksList != null)
                    mCurrentUser.getDownloadingQueue().removeAll(copyFavTracksList);
            }
            else if (pContent instanceof SWTopTracks) {
                for (Object elementOfList : mCurrentUser.getDownloadingQueue()) {
                    if (copyTopTracksList == null) {
                        copyTopTracksList = new CopyOnWriteArrayList<SWTopTracks>();
                    }
                    if (elementOfList.equals(pContent)) {
                        if (SWSdk.DEBUG)
                            SWLog.i("Content " + elementOfList.toString() + " must be deleted from downloading queue !");
                        copyTopTracksList.add((SWTopTracks) elementOfList);
                    }
                }

                // Delete corresponding top tracks
                if (copyTopTracksList != null)
                    mCurrentUser.getDownloadingQueue().removeAll(copyTopTracksList);
            }
            else if (pContent instanceof  SWCachedContent) {
                if (mCurrentUser.getDownloadingQueue().size() > 0) {
                    // remove takes out only the first equal entry.
                    if (mCurrentUser.getDownloadingQueue().remove(pContent)) {
                        if (SWSdk.DEBUG)
                            SWLog.i("Content " + pContent.toString() + " has been deleted from downloading queue !");
                    }
                }
            }
        }

        // References and files are removed after the queue entry, so the content is no longer
        // picked while its tracks go.
        if (pDeleteReference && pContent != null){
            deleteTracksFromContent(pContent);
        }

        // The resync picks the new head, which is what moves the download on to the next content.
        saveUserData();
        synchronizeDownloadingQueue();

        return isElementRemoved;
    }

    /**
     * Removes every entry equal to the given reference and saves the list; a null argument does
     * nothing.
     */
    private void deleteTrackOfflineReference(final SWOfflineTrackReference pOfflineTrackRef) {
        Log.d("Alex", "ReactDownloadEvent deleteTrackOfflineReference pOfflineTrackRef:" + pOfflineTrackRef);

        if (pOfflineTrackRef == null || mOfflineTrackReferencesList == null)
            return;

        for (SWOfflineTrackReference reference : mOfflineTrackReferencesList){
            if (pOfflineTrackRef.equals(reference)){
                if (mOfflineTrackReferencesList.size() > 0){
                    mOfflineTrackReferencesList.remove(reference);
                }
            }
        }
        saveReferencesData();
    }

    /**
     * Returns the first reference for the track id, not one tied to a given content, or null.
     */
    private SWOfflineTrackReference findTrackOfflineReference(final SWTrack offlineTrack) {
        if (offlineTrack == null || mOfflineTrackReferencesList == null)
            return null;

        for (SWOfflineTrackReference reference : mOfflineTrackReferencesList) {
            if (offlineTrack.track_id == reference.trackId){
                return reference;
            }
        }
        return null;
    }

    /*
        Remove all references of the given content's tracks in mOfflineTrackReferencesList
        and after remove tracks only if no other content containing this track exists
     */
    private synchronized void deleteTracksFromContent(final Object pContent){
        // For each track of the content that is on the device, its reference to this content is
        // removed, and the file is deleted when the count taken before that removal was one. For
        // example, track 7 referenced by album 1 and tracklist 5 has a count of 2, so removing
        // album 1 keeps the file; removing tracklist 5 later sees a count of 1 and deletes it.
        if (pContent == null){
            return;
        }

        List<SWTrack> contentTrackList;
        // With no references at all nothing is removed, but the saves at the end still run.
        if (mOfflineTrackReferencesList != null && mOfflineTrackReferencesList.size() > 0){
             if (pContent instanceof SWAlbum){
                // Albums and tracklists are looked up in the user's stored offline list, so they
                // must still be there when this runs; the callers remove them from the user
                // afterwards.
                SWAlbum offlineAlbum = getOfflineAlbum(((SWAlbum) pContent).album_id);

                if (offlineAlbum == null || offlineAlbum.getTracks() == null)
                    return;

                contentTrackList = offlineAlbum.getTracks();
                for (SWTrack track : contentTrackList){
                    if (isTrackOffline(track.track_id)){
                        SWOfflineTrackReference referenceToDelete = new SWOfflineTrackReference(track.track_id, offlineAlbum.album_id, SWDownload.DOWNLOAD_REF_ALBUM, mCurrentUser.user_id);
                        SWOfflineTrackReference fullRefToDelete = null;
                        int numberOfReferenceOnList = 0;
                        for (int i=0; i < mOfflineTrackReferencesList.size(); i++){
                            SWOfflineTrackReference reference = mOfflineTrackReferencesList.get(i);
                            if (track.track_id == reference.trackId)
                                numberOfReferenceOnList++;

                            if (referenceToDelete.equals(reference))
                                fullRefToDelete = reference;
                        }
                        if (fullRefToDelete != null)
                            deleteTrackOfflineReference(fullRefToDelete);

                        if (numberOfReferenceOnList == 1) //don't have any other reference on the list but referenceToDelete
                            deleteOfflineTrack(track); //Remove track

                    }
                }
            }
            else if (pContent instanceof SWTrackList) {
                SWTrackList offlineTracklist = getOfflineTracklist(((SWTrackList) pContent).tracklist_id);

                if (offlineTracklist == null || offlineTracklist.getTracks() == null)
                    return;

                contentTrackList = offlineTracklist.getTracks();
                for (SWTrack track : contentTrackList){
                    if (isTrackOffline(track.track_id)){
                        SWOfflineTrackReference referenceToDelete = new SWOfflineTrackReference(track.track_id, offlineTracklist.tracklist_id, SWDownload.DOWNLOAD_REF_TRACKLIST, mCurrentUser.user_id);
                        SWOfflineTrackReference fullRefToDelete = null;
                        int numberOfReferenceOnList = 0;
                        for (int i=0; i < mOfflineTrackReferencesList.size(); i++){
                            SWOfflineTrackReference reference = mOfflineTrackReferencesList.get(i);
                            if (track.track_id == reference.trackId)
                                numberOfReferenceOnList++;

                            if (referenceToDelete.equals(reference))
                                fullRefToDelete = reference;
                        }
                        if (fullRefToDelete != null)
                            deleteTrackOfflineReference(fullRefToDelete);

                        if (numberOfReferenceOnList == 1) //don't have any other reference on the list but referenceToDelete
                            deleteOfflineTrack(track); //Remove track
                    }
                }
            }
            else if (pContent instanceof SWFavoriteTracks) {
                // Favourites and top tracks use the given object's own tracks, so a caller can
                // pass a wrapper holding only the tracks to drop.
                SWFavoriteTracks offlineFavTracks = (SWFavoriteTracks) pContent;

                if (offlineFavTracks.getTracks() == null)
                    return;

                contentTrackList = offlineFavTracks.getTracks();
                for (SWTrack track : contentTrackList){
                    if (isTrackOffline(track.track_id)){
                        SWOfflineTrackReference referenceToDelete = new SWOfflineTrackReference(track.track_id, offlineFavTracks.id_generated_from_uuid, SWDownload.DOWNLOAD_REF_FAVORITE_TRACKS, mCurrentUser.user_id);
                        SWOfflineTrackReference fullRefToDelete = null;
                        int numberOfReferenceOnList = 0;
                        for (int i=0; i < mOfflineTrackReferencesList.size(); i++){
                            SWOfflineTrackReference reference = mOfflineTrackReferencesList.get(i);
                            if (track.track_id == reference.trackId)
                                numberOfReferenceOnList++;

                            // Matched by track id and type only, so the reference is found
                            // whatever content id the passed wrapper carries.
                            if (track.track_id == reference.trackId && reference.contentType.equals(referenceToDelete.contentType))
                                fullRefToDelete = reference;
                        }
                        if (fullRefToDelete != null)
                            deleteTrackOfflineReference(fullRefToDelete);

                        if (numberOfReferenceOnList == 1) //don't have any other reference on the list but referenceToDelete
                            deleteOfflineTrack(track); //Remove track
                    }
                }
            }
            else if (pContent instanceof  SWTopTracks) {
                SWTopTracks offlineTopTracks = (SWTopTracks) pContent;

                if (offlineTopTracks.getTracks() == null)
                    return;

                contentTrackList = offlineTopTracks.getTracks();
                for (SWTrack track : contentTrackList){
                    if (isTrackOffline(track.track_id)){
                        SWOfflineTrackReference referenceToDelete = new SWOfflineTrackReference(track.track_id, offlineTopTracks.id_generated_from_uuid, SWDownload.DOWNLOAD_REF_TOP_TRACKS, mCurrentUser.user_id);
                        SWOfflineTrackReference fullRefToDelete = null;
                        int numberOfReferenceOnList = 0;
                        for (int i=0; i < mOfflineTrackReferencesList.size(); i++){
                            SWOfflineTrackReference reference = mOfflineTrackReferencesList.get(i);
                            if (track.track_id == reference.trackId)
                                numberOfReferenceOnList++;

                            if (track.track_id == reference.trackId && reference.contentType.equals(referenceToDelete.contentType))
                                fullRefToDelete = reference;
                        }
                        if (fullRefToDelete != null)
                            deleteTrackOfflineReference(fullRefToDelete);

                        if (numberOfReferenceOnList == 1) //don't have any other reference on the list but referenceToDelete
                            deleteOfflineTrack(track); //Remove track
                    }
                }
            }
            else if (pContent instanceof SWCachedContent) {
                 SWCachedContent cachedContent = (SWCachedContent) pContent;
                 // true looks only among temporary cached contents, so permanent cached content
                 // finds nothing here and keeps its files.
                 SWCachedContent offlineCachedContent = getOfflineCachedContent(cachedContent.getServiceId(), cachedContent.getCallType(), true);

                 if (offlineCachedContent == null || offlineCachedContent.getTracks() == null)
                     return;

                 contentTrackList = offlineCachedContent.getTracks();
                 for (SWTrack track : contentTrackList){
                     if (isTrackOffline(track.track_id)){
                         // Cached content references carry the service id and the type
                         // "CACHED_CONTENT", as addTrackOfflineReference and saveDownloadedTrack
                         // store them.
                         SWOfflineTrackReference referenceToDelete = new SWOfflineTrackReference(track.track_id, offlineCachedContent.getServiceId(), SWDownload.DOWNLOAD_REF_CACHED_CONTENT, mCurrentUser.user_id);
                         SWOfflineTrackReference fullRefToDelete = null;
                         int numberOfReferenceOnList = 0;
                         for (int i=0; i < mOfflineTrackReferencesList.size(); i++){
                             SWOfflineTrackReference reference = mOfflineTrackReferencesList.get(i);
                             if (track.track_id == reference.trackId)
                                 numberOfReferenceOnList++;

                             if (referenceToDelete.equals(reference))
                                 fullRefToDelete = reference;
                         }
                         // Permanent cached content keeps both its references and its files.
                         if (fullRefToDelete != null && cachedContent.isTemporaryCached)
                             deleteTrackOfflineReference(fullRefToDelete);

                         if (numberOfReferenceOnList == 1 && cachedContent.isTemporaryCached) //don't have any other reference on the list but referenceToDelete
                             deleteOfflineTrack(track); //Remove track
                     }
                 }
            }
        }

        saveUserData();
        saveTrackData();
        saveReferencesData();
    }

    /*
        Remove all references of the given $contentOnline's tracks in mOfflineTrackReferencesList
        and after remove tracks only if no other content containing this track exists
     */
    private void deleteTracksFromList(final List<SWTrack> pTrackList, final Object pContentOnline, final Object pContentOffline){
        // Same reference counting as deleteTracksFromContent, but over the given tracks; each
        // branch then swaps the stored offline content for the online version. Its only caller
        // here, deleteUnusedOfflineTracks, calls it for temporary cached content, so the cached
        // branch is the one reached.
        if (pContentOnline == null)
            return;

        if (pContentOnline instanceof SWAlbum) {

            SWAlbum onlineAlbum = (SWAlbum) pContentOnline;

            for (SWTrack track : pTrackList){
                if (isTrackOffline(track.track_id)){
                    SWOfflineTrackReference referenceToDelete = new SWOfflineTrackReference(track.track_id, onlineAlbum.album_id, SWDownload.DOWNLOAD_REF_ALBUM, mCurrentUser.user_id);
                    SWOfflineTrackReference fullRefToDelete = null;
                    int numberOfReferenceOnList = 0;
                    for (int i=0; i < mOfflineTrackReferencesList.size(); i++){
                        SWOfflineTrackReference reference = mOfflineTrackReferencesList.get(i);
                        if (track.track_id == reference.trackId)
                            numberOfReferenceOnList++;

                        if (referenceToDelete.equals(reference))
                            fullRefToDelete = reference;
                    }
                    if (fullRefToDelete != null)
                        deleteTrackOfflineReference(fullRefToDelete);

                    if (numberOfReferenceOnList == 1) //don't have any other reference on the list but referenceToDelete
                        deleteOfflineTrack(track); //Remove track

                }
            }
            replaceContentOffline(pContentOffline, pContentOnline); //replace by the online version of the album
        }
        else if (pContentOnline instanceof SWTrackList) {

            SWTrackList onlineTracklist = (SWTrackList) pContentOnline;

            for (SWTrack track : pTrackList) {
                if (isTrackOffline(track.track_id)) {
                    SWOfflineTrackReference referenceToDelete = new SWOfflineTrackReference(track.track_id, onlineTracklist.tracklist_id, SWDownload.DOWNLOAD_REF_TRACKLIST, mCurrentUser.user_id);
                    SWOfflineTrackReference fullRefToDelete = null;
                    int numberOfReferenceOnList = 0;
                    for (int i = 0; i < mOfflineTrackReferencesList.size(); i++) {
                        SWOfflineTrackReference reference = mOfflineTrackReferencesList.get(i);
                        if (track.track_id == reference.trackId)
                            numberOfReferenceOnList++;

                        if (referenceToDelete.equals(reference))
                            fullRefToDelete = reference;
                    }
                    if (fullRefToDelete != null)
                        deleteTrackOfflineReference(fullRefToDelete);

                    if (numberOfReferenceOnList == 1) //don't have any other reference on the list but referenceToDelete
                        deleteOfflineTrack(track); //Remove track
                }
            }
            replaceContentOffline(pContentOffline, pContentOnline); //replace by the online version of the tracklist
        }
        else if (pContentOnline instanceof SWFavoriteTracks) {

            SWFavoriteTracks onlineFavTracks = (SWFavoriteTracks) pContentOnline;

            for (SWTrack track : pTrackList) {
                if (isTrackOffline(track.track_id)) {
                    SWOfflineTrackReference referenceToDelete = new SWOfflineTrackReference(track.track_id, onlineFavTracks.id_generated_from_uuid, SWDownload.DOWNLOAD_REF_FAVORITE_TRACKS, mCurrentUser.user_id);
                    SWOfflineTrackReference fullRefToDelete = null;
                    int numberOfReferenceOnList = 0;
                    for (int i = 0; i < mOfflineTrackReferencesList.size(); i++) {
                        SWOfflineTrackReference reference = mOfflineTrackReferencesList.get(i);
                        if (track.track_id == reference.trackId)
                            numberOfReferenceOnList++;

                        if (referenceToDelete.equals(reference))
                            fullRefToDelete = reference;
                    }
                    if (fullRefToDelete != null)
                        deleteTrackOfflineReference(fullRefToDelete);

                    if (numberOfReferenceOnList == 1) //don't have any other reference on the list but referenceToDelete
                        deleteOfflineTrack(track); //Remove track
                }
            }
            replaceContentOffline(pContentOffline, pContentOnline); //replace by the online version of the favorite tracks
        }
        if (pContentOnline instanceof SWCachedContent) {
            SWCachedContent cachedContentOnline = (SWCachedContent) pContentOnline;
            for (SWTrack track : pTrackList){
                if (isTrackOffline(track.track_id)){
                    // The reference carries the service id with the type "CACHED_CONTENT", as
                    // cached content references are stored.
                    SWOfflineTrackReference referenceToDelete = new SWOfflineTrackReference(track.track_id, cachedContentOnline.getServiceId(), SWDownload.DOWNLOAD_REF_CACHED_CONTENT, mCurrentUser.user_id);
                    SWOfflineTrackReference fullRefToDelete = null;
                    int numberOfReferenceOnList = 0;
                    for (int i=0; i < mOfflineTrackReferencesList.size(); i++){
                        SWOfflineTrackReference reference = mOfflineTrackReferencesList.get(i);
                        if (track.track_id == reference.trackId)
                            numberOfReferenceOnList++;

                        if (referenceToDelete.equals(reference))
                            fullRefToDelete = reference;
                    }
                    if (fullRefToDelete != null)
                        deleteTrackOfflineReference(fullRefToDelete);

                    if (numberOfReferenceOnList == 1) //don't have any other reference on the list but referenceToDelete
                        deleteOfflineTrack(track); //Remove track

                }
            }
            replaceContentOffline(pContentOffline, cachedContentOnline); //replace by the online version of the cached content
        }

        saveUserData();
        saveTrackData();
        saveReferencesData();
    }

    /**
     * Scans a snapshot copy, so additions from other threads do not disturb the loop; two
     * references are the same when equals says so.
     */
    private boolean findReference(SWOfflineTrackReference referenceToFind) {
        if (mOfflineTrackReferencesList != null && referenceToFind != null){
            List<SWOfflineTrackReference> copiedList = new CopyOnWriteArrayList<>(mOfflineTrackReferencesList);
            for (SWOfflineTrackReference reference : copiedList){
                if (reference.equals(referenceToFind))
                    return true;
            }
        }
        return false;
    }

    /**
     * Runs when a content ends. Success and IO errors take the content off the queue, and that
     * removal already resynchronises; other results keep the content queued for a later try. When
     * the queue is empty, all download state resets and mDownloading clears. For example, a
     * DOWNLOAD_NETWORK_LOST leaves the album at the head, so it starts again on the next network
     * change.
     */
    private synchronized void deQueue(DOWNLOAD_STATUS pDownloadStatus){
        boolean contentHasBeenDeleted = false;
        switch (pDownloadStatus){
            case DOWNLOAD_SUCCESS:
            case DOWNLOAD_IO_ERROR:
                if (!isDownloadingQueueEmpty()){

                    // Delete corresponding content and its tracks from downloading queue
                    if (mCurrentDownloadContent != null)
                        deleteFromDownloadingQueue(mCurrentDownloadContent, false);

                    // Set even when no current content was known, so no second resync runs below.
                    contentHasBeenDeleted = true;
                    saveUserData();
                }
                break;
        }

        if (isDownloadingQueueEmpty()) {
            reset();
            mDownloading = false;
        }

        if (getNetworkState() != SWDownload.NETWORK_NO_CONNECTION) { //Test if no connection available
            if (!contentHasBeenDeleted)
                synchronizeDownloadingQueue();
        }
    }

    /*
        Stop the current content download without dispatching an error
     */
    protected synchronized void cancelCurrentContentDownload(){
        // Stops without reporting an error; listeners hear of the stop only through the events
        // sent when the worker ends.
        stopDownload(false);
    }

    //
    // Helpers
    ///////////////////////////////

    private boolean canSynchronize(){
        // True only for an authenticated user, not in forced offline mode, with a live connection
        // that fits the Wi-Fi setting. For instance, Wi-Fi-only on mobile data gives false,
        // Wi-Fi-only on Wi-Fi gives true, and without the Wi-Fi restriction either network is
        // accepted. Connectivity is read live, not from CURRENT_CONNECTION.
        final boolean ANONYMOUS_MODE = !isAuthenticated();

        if (ANONYMOUS_MODE) {
            if (SWSdk.DEBUG)
                SWLog.w("***** Synchronization/download can't be done in anonymous mode *****");
            return false;
        }

        final boolean SYNCHRONIZE_WITH_WIFI = mCurrentUser.getSynchronizationWithWIFI();
        final int CONNECTIVITY_STATUS = getConnectivityStatus(mContext);

        // Forced offline mode skips every check below and returns false.
        if (!getForceOffline()) {
            // 0: no connection, 1: Wi-Fi
            if (CONNECTIVITY_STATUS != SWDownload.NETWORK_NO_CONNECTION) {
                if (!SYNCHRONIZE_WITH_WIFI)
                    return true;
                else if (CONNECTIVITY_STATUS == SWDownload.NETWORK_WIFI_CONNECTION)
                    return true;
                else {
                    if (SWSdk.DEBUG)
                        SWLog.w("***** Can't synchronize/download because the current network isn't the same as chosen by user to synchronise *****");
                }
            }
            else {
                if (SWSdk.DEBUG)
                    SWLog.w("***** No connection available to synchronize/download *****");
            }
        }
        return false;
    }

    /**
     * Synchronize an Album for offline purpose
     *
     * @param albumId the album id.
     */
    public synchronized void synchronizeAlbum (final long albumId)
    {
        // Only an album already on the device is fetched again; the response goes to
        // getAlbumForOfflineSynchronizationListener, which queues it.
        if (!isAuthenticated()) { return; }

        if (userHasAlbumsOffline())
        {
            boolean bFound = false;

            for (final SWAlbum album : mCurrentUser.getAlbumsOffline())
            {
                if (album.album_id == albumId)
                {
                    bFound = true;
                    break;
                }
            }

            if (bFound) {
                SWRequestFactory.getAlbumForOfflineSynchronization(albumId, getAlbumForOfflineSynchronizationListener, REQUEST_TAG);
            }
        }
        else {

            if (SWSdk.DEBUG) {
                SWLog.v("No need to synchronize this album because it hasn't been downloaded");
            }
        }
    }

    /**
     * Synchronize a TrackList for offline purpose
     *
     * @param tracklistId the TrackList id.
     */
    public synchronized void synchronizeTracklist (final long tracklistId)
    {
        synchronizeTracklist(tracklistId, true);
    }

    /**
     * Synchronize a TrackList for offline purpose
     * This synchronization can happen for yourself's tracklists or someone else's.
     *
     * @param tracklistId the TrackList id.
     * @param forMyself is if you want to synchronize yourself's tracklist or someone else's.
     */
    public synchronized void synchronizeTracklist (final long tracklistId, boolean forMyself)
    {
        // forMyself is passed unchanged to the request.
        if (!isAuthenticated()) { return; }

        if (userHasTracklistsOffline())
        {
            boolean bFound = false;

            // Check if we can find this tracklist in offline mode
            for (final SWTrackList tracklist : mCurrentUser.getTracklistsOffline())
            {
                if (tracklist.tracklist_id == tracklistId)
                {
                    bFound = true;
                    break;
                }
            }

            if (bFound) {
                SWRequestFactory.getTracklistForOfflineSynchronization(tracklistId, forMyself, getTracklistForOfflineSynchronizationListener, REQUEST_TAG);
            }
        }
        else
        {
            if (SWSdk.DEBUG)
            {
                SWLog.v("No need to synchronize this tracklist because it hasn't been downloaded");
            }
        }
    }

    /**
     * Synchronize favorite tracks for offline purpose
     *
     * @return false if the user isn't authenticated, else true.
     */
    public synchronized boolean synchronizeFavoriteTracks()
    {
        // Returns true whenever the user is authenticated, also when no request was sent.
        if (!isAuthenticated()) { return false; }

        if (userHasFavoriteTracksOffline())
        {
            SWRequestFactory.getFavoritesTracksForOfflineSynchronization(getFavoritesTracksForOfflineSynchronizationListener, REQUEST_TAG);
        }
        else
        {
            if (SWSdk.DEBUG)
            {
                SWLog.v("No need to synchronize this favorites tracks because it hasn't been downloaded");
            }
        }

        return true;
    }

    /**
     * Delete unused offline tracks
     *
     * @param pContentOnline the SW instance related to the offline synchronization
     */
    public void deleteUnusedOfflineTracks (Object pContentOnline)
    {
        // Get the concerned user's content being in offline mode
        final Object contentOffline = mCurrentUser.getOfflineContentFromContent(pContentOnline);

        // Tracks in the offline copy but missing from the online version are collected, compared
        // with SWTrack.equals through List.contains. Only temporary cached content acts on them;
        // for other content types the list is just logged in debug.
        if (contentOffline == null) { return; }

        // Construct a list of tracks
        List<SWTrack> tracklistOfflineForThisAlbum = SWModelUtils.getContentTracks(contentOffline);

        // Construct a list of tracks from the online SW instance
        List<SWTrack> tracklistOnlineForThisAlbum = SWModelUtils.getContentTracks(
                pContentOnline);

        List<SWTrack> tracksToDesync = new CopyOnWriteArrayList<SWTrack>();

        for (SWTrack track : tracklistOfflineForThisAlbum)
        {
            // Search for a track in local list but not in online list : it means this track has to be deleted in offline mode
            if (!tracklistOnlineForThisAlbum.contains(track)) {
                tracksToDesync.add(track);
            }
        }


        if (SWSdk.DEBUG)
        {
            SWLog.v("D. List of tracks for this album to desynchronize : ");

            for (SWTrack track : tracksToDesync)
            {
                SWLog.w("-> " + track.toString());
            }
        }

        // Delete tracks only for temporary cached content
        if (pContentOnline instanceof SWCachedContent && ((SWCachedContent)pContentOnline).isTemporaryCached)
        {
            deleteTracksFromList(tracksToDesync, pContentOnline, contentOffline);
        }
    }

    /**
     * Check if the download queue is empty
     * Note if the user isn't authenticated, this method will return true, thanks to Captain Obvious
     *
     * @return a boolean
     */
    private boolean isDownloadingQueueEmpty ()
    {
        if (!isAuthenticated()) {
            return true;
        }

        return mCurrentUser.getDownloadingQueue().size() == 0;
    }

    /**
     * Check if the download tracks queue is empty
     * Note if the user isn't authenticated, this method will return true, thanks to Captain Obvious
     *
     * @return a boolean
     */
    private boolean isDownloadingTracksQueueEmpty ()
    {
        if (!isAuthenticated()) {
            return true;
        }

        return mTracksToDownloadQueue.size() == 0;
    }

    /**
     * Check if the user has some albums offline
     * Note if the user isn't authenticated, this method will return false, thanks to Captain Obvious
     *
     * @return a boolean
     */
    private boolean userHasAlbumsOffline ()
    {
        if (!isAuthenticated()) {
            return false;
        }

        return mCurrentUser.getAlbumsOffline().size() > 0;
    }

    /**
     * Check if the user has some tracklists offline
     * Note if the user isn't authenticated, this method will return false, thanks to Captain Obvious
     *
     * @return a boolean
     */
    private boolean userHasTracklistsOffline ()
    {
        if (!isAuthenticated()) {
            return false;
        }

        return mCurrentUser.getTracklistsOffline().size() > 0;
    }

    /**
     * Check if the user has some cached contents offline
     * Note if the user isn't authenticated, this method will return false, thanks to Captain Obvious
     *
     * @return a boolean
     */
    private boolean userHasCachedContentsOffline ()
    {
        if (!isAuthenticated()) {
            return false;
        }

        return mCurrentUser.getCachedContentsOffline().size() > 0;
    }

    /**
     * Check if the user has favorite tracks offline
     * Note if the user isn't authenticated, this method will return false, thanks to Captain Obvious
     *
     * @return a boolean
     */
    private boolean userHasFavoriteTracksOffline ()
    {
        if (!isAuthenticated()) {
            return false;
        }

        return mCurrentUser.getFavoriteTracksOffline() != null;
    }

    /**
     * Covers are looked up by id and class. A track has no cover type of its own, so its lookup
     * uses the album class. A download starts only when no cover is stored, and it cancels any
     * cover download still running.
     */
    public void downloadCoverForMediaInOffline(final SWMedia media)
    {
        Log.d("Ilse", "Downloading cover for media:" + media.getId() + "("+media.getClass()+")");
        Log.d("Ilse", "mOfflineCoversList: "+mOfflineCoversList);

        Class coverType = media.getClass();
        if (media instanceof SWTrack) {
            coverType = SWAlbum.class;
        }

        if (media != null && getOfflineCoverReference(media.getId(), coverType) == null) {
            if (coverDownloadTask != null && !coverDownloadTask.isCancelled())
                coverDownloadTask.cancel(true);
            coverDownloadTask = new CoverDownloadTask().execute(media);
        }
    }


    /**
     * Only SWMedia content gets a cover here; other content types get none.
     */
    private void downloadCoverInOffline(final Object content)
    {
        SWModelUtils.getFormattedDownloadCoverURL(content);

        if (content instanceof SWMedia) {
            downloadCoverForMediaInOffline((SWMedia) content);
        }
    }

    /**
     * Scans all stored covers and returns the first whose coverName equals the boxed id and whose
     * type has the same canonical name as the requested class, or null. equals on boxed values
     * needs the same wrapper type, so an Integer 12 would not match a Long 12.
     */
    protected SWOfflineCoverReference getOfflineCoverReference(final Long contentId, Class type) {
        Log.d("Ilse", "Looking for cover for contentId " + contentId+" and type "+type);
        if (mOfflineCoversList != null && contentId != null && !mOfflineCoversList.values().isEmpty()) {
            Log.d("Ilse", "mOfflineCoversList=" + mOfflineCoversList.values());
            for (SWOfflineCoverReference coverReference : mOfflineCoversList.values()) {
                if (coverReference.coverName.equals(contentId) && coverReference.type.getCanonicalName().equals(type.getCanonicalName())) {
                    Log.d("Ilse", "Cover found in offline :" + coverReference);
                    return coverReference;
                }
            }
        } else {
            Log.d("Ilse", "mOfflineCoversList is empty or null");
            return null;
        }
        Log.d("Ilse", "getOfflineCoverReference coverReference not found");
        return null;
    }

    /**
     * Returns true when there is no cover map or no id. It returns false when no cover matches or
     * the cover's file is already gone, and true after removing the entry and deleting the file.
     * An entry whose file is missing stays in the map.
     */
    protected Boolean removeOfflineCover(final Long contentId, Class type) {
        Boolean coverRemoved = true;
        SWOfflineCoverReference coverToRemove = null;
        Log.d("Ilse", "Looking for cover for contentId " + contentId+" and type "+type);
        if (mOfflineCoversList != null && contentId != null) {
            for (SWOfflineCoverReference coverReference : mOfflineCoversList.values()) {
                if (coverReference.coverName.equals(contentId) && coverReference.type.getCanonicalName().equals(type.getCanonicalName())) {
                    coverToRemove = coverReference;
                    break;
                }
            }
            if (coverToRemove != null) {
                File cachedFile = new File (coverToRemove.coverFilePath);
                if (cachedFile.exists()) {
                    Log.d("Ilse", "coverToRemove:" + coverToRemove);
                    // remove(key, value) deletes the entry only if it is stored under coverName as
                    // key and maps to this same reference.
                    mOfflineCoversList.remove(coverToRemove.coverName, coverToRemove);
                    Log.d("Ilse", "mOfflineCoversList:" + mOfflineCoversList);
                    cachedFile.delete();
                    Log.d("Ilse", "Cover removed");
                    coverRemoved = true;
                } else {
                    coverRemoved = false;
                    Log.d("Ilse", "No cover to remove");
                }
            } else {
                coverRemoved = false;
                Log.d("Ilse", "No cover to remove");
            }
        }
        return coverRemoved;
    }

    /**
     * Replace this content with pContentToReplace instance with pNewContent
     *
     * @param pContentToReplace is the object to replace
     * @param pNewContent is the one that will replace it
     */
    private void replaceContentOffline (Object pContentToReplace, Object pNewContent)
    {
        if (SWSdk.DEBUG) {
            SWLog.e("replaceContentOffline by content : " + pNewContent);
        }

        // Each list is searched by equals; i ending equal to the size means no match, and then
        // nothing is replaced. Favourites are replaced only if the stored set equals the old one.
        int i = 0;

        if (pContentToReplace instanceof SWAlbum)
        {
            if (userHasAlbumsOffline())
            {
                //looping to to find the SWAlbum with the same features as the one sent in parameters
                for (i = 0; i < mCurrentUser.getAlbumsOffline().size(); i++)
                {
                    if(mCurrentUser.getAlbumsOffline().get(i).equals(pContentToReplace)) {
                        break;
                    }
                }

                if (i != mCurrentUser.getAlbumsOffline().size()) {
                    mCurrentUser.getAlbumsOffline().set(i, (SWAlbum) pNewContent);
                }
            }
        }
        else if (pContentToReplace instanceof SWTrackList)
        {
            if (userHasTracklistsOffline())
            {
                //looping to to find the TracklistOffline with the same features as the one sent in parameters
                for (i = 0; i < mCurrentUser.getTracklistsOffline().size(); i++)
                {
                    if(mCurrentUser.getTracklistsOffline().get(i).equals(pContentToReplace)) {
                        break;
                    }
                }

                if (i != mCurrentUser.getTracklistsOffline().size()) {
                    mCurrentUser.getTracklistsOffline().set(i, (SWTrackList) pNewContent);
                }
            }
        }
        else if (pContentToReplace instanceof SWFavoriteTracks)
        {
            if (userHasFavoriteTracksOffline() && mCurrentUser.getFavoriteTracksOffline().equals(pContentToReplace)) {
                mCurrentUser.setFavoriteTracksOffline((SWFavoriteTracks) pNewContent);
            }
        }
        else if (pContentToReplace instanceof SWCachedContent)
        {
            if (userHasCachedContentsOffline())
            {
                for (i = 0; i < mCurrentUser.getCachedContentsOffline().size(); i++)
                {
                    if(mCurrentUser.getCachedContentsOffline().get(i).equals(pContentToReplace)) {
                        break;
                    }
                }

                if (i != mCurrentUser.getCachedContentsOffline().size()) {
                    mCurrentUser.getCachedContentsOffline().set(i, (SWCachedContent) pNewContent);
                }
            }
        }
    }

    /**
     * Updates a SWUser instance information.
     * But only if the information concerns the current user stored in core
     *
     * @param pUser is the user instance to update
     */
    public void updateUser (SWUser pUser)
    {
        // Applies the token and subscription fields to the current user and writes the same keys
        // into its stored JSON before saving. When the stored JSON cannot be parsed, the in-memory
        // fields are already changed but nothing is saved.
        if (pUser == null) {
            return;
        }

        if (mCurrentUser != null && mCurrentUser.user_id == pUser.user_id)
        {
            mCurrentUser.access_token = pUser.access_token;
            mCurrentUser.refresh_token = pUser.refresh_token;
            mCurrentUser.token_type = pUser.token_type;
            mCurrentUser.expires_in = pUser.expires_in;
            mCurrentUser.subscription = pUser.subscription;
            mCurrentUser.socket_channel = pUser.socket_channel;

            try
            {
                JSONObject json = new JSONObject(mCurrentUser.json);

                json.put("access_token", pUser.access_token);
                json.put("refresh_token", pUser.refresh_token);
                json.put("token_type", pUser.token_type);
                json.put("expires_in", pUser.expires_in);
                json.put("socket_channel", pUser.socket_channel);
                json.put("subscription", pUser.subscription);

                mCurrentUser.json = json.toString();

                saveUserData();
            }
            catch (JSONException ignored) {}
        }
    }

    /**
     * Stores a download history entry for a track
     *
     * @param trackID the track id
     * @param contentID the id of the content holding the track
     * @param contentType the type of the content
     * @param cause the cause of the entry
     */
    private void addDownloadHistory(long trackID, long contentID, String contentType, String cause)
    {
        // A failing put leaves a partial object, which is still added to the history.
        JSONObject json = new JSONObject();
        try
        {
            json.put("trackID", trackID);
            json.put("contentID", contentID);
            json.put("contentType", contentType);
            json.put("cause", cause);

        }
        catch (JSONException e) {
            SWLog.e(e.toString());
        }

        downloadHistoryList.add(json);
    }

    /**
     * Gets DownloadHistory
     *
     * @return DownloadHistory
     */
    private CopyOnWriteArrayList<JSONObject> getDownloadHistory()
    {
        return downloadHistoryList;
    }

    /**
     * Resets DownloadHistory
     *
     */
    private void resetDownloadHistory()
    {
        // A new list is built rather than clearing the old one, so a copy handed out earlier keeps
        // its entries.
        downloadHistoryList = new CopyOnWriteArrayList<JSONObject>();
    }

    /**
     * Reset everything
     */
    private void reset()
    {
        // Cancels every request sent with REQUEST_TAG, including pending album or tracklist
        // fetches, then clears the in-flight content and track and the progress counters.
        // mDownloadTrackFinished is set so any waiting worker loop ends; mDownloading is left to
        // the caller.
        SWRequestFactory.cancelRequestWithTag(REQUEST_TAG);

        // Reset all
        mTracksToDownloadQueue = new LinkedBlockingDeque<SWTrack>();
        mCurrentDownloadContent = null;
        mCurrentDownloadTrack = null;
        mLastDownloadStatus = DOWNLOAD_STATUS.DOWNLOAD_IDLE;
        mHasBeenDestroyed = false;
        mHasDownloadedFileBeforeEncryption = false;
        mDownloadTrackFinished = true;
        mErrorWhileDownloadContent = false;
        mInitialSizeOfDownloadingQueue = 0;
    }

    /**
     * Stops download
     *
     * @param pMustDispatchError bool
     */
    private void stopDownload(boolean pMustDispatchError)
    {
        // If downloading just say that it has to stop
        if (mDownloading)
        {
            // While downloading, a stop is only requested: the read, encryption and wait loops see
            // mHasBeenDestroyed and end their current track. Otherwise everything resets at once.
            // In both cases the queue is resynchronised, so content still heading the queue may
            // start again unless it is the one in flight.
            mMustDispatchError = pMustDispatchError;
            mHasBeenDestroyed = true;
        }
        // otherwise it's not downloading, so we can reset and save and remove the queue
        else
        {
            reset();
            saveUserData();
        }

        synchronizeDownloadingQueue();
    }


    public void setTracksToDownloadQueue (List<SWTrack> pTrackslist)
    {
        // Replacing the deque rather than filling it means a running worker switches to this list
        // on its next pass. The initial size is reset, so content progress is computed from the
        // new count.
        mTracksToDownloadQueue = new LinkedBlockingDeque<SWTrack>(pTrackslist);
        mInitialSizeOfDownloadingQueue = mTracksToDownloadQueue.size();
    }


    /**
     * Download all tracks from a tracks list
     *
     */
    private void downloadContentTracksInOffline (final Object contentToDownload, final List<SWTrack> tracksToDownload)
    {
        // Starts the worker thread for one content. It polls tracks one at a time, starts each
        // download and waits until the track finishes, fails fatally or is cancelled. When the
        // deque is empty it sends the content result (failed, finished, or nothing after a cancel)
        // and posts operationFinished to the main thread.
        if (contentToDownload == null) { return; }

        mCurrentDownloadContent = contentToDownload;
        setTracksToDownloadQueue(tracksToDownload);

        if (mTracksToDownloadQueue.size() > 0)
        {
            threadToDownload = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Send start download event
                    fireDownloadEvent(contentToDownload, DOWNLOAD_STATUS.DOWNLOAD_STARTED);
                    // Uses the field rather than contentToDownload, so after a redirect this names
                    // the new content.
                    fireReactDownloadEvent("DOWNLOAD_CONTENT", "DOWNLOAD_CONTENT_STARTED", mCurrentDownloadContent);

                    while (!(mTracksToDownloadQueue.size() <= 0))
                    {
                        // Can return null if the deque was swapped for an empty one between the
                        // size check and the poll; a null track starts no download.
                        mCurrentDownloadTrack = mTracksToDownloadQueue.pollFirst();

                        // If it's tracklist, put tracklist_id to track data
                        if (contentToDownload instanceof SWTrackList && mCurrentDownloadTrack != null)
                        {
                            try {
                                mCurrentDownloadTrack.setTracklist_id(((SWTrackList) contentToDownload).tracklist_id);
                                mCurrentDownloadTrack.setTracklist_title(((SWTrackList) contentToDownload).title);
                            } catch (NullPointerException exc) {
                                SWLog.e("mCurrentDownloadTrack error: "+exc);

                                // A tracklist track that cannot take the tracklist data is
                                // skipped, and the next one is polled.
                                continue;
                            }
                        }

                        // Cleared before the wait; the encryption thread or an error path sets it
                        // again.
                        mDownloadTrackFinished = false;

                        // Ensures downloadTrack is called once per track, on the first pass; later
                        // passes only check the flags.
                        int doneProgress = 0;

                        // Wait until the track download finishes or is stopped
                        while (!mDownloadTrackFinished && !mHasBeenDestroyed)
                        {
                            // Allow to be destroyed
                            synchronized (this)
                            {
                                // Locks the Runnable itself, not the manager. A fatal status ends
                                // the wait at once, without waiting for mDownloadTrackFinished.
                                if (mHasBeenDestroyed || (mErrorWhileDownloadContent &&
                                        (mLastDownloadStatus == DOWNLOAD_STATUS.DOWNLOAD_NETWORK_LOST ||
                                         mLastDownloadStatus == DOWNLOAD_STATUS.DOWNLOAD_BAD_SYNCHRONIZATION ||
                                         mLastDownloadStatus == DOWNLOAD_STATUS.DOWNLOAD_STORAGE_NOT_ENOUGH_SPACE))) {
                                    break;
                                }
                            }

                            if (doneProgress == 0)
                            {
                                mHasDownloadedFileBeforeEncryption = false;
                                doneProgress = 1;

                                if (SWSdk.DEBUG) SWLog.i("Thread > download track " + mCurrentDownloadTrack);
                                fireReactDownloadEvent("DOWNLOAD_TRACK", "DOWNLOAD_STARTED", mCurrentDownloadTrack);
                                fireDownloadEvent(contentToDownload, DOWNLOAD_STATUS.DOWNLOAD_STARTED);

                                if ( mCurrentDownloadTrack != null ) {
                                    // Passes the track's offline id, not its track id, and the
                                    // tracklist id set above for tracklist content.
                                    downloadTrack(mCurrentDownloadTrack.offline_id, mCurrentDownloadTrack.tracklist_id);
                                    // downloadTrack is asynchronous : the thread can't goes on until it is finished or cancelled
                                }
                            }
                        }

                        if (SWSdk.DEBUG)
                        {
                            SWLog.i("Track download is over. Finished:" + mDownloadTrackFinished + " Destroyed:" + mHasBeenDestroyed + " Track:" + mCurrentDownloadTrack);
                        }

                        // Cleared so that a stop ends only the current track's wait; the loop then
                        // moves on to the next track.
                        if (mHasBeenDestroyed) { mHasBeenDestroyed = false; }

                        if (mCurrentTrackHasToBeRemoved) {
                            deleteOfflineTrack(mCurrentDownloadTrack);
                            mCurrentTrackHasToBeRemoved = false;
                        }
                    } // while

                    if (SWSdk.DEBUG) SWLog.i("Thread over.");

                    // Failure takes precedence over success; a cancel sends neither, and its flag
                    // is cleared for the next content.
                    if (mCurrentContentDownloadFailed) {
                        fireDownloadEvent(contentToDownload, DOWNLOAD_STATUS.DOWNLOAD_NETWORK_LOST);
                        fireReactDownloadEvent("DOWNLOAD_CONTENT", "DOWNLOAD_CONTENT_FAILED", mCurrentContentFailedReference);
                        mCurrentContentDownloadFailed = false;
                        mCurrentContentFailedReference = null;
                    }
                    else if (!contentDownloadHasBeenCanceled) {
                        Log.d("Ilse", "ReactDownloadEvent content download has not been canceled so we can send download content finished");
                        fireDownloadEvent(contentToDownload, DOWNLOAD_STATUS.DOWNLOAD_FINISHED_WITH_SUCCESS);
                        fireReactDownloadEvent("DOWNLOAD_CONTENT", "DOWNLOAD_CONTENT_FINISHED", mCurrentDownloadContent);
                    } else contentDownloadHasBeenCanceled = false;

                    // mHandler is created by the first track task's onPreExecute; if none has run,
                    // operationFinished is not called from here.
                    if (mHandler != null)
                    {
                        mHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                operationFinished();
                            }
                        });
                    }
                }
            }); // new Runnable
            threadToDownload.setName("DownloadThread");
            threadToDownload.start();
        } // if
    }

    /**
     * Builds the download URL from the endpoint template with the offline id and the user's
     * format, and appends the access token and, for tracklist content, the playlist id. It then
     * starts a track task after cancelling any running one. With offline id 15, format "low" and
     * tracklist 9, the template receives 15 and "low", followed by "&authorization=" plus the
     * token and "&playlist_id=9".
     */
    public void downloadTrack(long track_offline_id, Long tracklistId) {
        String pathWS = SWConfigManager.getInstance().getEndpoint("download");
        pathWS = String.format(pathWS, track_offline_id, SWOfflineManager.getDefault().getCurrentUser().getOfflineFormat());
        pathWS = pathWS + "&authorization=" + SWOfflineManager.getDefault().getCurrentUser().access_token;
        if (tracklistId != null)
            pathWS = pathWS + "&playlist_id=" + tracklistId;
        // The https scheme is fixed in front of the base host from SWRequestFactory.
        String url = "https://" + SWRequestFactory.getWsBaseURL() + pathWS;
        Log.d("Fanny", "downloadTrack id:" + track_offline_id + (tracklistId != null ? " playlist_id:" + tracklistId : ""));
        if (trackDownloadTask != null && !trackDownloadTask.isCancelled()) {
            trackDownloadTask.cancel(true);
        }

        // AsyncTask.execute must be called on the main thread, so downloadTrack must be too.
        trackDownloadTask = new SWTrackDownloadTask().execute(url);
    }

    /**
     * Stop completely downloading process and send to the listener the DOWNLOAD_STATUS error
     *
     * @param pDownloadStatus - SWOfflineManager.DOWNLOAD_STATUS
     */
    private void abortCurrentDownloadingContent(DOWNLOAD_STATUS pDownloadStatus) {
        // Requests a stop with error dispatch, then calls deQueue with the fatal status. deQueue
        // drops content only for success or IO errors, so this content stays queued and is
        // downloaded again next time.
        mLastDownloadStatus = pDownloadStatus;
        SWLog.e("\n \n<== DOWNLOAD ABORTED - This content couldn't be downloaded completely because an error has occurred while download (network lost or strorage full or bad synchro mode), " +
                "so the content will be downloaded next time\n " +
                "\n");
        stopDownload(true);
        deQueue(mLastDownloadStatus);
    }

    /**
     * Call the listener telling that the process is over and remove the content from the downloading queue
     */
    private void operationFinished() {
        //  The content has not been completely downloaded
        if (mErrorWhileDownloadContent) {
            SWLog.w("\n \n<== DOWNLOAD TRACK FINISHED (WITH ERRORS OR PROBLEMS) - This content couldn't be downloaded completely because a WS or IO error has occured. User will have to take a look again this content to resynchronize and finalize it\n" +
                    " \n");
            SWLog.e(" @@@@ DOWNLOAD_STATUS.DOWNLOAD_FINISHED_WITH_ERRORS @@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
            SWLog.i("\n \n<== DOWNLOAD TRACK KO (Type: " + mCurrentDownloadContent + "\n \n");
            // The stored status decides in deQueue whether the content leaves the queue: after an
            // IO error it does, after a network loss it stays.
            deQueue(mLastDownloadStatus);
        }
        //  The content has been completely downloaded
        else {
            if (SWSdk.DEBUG) {
                SWLog.i("\n \n<== DOWNLOAD TRACK FINISHED (Type: " + mCurrentDownloadContent + "\n" +
                        " \n");
                SWLog.i(" @@@@@ DOWNLOAD_STATUS.DOWNLOAD_FINISHED_WITH_SUCCESS @@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
            }
            deQueue(DOWNLOAD_STATUS.DOWNLOAD_SUCCESS);
        }
        // History is kept per content and dropped here whichever path ran.
        resetDownloadHistory();
    }

    /**
     * Reports one failed track. The partly written encrypted file is deleted only when the
     * plaintext file was complete, and listeners get the error. Setting both flags marks the
     * content as having errors while letting the worker move on to the next track.
     */
    private void sendDownloadError(final SWError error, final DOWNLOAD_STATUS pDownloadStatus) {
        SWLog.e("DOWNLOAD TRACK ERROR (Exception) : " + error);
        mLastDownloadStatus = pDownloadStatus;
        if (mHasDownloadedFileBeforeEncryption)
            deleteTempFile(mEncryptedFile);
        fireDownloadErrorEvent(error, mCurrentDownloadTrack, mCurrentDownloadContent, pDownloadStatus);
        //  Used to know if there is an error with IO or WS when no files can be accessed or obtained
        mErrorWhileDownloadContent = true;

        //  Used to leave while because current content couldn't be downloaded
        mDownloadTrackFinished = true;
    }

    /**
     * Check right now if there is enough place on the device to store the future track
     * <div>
     * The storage device (internal or external) is chosen here depending of the user choice and
     * the current free space available actually on storage devices.
     *
     * @return the storage check result given by SWStorage
     */
    private int checkStorageAvailableBeforeDownload() {
        /*
         *  Choice between internal or external storage
		 */
        int localStoragePathToDownloadTrack = SWStorage.checkStorage(mFileLength, true);
        // Only these three results are stored; any other value leaves the previous storage choice
        // for the permanent file, while the raw result is still returned.
        if (localStoragePathToDownloadTrack == SWDownload.STORAGE_NOT_ENOUGH_SPACE
                ||
                localStoragePathToDownloadTrack == SWDownload.STORAGE_EXTERNAL
                ||
                localStoragePathToDownloadTrack == SWDownload.STORAGE_INTERNAL) {
            mStoragePathToDownloadTrack = localStoragePathToDownloadTrack;
        }
        return localStoragePathToDownloadTrack;
    }

    private void deleteTempFile(File pFile) {
        if (pFile != null) {
            boolean result = pFile.delete();
            if (result)
                SWLog.i("Track file uncompleted which was writing has been deleted with success");
            else
                SWLog.e("Track file uncompleted which was writing has not been deleted !");
        }
    }

    /**
     * If the track download finds a sd card for the current user, this one will be used for current user in application only.
     * If the user doesn't find sd card used, the reference of the current sd card is
     * saved on the current device with the reference of the user in question. It will be easier when tracks will be browsed and played.
     */
    private void saveAccessToSdCardForUser() {
        // Writes the user id under "userUsedSD" followed by that same id, in the default shared
        // preferences; apply writes in the background.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SWSdk.getDefault().getContext());
        SharedPreferences.Editor editor = preferences.edit();
        String prefs_key = "userUsedSD" + mCurrentUser.user_id;
        editor.putString(prefs_key, mCurrentUser.user_id);
        editor.apply();
    }

    /**
     * Return {@link SWUser} instance used in application
     *
     * @return {@link SWUser}
     */
    public SWUser getCurrentUser() {
        return mCurrentUser;
    }

    /**
     * Return the list of {@link com.selrarel.android.sdk.data.SWUser} using SW consumer SDK on the same device
     *
     * @return List of {@link com.selrarel.android.sdk.data.SWUser}
     */
    public List<SWUser> getUsers() {
        return mUserList;
    }

    public boolean isDownloading() {
        return mDownloading;
    }

    public int getNetworkState() {
        // Before any broadcast this is NETWORK_MOBILE_CONNECTION, the initial value of
        // CURRENT_CONNECTION.
        return CURRENT_CONNECTION;
    }


    /**
     * <b>Use this method to know if user is connected or not</b>
     * <p>
     * This method allows you to know if current user is authenticated online and allowed to sync data.
     * <p>
     * The method will return true if a user is currently authenticated, otherwise it will return false
     *
     * @return boolean - if a user is authenticated or not
     */
    boolean isAuthenticated() {
        // Package-private; a missing user counts as not authenticated.
        try {
            if (mCurrentUser == null) {
                return false;
            }
            return mCurrentUser.isAuthenticated;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Register downloading events here in charge to send something
     *
     * @param pListener : DownloadListener
     */
    public synchronized void registerDownloadEvent(final SWDownloadEvent pListener) {
        // Dead references are removed before the check, and listeners are compared by identity, so
        // registering the same object twice keeps one entry.
        if (pListener == null)
            return;
        else {
            cleanDownloadEvent();
            for (WeakReference<SWDownloadEvent> ref : mDownloadEventCallbacks) {
                if (ref.get() == pListener)
                    return;
            }
            mDownloadEventCallbacks.add(new WeakReference<>(pListener));
        }
    }

    /**
     * Unregister a downloading listener about events currently in progress
     *
     * @param pListener : DownloadListener
     */
    public synchronized void unregisterDownloadEvent(final SWDownloadEvent pListener) {
        // Compares by identity and removes every matching reference.
        if (pListener == null)
            return;

        try {
            List<WeakReference<SWDownloadEvent>> removeList = new CopyOnWriteArrayList<>();
            for (WeakReference<SWDownloadEvent> ref : mDownloadEventCallbacks) {
                if (ref.get() == pListener) {
                    removeList.add(ref);
                }
            }
            mDownloadEventCallbacks.removeAll(removeList);
        } catch (Exception e) {
            SWLog.e("Catch error in unregisterDownloadEvent: " + e.toString());
        }
    }

    /**
     * <b>Use this method when you want to add a new album to download (and available when offline)</b>
     * <p>
     * The album is requested from the web service; when received, it is added to the current user's offline
     * content and to the downloading queue, then the queue is synchronized.
     *
     * @param albumId - Long
     * @return false if no user is authenticated, otherwise true
     */
    public boolean addAlbumInOffline(final long albumId) {
        // true means only that the request was sent; the album is added and queued when the
        // response arrives.
        if (!isAuthenticated())
            return false;

		/* When the album is received (CALLBACK ONRESPONSE)
         *  The album will be saved in the user albums library
		 */
        SWRequestFactory.getAlbumForOfflineSynchronization(albumId, new SWWebServiceResult<SWAlbum>() {
            @Override
            public void onResponse(SWAlbum pAlbumReceivedForOfflineSynchro, String pJson, SWError pError, Object requestTag) {
                //  ERROR
                if (pError != null) {
                    SWLog.e(pError.toString());
                    return;
                }

                if (pAlbumReceivedForOfflineSynchro == null)
                    return;

                //  DOWNLOADING PROCESS
                mCurrentUser.addContentInOffline(pAlbumReceivedForOfflineSynchro);
                mCurrentUser.addContentToDownloadingQueue(pAlbumReceivedForOfflineSynchro);
                saveUserData();
                synchronizeDownloadingQueue();
            }
        }, REQUEST_TAG);
        return true;
    }

    /**
     * Used when downloading an entire tracklist with all its tracks
     *
     * @param tracklistId - id of the tracklist
     * @return false if no user is authenticated, otherwise true
     */
    public boolean addTracklistInOffline(final long tracklistId) {
        return addTracklistInOffline(tracklistId, true);
    }


    /**
     * Used when downloading an entire tracklist with all its tracks
     *
     * @param tracklistId - id of the tracklist
     * @param forMyself - passed on to the tracklist request
     * @return false if no user is authenticated, otherwise true
     */
    public boolean addTracklistInOffline(final long tracklistId, boolean forMyself) {
        if (SWSdk.DEBUG)
            SWLog.e("addTracklistInOffline : " + tracklistId);
        if (!isAuthenticated())
            return false;
		/* When the tracklist is received (CALLBACK)
		 * The tracklist is added to the user offline content and to the downloading queue
		 */
        SWRequestFactory.getTracklistForOfflineSynchronization(tracklistId, forMyself, new SWWebServiceResult<SWTrackList>() {
            @Override
            public void onResponse(SWTrackList pTracklistReceivedForOfflineSynchro, String pJson, SWError pError, Object requestTag) {
                //  ERROR
                if (pError != null) {
                    SWLog.e(pError.toString());
                    return;
                }
                //  No error, we can continue ^_^
                if (pTracklistReceivedForOfflineSynchro == null) {
                    return;
                }

                if (SWSdk.DEBUG)
                    SWLog.e("Adding tracklist in offline : " + pTracklistReceivedForOfflineSynchro);

                // Tracklists announce their place in the queue to React here; addAlbumInOffline
                // sends no such event.
                fireReactDownloadEvent("DOWNLOAD_CONTENT", "DOWNLOAD_CONTENT_INQUEUE", pTracklistReceivedForOfflineSynchro);

                //  DOWNLOADING PROCESS
                mCurrentUser.addContentInOffline(pTracklistReceivedForOfflineSynchro);
                mCurrentUser.addContentToDownloadingQueue(pTracklistReceivedForOfflineSynchro);
                saveUserData();
                synchronizeDownloadingQueue();
            }
        }, REQUEST_TAG);
        return true;
    }

    /**
     * This method retrieves the track metadata with {@link SWRequestFactory}.
     * <p>
     * The result is processed by the callback of
     * {@link com.selrarel.android.sdk.interfaces.SWWebServiceResult SWWebServiceResult}.
     * This is here that the track is added to the SW Consumer object {@link SWFavoriteTracks}.
     *
     * @param track_id - int
     * @return false if no user is authenticated, otherwise true
     */
    public boolean addFavoriteTracksInOffline(int track_id) {
        // Fetches one track's metadata and adds it to the stored favourites, or starts a new
        // favourites set with it when none exists. Only a one-track favourites object is queued,
        // so just this track is downloaded.
        if (!isAuthenticated())
            return false;

        SWRequestFactory.retrieveTrackMetadata(track_id, new SWWebServiceResult<SWTrack>() {
            @Override
            public void onResponse(SWTrack result, String jsonResult, SWError error, Object requestTag) {
                if (error != null || result == null) {
                    SWLog.e(String.valueOf(error));
                    return;
                }

                Log.d("AddFavTrack", result.toString());

                //  DOWNLOADING PROCESS
                ArrayList<SWTrack> trackList = new ArrayList<>();
                trackList.add(result);
                SWFavoriteTracks trackListContent = new SWFavoriteTracks(trackList);
                SWFavoriteTracks favTracks = mCurrentUser.getFavoriteTracksOffline();

                try {
                    favTracks.addTrack(result);
                    mCurrentUser.setFavoriteTracksOffline(favTracks);
                } catch (NullPointerException e) {
                    // When getFavoriteTracksOffline returns null, addTrack throws, and that is how
                    // a first favourite starts a fresh set.
                    mCurrentUser.setFavoriteTracksOffline(trackListContent);
                }

                mCurrentUser.addContentToDownloadingQueue(trackListContent);
                saveUserData();
                saveTrackData();
                saveReferencesData();
                synchronizeDownloadingQueue();
            }
        }, REQUEST_TAG);
        return true;
    }

    /**
     * Add a {@link com.selrarel.android.sdk.core.cache.models.SWCachedContent} in offline
     *
     * @param cachedContent
     * @return boolean
     */
    public boolean addCachedContentInOffline(SWCachedContent cachedContent) {
        // Counts this content's tracks already available through references. With fewer than its
        // total, the content is added to the user's offline content; otherwise it is only saved.
        // For example, 10 tracks with 7 available add the content and return true, while 10 of 10
        // return false.
        if (!isAuthenticated())
            return false;

        if (SWSdk.DEBUG)
            SWLog.v("addCachedContentInOffline FINAL content : " + cachedContent);

        // the content was already put in offline cache manually, we just need to download the files
        if (getCountAvailableTracksForContent(cachedContent) < cachedContent.getTracks().size()) {
            mCurrentUser.addContentInOffline(cachedContent);
            saveUserData();
            synchronizeDownloadingQueue();
            return true;
        }
        // the tracks are there already, we just tell the UI the content has been 'synchronised' successfully
        else {
            saveUserData();
            synchronizeDownloadingQueue();
            return false;
        }
    }

    /**
     * This method requests the favorite tracks with {@link SWRequestFactory}.
     * <p>
     * The result is processed by the callback of
     * {@link com.selrarel.android.sdk.interfaces.SWWebServiceResult SWWebServiceResult}.
     * This is here that the tracks are set in the SW Consumer object {@link SWFavoriteTracks}.
     *
     * @return Boolean
     */
    public boolean synchronizeFavoriteTracksInOffline() {
        // Replaces the stored favourites with the server list. Offline favourites the server no
        // longer has are dropped one by one through deleteTracksFromContent, then the new list is
        // stored and queued. A null list counts as empty, so every offline favourite is dropped.
        if (!isAuthenticated())
            return false;

        SWRequestFactory.getFavoritesTracksForOfflineSynchronization(new SWWebServiceResult<SWFavoriteTracks>() {

            @Override
            public void onResponse(SWFavoriteTracks favoriteTracks, String jsonResult, SWError error, Object requestTag) {
                if (error != null) {
                    SWLog.e(error.toString());
                    return;
                }
                if (favoriteTracks != null)
                    Log.d("SyncFavTracks", "Online : " + favoriteTracks.toString());


                //  Check if there are old favorites tracks offline for deleting document
                SWFavoriteTracks favTracksOffline = mCurrentUser.getFavoriteTracksOffline();

                if (favTracksOffline != null && favTracksOffline.getTracks() != null) {
                    for (SWTrack trackOffline : favTracksOffline.getTracks()) {
                        boolean trackNeedsToBeDeleted = true;

                        if (favoriteTracks != null && favoriteTracks.getTracks() != null) {
                            for (SWTrack trackOnline : favoriteTracks.getTracks()) {
                                if (trackOffline.getId().equals(trackOnline.getId())) {
                                    trackNeedsToBeDeleted = false;
                                    break;
                                }
                            }
                        }

                        //  Delete favorite tracks which don't exist anymore
                        if (trackNeedsToBeDeleted) {
                            Log.d("SyncFavTracks", "Found old fav track : " + trackOffline.toString());
                            ArrayList<SWTrack> trackList = new ArrayList<>();
                            trackList.add(trackOffline);
                            SWFavoriteTracks trackListContent = new SWFavoriteTracks(trackList);
                            deleteTracksFromContent(trackListContent);
                        }
                    }
                    saveUserData();
                    saveTrackData();
                    saveReferencesData();
                }

                // Save offline favorite track
                mCurrentUser.setFavoriteTracksOffline(favoriteTracks);
                mCurrentUser.addContentToDownloadingQueue(favoriteTracks);
                saveUserData();
                saveTrackData();
                saveReferencesData();
                synchronizeDownloadingQueue();
            }
        }, REQUEST_TAG);
        return true;
    }

    /**
     * This method requests the top tracks with {@link SWRequestFactory}.
     * <p>
     * The result is processed by the callback of
     * {@link com.selrarel.android.sdk.interfaces.SWWebServiceResult SWWebServiceResult}.
     * This is here that the top tracks are added to the downloading queue.
     *
     * @param project_id (the current SW Provider)
     * @return Boolean
     */
    public boolean synchronizeTopTracksInOffline(int project_id) {
        if (!isAuthenticated())
            return false;

        // Same flow as synchronizeFavoriteTracksInOffline, applied to the provider's top tracks
        // and compared by track id.
        SWRequestFactory.getTopTracksForOfflineSynchronization(project_id, new SWWebServiceResult<SWTopTracks>() {
            @Override
            public void onResponse(SWTopTracks topTracks, String jsonResult, SWError error, Object requestTag) {
                // A null result aborts here, unlike favorites sync.
                if (error != null || topTracks == null) {
                    SWLog.e(String.valueOf(error));
                    return;
                }
                Log.d("SyncTopTracks", "Top Tracks : " + topTracks.getTracks());

                //  Check if there are old top tracks offline for deleting document
                SWTopTracks topTracksOffline = mCurrentUser.getTopTracksOffline();

                if (topTracksOffline != null && topTracksOffline.getTracks() != null) {
                    for (SWTrack trackOffline : topTracksOffline.getTracks()) {
                        boolean trackNeedsToBeDeleted = true;

                        if (topTracks.getTracks() != null) {
                            for (SWTrack trackOnline : topTracks.getTracks()) {
                                if (trackOffline.getId().equals(trackOnline.getId())) {
                                    trackNeedsToBeDeleted = false;
                                    break;
                                }
                            }
                        }

                        //  Delete top tracks which don't exist anymore
                        if (trackNeedsToBeDeleted) {
                            Log.i("SyncTopTracks", "Found old top track : " + trackOffline.toString());
                            ArrayList<SWTrack> trackList = new ArrayList<>();
                            trackList.add(trackOffline);
                            SWTopTracks trackListContent = new SWTopTracks(trackList);
                            deleteTracksFromContent(trackListContent);
                        }
                    }
                    saveUserData();
                    saveTrackData();
                    saveReferencesData();
                }

                // Kept on the user, so the next synchronisation and purgeAll know them; then queued
                mCurrentUser.setTopTracksOffline(topTracks);
                mCurrentUser.addContentToDownloadingQueue(topTracks);
                saveUserData();
                saveTrackData();
                saveReferencesData();
                synchronizeDownloadingQueue();
            }
        }, REQUEST_TAG);
        return true;
    }

    /**
     * <b>Use this method when you want to remove an album currently available when offline in the current user library</b>
     * <p>
     * The album is removed from the downloading queue and from the user's offline albums, then user, track and
     * reference data are saved.
     *
     * @param albumId - Long
     * @return true if the album was found and removed, otherwise false
     */
    public boolean deleteAlbumFromOffline(final long albumId) {
        // Removal order matters. The queue entry and references go first, through
        // deleteFromDownloadingQueue, because deleteTracksFromContent finds the album's tracks in
        // the user's offline list; only then is the album taken off that list. A track of this
        // album still in flight is deleted once the worker is done with it, and REMOVE_FINISHED is
        // deferred to deleteOfflineTrack.
        if (!isAuthenticated())
            return false;

        SWAlbum albumToRemove;
        if (mCurrentUser.getAlbumsOffline() != null) {
            // Resynchronising first brings the queue head up to date before it is compared below.
            synchronizeDownloadingQueue();
            int index = 0;

            for (SWAlbum localAlbum : mCurrentUser.getAlbumsOffline()) {
                //  The album is found, we can start deleting it from bdd
                if (localAlbum.album_id.longValue() == albumId) {
                    albumToRemove = mCurrentUser.getAlbumsOffline().get(index);
                    fireRemoveEvent(albumToRemove, REMOVE_STATUS.REMOVE_STARTED);
                    fireReactDownloadEvent("REMOVE_CONTENT", "REMOVE_CONTENT_STARTED", albumToRemove);

                    if (!isDownloadingQueueEmpty()) {
                        Log.d("Fanny", "DownloadingQueue is not empty");
                        //  The current user is downloading this album, we have to stop current process downloading
                        if (mCurrentUser.getDownloadingQueue().peekFirst() instanceof SWAlbum
                                && albumToRemove.equals(mCurrentUser.getDownloadingQueue().peekFirst())) {
                            // Stops the running content when this album heads the queue.
                            stopDownload(false);
                        }
                    }
                    //  Remove album from offline downloading queue (bdd + queue)
                    deleteFromDownloadingQueue(albumToRemove, true);
                    //  Delete album object from current user
                    mCurrentUser.getAlbumsOffline().remove(index);
                    //  Check if user is downloading a track which is part of the album to be deleted
                    if (mCurrentDownloadTrack != null && albumToRemove.getTracks().contains(mCurrentDownloadTrack)) {
                        Log.d("Fanny", "mCurrentDownloadTrack belongs to track to delete");
                        // The track's file and the album's REMOVE_FINISHED are handled by
                        // deleteOfflineTrack once the worker has stopped the track.
                        mCurrentTrackHasToBeRemoved = true;
                        contentDownloadHasBeenCanceled = true;
                        //  Prepare album to delete with its tracks at the moment when downloading is completely stopped
                        mCurrentAlbumToBeRemoved = albumToRemove;
                    }

                    //  Save the user, track and reference data after removing the album
                    saveUserData();
                    saveTrackData();
                    saveReferencesData();

                    // Events are sent here only when nothing was deferred above.
                    if (!contentDownloadHasBeenCanceled) {
                        fireRemoveEvent(albumToRemove, REMOVE_STATUS.REMOVE_FINISHED);
                        fireReactDownloadEvent("REMOVE_CONTENT", "REMOVE_CONTENT_FINISHED", albumToRemove);
                    }
                    return true;
                }
                index++;
            }
        }
        return false;
    }

    /**
     * Delete a tracklist from the device
     *
     * @param tracklistId - id of the tracklist
     * @return true if the tracklist was found and removed, otherwise false
     */
    public boolean deleteTracklistFromOffline(final long tracklistId) {
        // Same order as deleteAlbumFromOffline: the queue entry and references go first, then the
        // tracklist leaves the user's list. Tracks of this tracklist still waiting in the worker's
        // deque are removed, and the tracklist's cover is deleted.
        if (!isAuthenticated())
            return false;

        SWTrackList tracklistToRemove;
        if (mCurrentUser.getTracklistsOffline() != null) {
            int index = 0;

            for (SWTrackList localTracklist : mCurrentUser.getTracklistsOffline()) {
                if (localTracklist.tracklist_id == tracklistId) {
                    //  the tracklist is found, we can start deleting it from bdd
                    tracklistToRemove = mCurrentUser.getTracklistsOffline().get(index);
                    //  Send a broadcast message to REMOVE_STARTED
                    fireRemoveEvent(tracklistToRemove, REMOVE_STATUS.REMOVE_STARTED);
                    fireReactDownloadEvent("REMOVE_CONTENT", "REMOVE_CONTENT_STARTED", tracklistToRemove);

                    //  The current user is downloading this tracklist, we have to stop current process downloading
                    if (!isDownloadingQueueEmpty()
                            && mCurrentUser.getDownloadingQueue().peekFirst() instanceof SWTrackList
                            && tracklistToRemove.equals(mCurrentUser.getDownloadingQueue().peekFirst())) {
                        stopDownload(false);
                    }
                    //  Remove tracklist from offline downloading queue (bdd + queue)
                    deleteFromDownloadingQueue(tracklistToRemove, true);

                    //  Remove all tracks which are in tracklist to delete from the global pending download queue (if there are)
                    if (!isDownloadingTracksQueueEmpty())
                        mTracksToDownloadQueue.removeAll(tracklistToRemove.getTracks());

                    //  Check if user is downloading a track which is part of the tracklist to be deleted (tracklist has tracks)
                    if (mCurrentDownloadTrack != null && tracklistToRemove.getTracks().contains(mCurrentDownloadTrack)) {
                        Log.d("Fanny", "mCurrentDownloadTrack belongs to track to delete");
                        mCurrentTrackHasToBeRemoved = true;
                        contentDownloadHasBeenCanceled = true;
                        //  Prepare tracklist to delete with its tracks at the moment when downloading is completely stopped
                        mCurrentTracklistToBeRemoved = tracklistToRemove;
                    }

                    //  Delete tracklist object from current user
                    Log.d("Fanny", "Delete tracklist: " + mCurrentUser.getTracklistsOffline().get(index));
                    // Guards the remove against a list emptied meanwhile.
                    if (mCurrentUser.getTracklistsOffline().size() > 0)
                        mCurrentUser.getTracklistsOffline().remove(index);
                    removeOfflineCover(tracklistId, SWTrackList.class);
                    saveCoversData();

                    if (!contentDownloadHasBeenCanceled) {
                        fireRemoveEvent(tracklistToRemove, REMOVE_STATUS.REMOVE_FINISHED);
                        fireReactDownloadEvent("REMOVE_CONTENT", "REMOVE_CONTENT_FINISHED", tracklistToRemove);
                    }

                    //  Save the user, track and reference data after removing the tracklist
                    saveUserData();
                    saveTrackData();
                    saveReferencesData();

                    return true;
                }
                index++;
            }
        }
        return false;
    }

	public SWFavoriteTracks getOfflineFavoriteTracks()
	{
		if (!isAuthenticated())
		{
			return null;
		}

		return mCurrentUser.getFavoriteTracksOffline();
	}

	/**
	 * null searches permanent and temporary cached contents together in a new list; true searches
	 * only temporary ones, false only permanent ones. A probe built from the service id and call
	 * type is compared with SWCachedContent.equals, and the first match is returned.
	 */
	public SWCachedContent getOfflineCachedContent(long pServiceId, SWCachedContentCallType pCallType, Boolean isTemporaryCache)
	{
		if (!isAuthenticated())
		{
			return null;
		}

		List<SWCachedContent> content = new CopyOnWriteArrayList<>();
		if (isTemporaryCache == null)
		{
			content.addAll(mCurrentUser.getPermanentCachedContentOffline());
			content.addAll(mCurrentUser.getCachedContentsOffline());
		}
		else if (isTemporaryCache)
		{
			content = mCurrentUser.getCachedContentsOffline();
		}
		else
		{
			content = mCurrentUser.getPermanentCachedContentOffline();
		}

		SWCachedContent cachedContentToLookFor = new SWCachedContent(pServiceId, pCallType);

		if (SWSdk.DEBUG)
		{
			SWLog.e("cachedContentToLookFor : " + pServiceId + " " + pCallType);
			SWLog.e("user's cachedContentsOffline : " + content);
		}

		if (content.size() > 0)
		{
			for (SWCachedContent cacheContent : content)
			{
				if (SWSdk.DEBUG)
				{
					SWLog.e("cacheContent : " + cacheContent.getServiceId() + " " + cacheContent.getCallType() + " : result : " +
						(cacheContent.equals(cachedContentToLookFor)));
				}

				if (cacheContent.equals(cachedContentToLookFor))
				{
					return cacheContent;
				}
			}
		}

		return null;
	}

	/**
	 * Removes one favourite track by id. When the favourites at the head of the queue start with
	 * this track, the running download stops first. A one-track favourites wrapper is passed to
	 * deleteFromDownloadingQueue, so the track's favourites reference goes too, along with its
	 * file when no other content holds it. Returns true once a match was found, even if a later
	 * step threw.
	 */
	public boolean deleteFavoriteTracksFromOffline(int pTrackId)
	{
		if (!isAuthenticated())
		{
			return false;
		}

		if (userHasFavoriteTracksOffline())
		{
			SWFavoriteTracks offlineFavorites = mCurrentUser.getFavoriteTracksOffline();
			if (offlineFavorites == null || offlineFavorites.getTracks() == null)
			{
				return false;
			}
			SWTrack trackToDeleteInfos = null;
			try
			{
				// There is no break, so with duplicate ids the last matching track is removed.
				for (SWTrack track : offlineFavorites.getTracks())
				{
					if (track.getId() == pTrackId)
					{
						trackToDeleteInfos = track;
					}
				}
			}
			catch (NullPointerException e)
			{
				// A null track or id ends the search early.
			}
			if (trackToDeleteInfos == null)
			{
				return false;
			}

			// Compares against the first track of the queued favourites, which is where a single
			// added favourite sits.
			if (!isDownloadingQueueEmpty()
				&& mCurrentUser.getDownloadingQueue().peekFirst() instanceof SWFavoriteTracks
				&& ((SWFavoriteTracks)mCurrentUser.getDownloadingQueue().peekFirst()).getTracks() != null
				&& !((SWFavoriteTracks)mCurrentUser.getDownloadingQueue().peekFirst()).getTracks().isEmpty() && trackToDeleteInfos
					.getId()
					.equals(((SWFavoriteTracks)mCurrentUser.getDownloadingQueue().peekFirst()).getTracks().get(0).getId()))
			{
				Log.d("DelFavTrack", "Stop downloading");
				stopDownload(false);
			}
			try
			{
				ArrayList<SWTrack> trackToDeleteAsArray = new ArrayList<>();
				trackToDeleteAsArray.add(trackToDeleteInfos);
				deleteFromDownloadingQueue(new SWFavoriteTracks(trackToDeleteAsArray), true);
				offlineFavorites.getTracks().remove(trackToDeleteInfos);
				mCurrentUser.setFavoriteTracksOffline(offlineFavorites);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			saveUserData();
			saveTrackData();
			saveReferencesData();
			return true;
		}

		return false;
	}

	/**
	 * Only temporary cached content is removed here; permanent content is handled by
	 * deletePermanentCachedContentFromOffline.
	 */
	public boolean deleteCachedContentFromOffline(SWCachedContent pContent)
	{
		if (SWSdk.DEBUG)
		{
			SWLog.v("deleteCachedContentFromOffline " + pContent);
		}

		if (!isAuthenticated())
		{
			return false;
		}

		if (mCurrentUser.getCachedContentsOffline() == null)
		{
			return false;
		}

		// i follows the loop, so the remove below takes the matched position.
		int i = 0;
		for (SWCachedContent cachedContent : mCurrentUser.getCachedContentsOffline())
		{
			if (cachedContent.equals(pContent) && cachedContent.isTemporaryCached)
			{
				SWCachedContent cachedContentToDelete = mCurrentUser.getCachedContentsOffline().get(i);
				if (!isDownloadingQueueEmpty()
					&& mCurrentUser.getDownloadingQueue().peekFirst() instanceof SWCachedContent
					&& cachedContentToDelete.equals(mCurrentUser.getDownloadingQueue().peekFirst()))
				{
					stopDownload(false);
				}
				deleteFromDownloadingQueue(cachedContentToDelete, true);
				if (mCurrentUser.getCachedContentsOffline().size() > 0)
				{
					mCurrentUser.getCachedContentsOffline().remove(i);
				}
				saveUserData();
				saveTrackData();
				saveReferencesData();

				return true;
			}
			i++;
		}
		return false;
	}

	/**
	 * Unlike the temporary case, deleteTracksFromContent keeps references and files for permanent
	 * content, so only the queue entry and the content record go.
	 */
	public boolean deletePermanentCachedContentFromOffline(SWCachedContent pContent)
	{
		if (SWSdk.DEBUG)
		{
			SWLog.v("deletePermanentCachedContentFromOffline " + pContent);
		}

		if (!isAuthenticated())
		{
			return false;
		}

		if (mCurrentUser.getPermanentCachedContentOffline() == null)
		{
			return false;
		}

		int i = 0;
		for (SWCachedContent cachedContent : mCurrentUser.getPermanentCachedContentOffline())
		{
			if (cachedContent.equals(pContent))
			{
				SWCachedContent cachedContentToDelete = mCurrentUser.getPermanentCachedContentOffline().get(i);
				if (!isDownloadingQueueEmpty()
					&& mCurrentUser.getDownloadingQueue().peekFirst() instanceof SWCachedContent
					&& cachedContentToDelete.equals(mCurrentUser.getDownloadingQueue().peekFirst()))
				{
					stopDownload(false);
				}
				deleteFromDownloadingQueue(cachedContentToDelete, true);
				if (mCurrentUser.getPermanentCachedContentOffline().size() > 0)
				{
					mCurrentUser.getPermanentCachedContentOffline().remove(i);
				}
				saveUserData();
				saveTrackData();
				saveReferencesData();

				return true;
			}
			i++;
		}
		return false;
	}

	/**
	 * Runs the purge on a new thread so file deletions do not block the caller. It cancels any
	 * running download, empties the queue, and removes the tracks and covers of offline albums,
	 * tracklists, favourites, top tracks and temporary cached contents; permanent cached content
	 * is left. Any exception sends PURGE_FAILED, and whatever was saved until then stays saved.
	 */
	public synchronized void purgeAll()
	{
		// Creating a Handler requires the calling thread to have a Looper, so purgeAll must be
		// called from such a thread; the Handler itself is not kept.
		new Handler();
		Thread purgeThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					firePurgeEvent(PURGE_STATUS.PURGE_STARTED);
					// An empty string is passed because fireReactDownloadEvent drops events with
					// null content.
					fireReactDownloadEvent("PURGE_ALL", "PURGE_STARTED", "");
					long time = System.currentTimeMillis();
					/*
					 * Cancel any downloading of content that is currently in progress.
					 */
					if (mDownloading)
					{
						cancelCurrentContentDownload();
					}

					/*
					 * Empty the downloading queue.
					 */
					mCurrentUser.getDownloadingQueue().clear();

					/*
					 * For all albums contained into the offline albums list, we remove all the associated tracks and covers.
					 */
					if (mCurrentUser.getAlbumsOffline() != null && mCurrentUser.getAlbumsOffline().size() > 0)
					{
						for (SWAlbum album : mCurrentUser.getAlbumsOffline())
						{
							deleteTracksFromContent(album);
							removeOfflineCover(album.album_id, SWAlbum.class);
							saveCoversData();
						}
						mCurrentUser.getAlbumsOffline().clear();
					}

					/*
					 * For all tracklists contained into the offline tracklists list, we remove all the associated tracks and covers.
					 */
					if (mCurrentUser.getTracklistsOffline() != null && mCurrentUser.getTracklistsOffline().size() > 0)
					{
						for (SWTrackList tracklist : mCurrentUser.getTracklistsOffline())
						{
							deleteTracksFromContent(tracklist);
							removeOfflineCover(tracklist.tracklist_id, SWTrackList.class);
							saveCoversData();
						}
						mCurrentUser.getTracklistsOffline().clear();
					}

					/*
					 * Remove all the offline favorites tracks.
					 */
					if (userHasFavoriteTracksOffline())
					{
						SWFavoriteTracks tracksToDelete = mCurrentUser.getFavoriteTracksOffline();
						// Cleared before the deletion, because the favourites branch of
						// deleteTracksFromContent uses the passed object, not the stored one.
						mCurrentUser.setFavoriteTracksOffline(null);
						deleteTracksFromContent(tracksToDelete);
					}

					/*
					 * Remove all the offline top tracks.
					 */
					if (mCurrentUser.getTopTracksOffline() != null)
					{
						SWTopTracks topTracksToDelete = mCurrentUser.getTopTracksOffline();
						mCurrentUser.setTopTracksOffline(null);
						deleteTracksFromContent(topTracksToDelete);
					}

					/*
					 * Remove all the offline cached contents of the user (temporary content).
					 */
					if (userHasCachedContentsOffline())
					{
						for (SWCachedContent cachedContent : mCurrentUser.getCachedContentsOffline())
						{
							deleteTracksFromContent(cachedContent);
						}
						mCurrentUser.getCachedContentsOffline().clear();
					}

					saveUserData();

					SWLog.d("TIME PURGE ALL EXECUTION : " + (System.currentTimeMillis() - time) + " ms");

					firePurgeEvent(PURGE_STATUS.PURGE_FINISHED);
					fireReactDownloadEvent("PURGE_ALL", "PURGE_FINISHED", "");
				}
				catch (Exception e)
				{
					firePurgeEvent(PURGE_STATUS.PURGE_FAILED);
					fireReactDownloadEvent("PURGE_ALL", "PURGE_FAILED", "");
				}
			}
		});
		purgeThread.setPriority(Thread.MAX_PRIORITY);
		purgeThread.setName("purgeAllThread");

		purgeThread.start();
	}

	/**
	 * Checks by equals against the user's stored content. Permanent cached contents and top tracks
	 * are not looked at, and an anonymous user always gets false.
	 */
	public boolean isOfflineWithContent(final Object pContent)
	{

		if (isAuthenticated())
		{

			if (pContent instanceof SWAlbum)
			{

				if (mCurrentUser.getAlbumsOffline() != null)
				{

					for (SWAlbum album : mCurrentUser.getAlbumsOffline())
					{

						if (album.equals(pContent))
						{
							return true;
						}
					}
				}
			}
			else if (pContent instanceof SWTrackList)
			{

				if (mCurrentUser.getTracklistsOffline() != null)
				{

					for (SWTrackList tracklist : mCurrentUser.getTracklistsOffline())
					{

						if (tracklist.equals(pContent))
						{
							return true;
						}
					}
				}
			}
			else if (pContent instanceof SWFavoriteTracks)
			{

				if (userHasFavoriteTracksOffline() && mCurrentUser.getFavoriteTracksOffline().equals(pContent))
				{

					return true;
				}
			}
			else if (pContent instanceof SWCachedContent)
			{

				if (userHasCachedContentsOffline())
				{

					for (SWCachedContent cacheContent : mCurrentUser.getCachedContentsOffline())
					{

						if (cacheContent.equals(pContent))
						{
							return true;
						}
					}
				}
			}
		}

		return false;
	}

	public boolean isOfflineAlbum(long pAlbumID)
	{

		if (isAuthenticated() && mCurrentUser.getAlbumsOffline() != null)
		{

			for (SWAlbum album : mCurrentUser.getAlbumsOffline())
			{

				if (album.album_id == pAlbumID)
				{
					return true;
				}
			}
		}

		return false;
	}

	public boolean isOfflineTracklist(long pTracklistID)
	{

		if (isAuthenticated() && mCurrentUser.getTracklistsOffline() != null)
		{

			for (SWTrackList tracklist : mCurrentUser.getTracklistsOffline())
			{

				if (tracklist.tracklist_id == pTracklistID)
				{
					return true;
				}
			}
		}

		return false;
	}

	public boolean isOfflineFavoriteTracks()
	{

		return isAuthenticated() && userHasFavoriteTracksOffline();
	}

	/**
	 * Checks only the track map, whatever the user and whether or not the file still exists.
	 */
	public boolean isTrackOffline(long pTrackID)
	{

		if (mOfflineTracksList == null)
		{

			return false;
		}

		SWTrack track = mOfflineTracksList.get(pTrackID);

		return track != null;
	}

	/**
	 * A user id of "0" always gives false. A track counts as offline for the user when any
	 * reference holds its id together with that user id; content_id plays no part in the match.
	 * The scan returns false at the first null reference.
	 */
	public boolean isTrackOfflineWithUser(long pTrackId, String pUserId, long content_id)
	{
		if (pUserId.equals("0"))
		{
			return false;
		}

		if (mOfflineTracksList == null)
		{
			if (SWSdk.DEBUG)
			{
				SWLog.d("Tracklist null");
			}
			return false;
		}

		if (mOfflineTrackReferencesList == null || mOfflineTrackReferencesList.size() == 0)
		{
			SWLog.d("Tracklist ref null");
			return false;
		}

		for (int i = 0; i < mOfflineTrackReferencesList.size(); i++)
		{
			SWOfflineTrackReference ref = mOfflineTrackReferencesList.get(i);

			if (SWSdk.DEBUG)
			{
				SWLog.d("track id: " + pTrackId);
				SWLog.d("content id: " + content_id);
				SWLog.d("track id ref: " + ref.trackId);
				SWLog.d("Ref" + ref.toString());
			}

			if (ref == null)
			{
				return false;
			}

			if (ref.trackId == pTrackId && ref.userId.equals(pUserId))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns the subset of the given track ids that are offline for the current user, or null for
	 * an empty input. Anonymous callers pass "0", which yields an empty array.
	 */
	public WritableArray isTracksOffline(ReadableArray tracksArray)
	{
		if (tracksArray == null || tracksArray.size() == 0)
		{
			return null;
		}

		WritableArray offlineTracks = new WritableNativeArray();

		int size = tracksArray.size();

		for (int i = 0; i < size; i++)
		{
			if (isTrackOfflineWithUser(tracksArray.getInt(i), isAuthenticated() ? mCurrentUser.user_id : "0", 0))
			{
				offlineTracks.pushInt(tracksArray.getInt(i));
			}
		}

		return offlineTracks;
	}

	/**
	 * Returns the stored entry only when the user holds a reference to the track.
	 */
	public SWTrack getTrackOfflineWithTrackIdAndUserId(long pTrackId, String pUserId, long content_id)
	{
		Map<Long, SWTrack> offlineTracks = getListOfflineTracks();

		if (offlineTracks == null || offlineTracks.isEmpty())
		{
			return null;
		}

		if (isTrackOfflineWithUser(pTrackId, pUserId, content_id))
		{
			return offlineTracks.get(pTrackId);
		}

		return null;
	}

	public void setOfflineFormat(String pFormat)
	{
		if (mCurrentUser == null)
		{
			return;
		}
		// For example, "HIGH" is accepted and stored as "HIGH", while "ultra" is stored as "low".
		if (!pFormat.equalsIgnoreCase(OFFLINE_FORMAT_LOW) && !pFormat.equalsIgnoreCase(OFFLINE_FORMAT_MEDIUM) && !pFormat.equalsIgnoreCase(OFFLINE_FORMAT_HIGH))
		{
			mCurrentUser.setOfflineFormat(OFFLINE_FORMAT_LOW);
		}
		else
		{
			mCurrentUser.setOfflineFormat(pFormat);
		}
		saveUserData();
	}

	public String getOfflineFormat()
	{
		if (mCurrentUser != null && mCurrentUser.getOfflineFormat() != null)
		{
			return mCurrentUser.getOfflineFormat();
		}
		else
		{
			return OFFLINE_FORMAT_LOW;
		}
	}

	public void setSynchronizationWithWIFI(boolean asWifi)
	{
		if (mCurrentUser == null)
		{
			return;
		}
		mCurrentUser.setSynchronizationWithWIFI(asWifi);
		saveUserData();
	}

	public boolean getSynchronizationWithWIFI()
	{
		if (mCurrentUser != null)
		{
			return mCurrentUser.getSynchronizationWithWIFI();
		}
		else
		{
			// Without a user, Wi-Fi-only is reported as on.
			return true;
		}
	}

	/**
	 * Ignored unless a user is authenticated; otherwise the value is saved at once.
	 */
	public void setForceOffline(boolean pValue)
	{
		if (!isAuthenticated())
		{
			return;
		}
		mCurrentUser.setForceOffline(pValue);
		saveUserData();
	}

	public boolean getForceOffline()
	{
		if (isAuthenticated())
		{
			return mCurrentUser.getForceOffline();
		}
		else
		{
			return false;
		}
	}

	public SWAlbum getOfflineAlbum(long pAlbumID)
	{

		if (!isAuthenticated())
		{
			return null;
		}

		if (mCurrentUser.getAlbumsOffline() != null && mCurrentUser.getAlbumsOffline().size() > 0)
		{

			for (SWAlbum album : mCurrentUser.getAlbumsOffline())
			{

				if (album.album_id == pAlbumID)
				{
					return album;
				}
			}
		}

		return null;
	}

	public List<SWAlbum> getAlbumsOffline()
	{

		if (!isAuthenticated())
		{
			return null;
		}

		return mCurrentUser.getAlbumsOffline();
	}

	public SWTrackList getOfflineTracklist(long pTracklistID)
	{

		if (!isAuthenticated())
		{
			return null;
		}

		if (mCurrentUser.getTracklistsOffline() != null && mCurrentUser.getTracklistsOffline().size() > 0)
		{

			for (SWTrackList tracklist : mCurrentUser.getTracklistsOffline())
			{

				if (tracklist.tracklist_id == pTracklistID)
				{
					return tracklist;
				}
			}
		}

		return null;
	}

	public List<SWTrackList> getTracklistsOffline()
	{

		if (!isAuthenticated())
		{
			return null;
		}

		return mCurrentUser.getTracklistsOffline();
	}

	public String getCoverOfflinePath(final Long pContentId, Class pContentClass)
	{

		SWOfflineCoverReference coverReference = getOfflineCoverReference(pContentId, pContentClass);
		Log.d("Rowan", "Trying to retrieve coverOffline " + coverReference);
		if (coverReference != null && !SWUtils.isStringEmpty(coverReference.coverFilePath))
		{

			return coverReference.coverFilePath;
		}

		return null;
	}

	/**
	 * Adds the size of each referenced file belonging to the current user. The sum runs over
	 * references, so a file held by two contents is added once for each; a missing file adds 0.
	 */
	public long getTotalCacheDiskSpace()
	{
		long totalCacheDiskSpace = 0;
		if (mCurrentUser == null || mCurrentUser.user_id.equals("0"))
		{
			return totalCacheDiskSpace;
		}

		if (mOfflineTrackReferencesList != null && mOfflineTrackReferencesList.size() > 0)
		{
			for (SWOfflineTrackReference ref : mOfflineTrackReferencesList)
			{
				if (mCurrentUser.user_id.equals(ref.userId))
				{
					SWTrack track = getTrackOfflineWithTrackIdAndUserId(ref.trackId, ref.userId, ref.contentId);
					if (track != null)
					{
						File file = new File(track.localFilePath);
						totalCacheDiskSpace += Integer.parseInt(String.valueOf(file.length()));
					}
				}
			}
		}
		return totalCacheDiskSpace;
	}

	public long getTotalCacheDiskSpaceWithMB()
	{
		// Integer division: 1.5 MiB reports as 1.
		return getTotalCacheDiskSpace() / (1024 * 1024);
	}

	/**
	 * Also false when the stored path is empty, since getCoverOfflinePath then returns null.
	 */
	public boolean isCoverOffline(Long pContentId, Class pContentClass)
	{

		if (mOfflineCoversList == null)
		{

			return false;
		}

		return getCoverOfflinePath(pContentId, pContentClass) != null;
	}

	public String encryptString(final String pDatas) throws Exception
	{

		return AESCrypter.getDefault().encrypt(pDatas);
	}

	public String decryptString(final String pDatas) throws Exception
	{

		return AESCrypter.getDefault().decrypt(pDatas);
	}

    // ================================================================================================
    // OFFLINE DATA
    // ================================================================================================

    public
    void logOfflineData()
    {
        // Writes the user, offline contents, tracks, references, queue and covers to the log; does
        // nothing unless debug is on, or when no user is set.
        if (! SWSdk.DEBUG) return;

        if (mCurrentUser == null) return;

        SWLog.d("\nUSER CONNECTED : \n================================================================================================================\n-> " + mCurrentUser.toString());

        if (mCurrentUser.getAlbumsOffline() != null && mCurrentUser.getAlbumsOffline().size() > 0)
        {
            SWLog.d("\n \nALBUMS OFFLINE (" + mCurrentUser.getAlbumsOffline().size() + ") : \n================================================================================================================");
            for (SWAlbum lAlbum : mCurrentUser.getAlbumsOffline())
            {
                SWLog.v("-> " + lAlbum.toString());
            }
        }
        else
        {
            SWLog.d("\n \n ALBUMS OFFLINE (0) : \n================================================================================================================\n-> EMPTY");
        }


        if (mCurrentUser.getTracklistsOffline() != null && mCurrentUser.getTracklistsOffline().size() > 0)
        {
            SWLog.d("\n \nTRACKLISTS OFFLINE (" + mCurrentUser.getTracklistsOffline().size() + ") : \n================================================================================================================");
            for (SWTrackList lTrackList : mCurrentUser.getTracklistsOffline())
            {
                SWLog.v("-> " + lTrackList.toString());
                if (lTrackList.getTracks() != null)
                {
                    for (SWTrack lTrack : lTrackList.getTracks())
                    {
                        SWLog.v("\t-> " + lTrack.toString());
                    }
                }
            }
        }
        else
        {
            SWLog.d("\n \nTRACKLISTS OFFLINE (0) : \n================================================================================================================\n-> EMPTY");
        }

        if (userHasFavoriteTracksOffline())
        {
            SWLog.d("\n \nFAVORITE TRACKS OFFLINE : \n================================================================================================================");
            if (mCurrentUser.getFavoriteTracksOffline().getTracks() != null)
            {
                for (SWTrack lTrack : mCurrentUser.getFavoriteTracksOffline().getTracks())
                {
                    SWLog.v("\t-> " + lTrack.toString());
                }
            }
        }
        else
        {
            SWLog.d("\n \nFAVORITE TRACKS OFFLINE (0) : \n================================================================================================================\n-> EMPTY");
        }

        if (getListOfflineTracks() != null && getListOfflineTracks().size() > 0)
        {
            SWLog.d("\n \nTRACKS OFFLINE (" + getListOfflineTracks().size() + ") : \n================================================================================================================");
            for (Map.Entry<Long, SWTrack> lEntry : getListOfflineTracks().entrySet())
            {
                SWLog.v("-> " +lEntry.getValue());
            }
        }
        else
        {
            SWLog.d("\n \nTRACKS OFFLINE (0) : \n================================================================================================================\n-> EMPTY");
        }


        if (mOfflineTrackReferencesList != null && mOfflineTrackReferencesList.size() > 0)
        {
            SWLog.d("\n \nREF TRACKS (" + mOfflineTrackReferencesList.size() +") : \n================================================================================================================");
            for (SWOfflineTrackReference lOfflineTrackReference : mOfflineTrackReferencesList)
            {
                SWLog.v("-> " +lOfflineTrackReference.toString());
            }
        }
        else
        {
            SWLog.d("\n \nREF TRACKS (0) : \n================================================================================================================\n-> EMPTY");
        }


        if (mCurrentUser.getDownloadingQueue() != null && mCurrentUser.getDownloadingQueue().size() > 0)
        {
            SWLog.d("\n \nQUEUE CONTENT (" + mCurrentUser.getDownloadingQueue().size() +") : \n================================================================================================================");
            for (Object lContent : mCurrentUser.getDownloadingQueue())
            {
                SWLog.v("-> " +lContent.toString());
            }
        }
        else
        {
            SWLog.d("\n \nQUEUE CONTENT (0) : \n================================================================================================================\n-> EMPTY");
        }


        if (! isDownloadingQueueEmpty())
        {
            SWLog.d("\n \nTRACK FROM EACH CONTENT IN QUEUE : \n================================================================================================================\n");
            for (Object lObj : mCurrentUser.getDownloadingQueue())
            {
                if (lObj instanceof SWAlbum)
                {
                    for (SWTrack lTrack : ((SWAlbum)lObj).getTracks())
                    {
                        SWLog.v("-> Album n " + 0 + " :: Track title -> " +lTrack.title);
                    }
                    SWLog.v("----------------------------------------------------------------------------------------------------------------");
                }
                else if (lObj instanceof SWTrackList)
                {
                    for (SWTrack lTrack : ((SWTrackList)lObj).getTracks())
                    {
                        SWLog.v("-> Tracklist n " + 0 + " :: Track title -> " +lTrack.title);
                    }
                    SWLog.v("----------------------------------------------------------------------------------------------------------------");
                }
                else if (lObj instanceof SWFavoriteTracks)
                {
                    for (SWTrack lTrack : ((SWFavoriteTracks)lObj).getTracks())
                    {
                        SWLog.v("-> Favorite tracks n " + 0 + " :: Track title -> " +lTrack.title);
                    }
                    SWLog.v("----------------------------------------------------------------------------------------------------------------");
                }
                else if (lObj instanceof SWCachedContent)
                {
                    for (SWTrack lTrack : ((SWCachedContent)lObj).getTracks())
                    {
                        SWLog.v("-> CachedContent n " + 0 + " :: Track title -> " +lTrack.title);
                    }
                    SWLog.v("----------------------------------------------------------------------------------------------------------------");
                }
            }

        }

        if (mOfflineCoversList != null && mOfflineCoversList.size() > 0)
        {
            SWLog.d("\n \nCOVERS OFFLINE (" + mOfflineCoversList.size() + ") : \n================================================================================================================");
            for (Map.Entry<Long, SWOfflineCoverReference> lEntry : mOfflineCoversList.entrySet())
            {
                SWLog.v("-> " +lEntry.getValue());
            }
        }
        else
        {
            SWLog.d("\n \nCOVERS OFFLINE (0) : \n================================================================================================================\n-> EMPTY\n \n");
        }
    }

    /**
     * There is no authentication check here, so the current user must exist.
     */
    public
    void freezeTrackListById(final long pTracklistId)
    {

        mCurrentUser.freezeTracklistById(pTracklistId);
        saveUserData();
    }
    public
    void unFreezeTrackListById(final long pTracklistId)
    {
        mCurrentUser.unFreezeTrackListById(pTracklistId);
        saveUserData();
    }


    /**
     * Counts references whose content id equals the service id, whose track is one of the
     * content's tracks, and whose track is in the track map. For example, tracks 1, 2 and 3 with
     * references for 1 and 2 under this service id, and only 1 in the map, give 1.
     */
    public
    int getCountAvailableTracksForContent(final SWCachedContent pCachedContent)
    {
        int lNbTracks = 0;

        // Check before on ref list
        if (mOfflineTrackReferencesList != null && mOfflineTrackReferencesList.size() > 0)
        {
            List<Long> lTrackIds = new CopyOnWriteArrayList<>();
            // Get each id
            for (SWTrack lTrack : pCachedContent.getTracks())
            {
                lTrackIds.add(lTrack.track_id);
            }

            // Check every
            if (! lTrackIds.isEmpty())
            {
                for (SWOfflineTrackReference lTrackRef : mOfflineTrackReferencesList)
                {
                    if (lTrackRef.contentId == pCachedContent.getServiceId() && lTrackIds.contains(lTrackRef.trackId))
                    {
                        // Is track available
                        if (mOfflineTracksList != null && mOfflineTracksList.size() > 0 && mOfflineTracksList.containsKey(lTrackRef.trackId))
                        {
                            lNbTracks++;
                        }
                    }
                }


                if (SWSdk.DEBUG) SWLog.i("Number of offline tracks:  " + lNbTracks);
            }
        }

        return lNbTracks;
    }

    /**
     * Registers a listener for React download events.
     *
     * @param pListener ReactDownloadEvent
     */
    public synchronized void registerReactDownloadEvent(final ReactDownloadEvent pListener)
    {
        // Works like registerDownloadEvent for React listeners: dead references are removed first,
        // and an object already registered is not added twice.
        Log.d("Marla","Registering registerReactDownloadEvent");
        if (pListener != null)
        {
            // Clean dead references first
            //
            cleanReactDownloadEvent();

            // Check if exists or not
            //
            boolean lIsExisting = false;
            for (WeakReference<ReactDownloadEvent> lReference : mDownloadReactEventCallbacks)
            {
                if (lReference.get() == pListener)
                {
                    lIsExisting = true;
                    break;
                }
            }

            if (! lIsExisting)
            {
                Log.d("Marla","Registering ReactDownloadEvent");
                WeakReference<ReactDownloadEvent> lRef = new WeakReference<>(pListener);
                mDownloadReactEventCallbacks.add(lRef);
            }
        }
    }

    public synchronized void unregisterReactDownloadEvent(final ReactDownloadEvent pListener) {

        if (pListener == null) return;

        try
        {
            CopyOnWriteArrayList<WeakReference<ReactDownloadEvent>> lDeadListeners = new CopyOnWriteArrayList<>();

            for (WeakReference<ReactDownloadEvent> lWeakReference : mDownloadReactEventCallbacks) {

                if (lWeakReference.get() == pListener) lDeadListeners.add(lWeakReference);
            }

            mDownloadReactEventCallbacks.removeAll(lDeadListeners);
        }
        catch (Exception lE)
        {
            if (SWSdk.DEBUG) SWLog.e("Catch error in unregisterPlayerEvent: " + lE.toString());
        }
    }

    private synchronized void cleanReactDownloadEvent()
    {
        try
        {
            // Remove dead references
            //
            CopyOnWriteArrayList<WeakReference<ReactDownloadEvent>> lRemoveReferenceList = new CopyOnWriteArrayList<>();
            for (WeakReference<ReactDownloadEvent> lWeakRef : mDownloadReactEventCallbacks)
            {
                if (lWeakRef == null || lWeakRef.get() == null)
                {
                    lRemoveReferenceList.add(lWeakRef);
                }
            }
            mDownloadReactEventCallbacks.removeAll(lRemoveReferenceList);
        }
        catch (Exception lE)
        {
            SWLog.e("Catch error in unregisterDownloadEvent: " + lE.toString());
        }
    }
    /**
     * Sends the event to every live React listener. SWMedia content is swapped for its light event
     * object, other content is passed unchanged, and null content sends nothing.
     */
    private void fireReactDownloadEvent(String eventType, String value, Object content)
    {
        Log.d("Marla","Fire ReactDownloadEvent: " + eventType + "state :"+ value+ " content:" + content);
        cleanReactDownloadEvent();

        if (mDownloadReactEventCallbacks == null || mDownloadReactEventCallbacks.size() == 0)
        {
            return;
        }

        if (content == null) return;

        // dispatch to all react download event callbacks
        //
        for (WeakReference<ReactDownloadEvent> lRef : mDownloadReactEventCallbacks)
        {
            if (lRef.get() == null)
            {
                if (SWSdk.DEBUG) SWLog.w("The reference for listener download state is null");
                continue;
            }

            Object lLightMedia = content;

            if (content instanceof SWMedia)
            {
                lLightMedia = ((SWMedia) content).getLightObjectForEvent();
            }

            lRef.get().onDownloadEvent(eventType, value, lLightMedia);

        }

    }


    /**
     * Appends the stat as a JSON string to the current user's list and then saves all stats; a
     * current user is required.
     */
    void addOfflineStats(JSONObject pStatDataToAdd)
    {
        // Create if null
        if (mOfflineStatsList == null)
        {
            mOfflineStatsList = new ConcurrentHashMap<String, List<String>>();
        }

        // Initialize user
        if (!mOfflineStatsList.containsKey(SWOfflineManager.getDefault().getCurrentUser().user_id))
        {
            mOfflineStatsList.put(SWOfflineManager.getDefault().getCurrentUser().user_id, new CopyOnWriteArrayList<String>());
        }

        // Then add data
        try
        {
            mOfflineStatsList.get(SWOfflineManager.getDefault().getCurrentUser().user_id).add(pStatDataToAdd.toString());
        }
        catch (Exception e)
        {
            SWLog.e("addOfflineStats error : " + e.toString());

        }

        // Then save data
        saveOfflineStatsData();
    }
    /**
     * Writes a copy of the map, so later additions do not disturb serialisation.
     */
    private synchronized void saveOfflineStatsData()
    {
        // Control
        if (mOfflineStatsList == null)
        {
            return;
        }
        try
        {
            FileOutputStream lFileOutputStream = this.mContext.openFileOutput(FILE_OFFLINE_STATS, Context.MODE_PRIVATE);
            ObjectOutputStream lObjectOutputStream = new ObjectOutputStream(lFileOutputStream);

            // Write a snapshot copy of the map
            ConcurrentHashMap<String, List<String>> lTempList = new ConcurrentHashMap<String, List<String>>(mOfflineStatsList);
            lObjectOutputStream.writeObject(lTempList);
            lObjectOutputStream.close();

            SWLog.d("addOfflineStats done : " + lTempList.toString() + " " + FILE_OFFLINE_STATS);
        }
        catch (ConcurrentModificationException pE)
        {
            SWLog.e(pE.toString());
        }
        catch (Exception e)
        {
            SWLog.e("saveOfflineStatsData : " + e.toString());
        }
    }

    /**
     * Sends the current user's stored stats in batches when online and authenticated. On a
     * confirmed send, removeOfflineStats drops that batch and calls this method again, so batches
     * go out one after another until none remain or a request fails.
     */
    public void getAndSendOfflineStats()
    {
        // Control
        if (this.getNetworkState() == SWDownload.NETWORK_NO_CONNECTION) return;
        if (! this.isAuthenticated()) return;
        if (mOfflineStatsList == null || mOfflineStatsList.size() == 0 || ! mOfflineStatsList.containsKey(mCurrentUser.user_id)) return;


        // Work on a copy of the map
        ConcurrentHashMap<String, List<String>> lTempOfflineStats = new ConcurrentHashMap<String, List<String>>(mOfflineStatsList);

        final int lNbOfStats = lTempOfflineStats.get(mCurrentUser.user_id).size();
        if (lNbOfStats == 0) return;


        List<String> userStatsOffline;

        // Send at most 100 stats per request
        if (lNbOfStats >= MAX_NUMBER_OF_OFFLINE_STATS_ITEMS_TO_SEND)
        {
            // Caps one request at 100 stats; the batch is a copy, so stats added while it is sent
            // do not disturb its removal.
            userStatsOffline = new CopyOnWriteArrayList<String>(lTempOfflineStats.get(mCurrentUser.user_id).subList(0, MAX_NUMBER_OF_OFFLINE_STATS_ITEMS_TO_SEND));
        }
        else
        {
            // Copying the sub-list detaches the batch from the stored list, which
            // removeOfflineStats later changes.
            userStatsOffline = new CopyOnWriteArrayList<String>(lTempOfflineStats.get(mCurrentUser.user_id).subList(0, lNbOfStats));
        }

        // Control
        if (userStatsOffline.size() == 0) return;

        // Entries that are not valid JSON are left out of the request but stay in the batch, so a
        // successful send removes them too.
        JSONArray lJsonArray = new JSONArray();
        for (String lStatOff : userStatsOffline)
        {
            // Debugging
            if (SWSdk.DEBUG) SWLog.d("Stat parsed: " + lStatOff);

            try
            {
                lJsonArray.put(new JSONObject(lStatOff));
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        // Control
        if (lJsonArray.length() == 0) return;
        {

            if (SWSdk.DEBUG)
            {
                SWLog.d("=============================================================================================");
                SWLog.d("Nb stats to send: " + lJsonArray.length());
            }

            SWRequestFactory.stats(lJsonArray, new SWWebServiceResult<Boolean>()
            {
                @Override
                public void onResponse(Boolean pResponse, String pResultAsString, SWError pError, Object tag)
                {
                    if (pError != null)
                    {
                        SWLog.e("=============================================================================================");
                        SWLog.e("!!!!!!!!!!!!!!!!!!!!! stats error");
                        SWLog.e("=============================================================================================");
                    }
                    else
                    {
                        // Only a true response removes the batch; an error or a false response
                        // keeps the stats for the next call.
                        if (pResponse == true)
                        {
                            removeOfflineStats(userStatsOffline);
                        }
                    }
                }
            }, REQUEST_TAG);
        }
    }
    /**
     * removeAll drops every stored string equal to a sent one. The user's entry is removed once
     * empty, and the file is rewritten before the next batch starts.
     */
    private void removeOfflineStats(final List<String> pList)
    {
        // Check connection => Already tested before

        // Check user connection
        if (!this.isAuthenticated()) return;

        // Control
        if (mOfflineStatsList == null || mOfflineStatsList.size() == 0 || ! mOfflineStatsList.containsKey(mCurrentUser.user_id) || pList == null || pList.size() == 0) return;


        // Remove current user pending offlines' stats
        mOfflineStatsList.get(mCurrentUser.user_id).removeAll(pList);

        // Check left remaining
        if (mOfflineStatsList.get(mCurrentUser.user_id).size() <= 0)
        {
            mOfflineStatsList.remove(mCurrentUser.user_id);
        }


        // Save data
        saveOfflineStatsData();

        // End success => Process next stats packets
        this.getAndSendOfflineStats();
    }

    /**
     * Shared integer and string constants for storage targets, network states, the external
     * download folder and reference content types.
     */
    public interface SWDownload {
        /**
         * Storage targets for downloaded files.
         */
        int STORAGE_INTERNAL = 1;
        /**
         * Also the initial value of mStoragePathToDownloadTrack.
         */
        int STORAGE_EXTERNAL = 0;
        int STORAGE_NOT_ENOUGH_SPACE = -1;

        /**
         * CURRENT_CONNECTION holds one of these values.
         */
        int NETWORK_NO_CONNECTION = 0;
        int NETWORK_WIFI_CONNECTION = 1;
        int NETWORK_MOBILE_CONNECTION = 2;

        /**
         * Define download folder name for all content references.
         */
        String DOWNLOAD_FOLDER_NAME = "fr_selrarel_download_sdk";

        /**
         * Define all content references a track can be downloaded for.
         */
        String DOWNLOAD_REF_ALBUM = "ALBUM";
        /**
         * Stored as contentType in each SWOfflineTrackReference; the removal code matches on these
         * strings.
         */
        String DOWNLOAD_REF_TRACKLIST = "TRACKLIST";
        String DOWNLOAD_REF_CACHED_CONTENT = "CACHED_CONTENT";
        String DOWNLOAD_REF_TOP_TRACKS = "TOP_TRACKS";
        String DOWNLOAD_REF_FAVORITE_TRACKS = "FAVORITE_TRACKS";
    }

    // Download the decrypted track and then utilize encryption just after downloading the track.
    private class SWTrackDownloadTask extends AsyncTask<String, Object, DOWNLOAD_STATUS> {

        /**
         * Runs off the main thread. It checks the stop and synchronisation rules, opens the
         * connection, picks the temp location and checks free space for the announced length. It
         * then copies the body into the plaintext temp file while publishing progress. Finally it
         * ensures the album cover and opens the stream for the permanent encrypted file, which
         * onPostExecute's encryption step uses. Failures map to IO, network-lost or storage
         * statuses.
         */
        @Override
        protected DOWNLOAD_STATUS doInBackground(String... params) {
            // A cancelled task returns null. AsyncTask then calls onCancelled instead of
            // onPostExecute, so the null never reaches the switch there.
            if (isCancelled()) {
                return null;
            }

            InputStream inputStream = null;
            OutputStream decryptedOutputStream = null;
            String encryptedTrackFileName, pTrackUrl = params[0];
            File currentDirForPermanent, currentDirForTemporary;

            if (mHasBeenDestroyed) {
                SWLog.e("DL HAS BEEN CANCELED BEFORE DOWNLOADING FILE BYTES !!!!");
                return DOWNLOAD_STATUS.DOWNLOAD_IO_ERROR;
            }

            if (!canSynchronize()) {
                return DOWNLOAD_STATUS.DOWNLOAD_BAD_SYNCHRONIZATION;
            }

            try {
                // The permanent file gets a random name, unrelated to the track id.
                encryptedTrackFileName = UUID.randomUUID().toString();
                URL url = new URL(pTrackUrl);
                // setFollowRedirects is static and applies to every HttpURLConnection in the
                // process.
                HttpURLConnection.setFollowRedirects(true);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                // 300000 ms is five minutes, applied both to connecting and to each read.
                conn.setConnectTimeout(300000);
                conn.setReadTimeout(300000);
                // getResponseCode sends the request and waits for the headers before the length is
                // read.
                Log.d("Marlow", "conn responseCode:" + conn.getResponseCode());

                // -1 when the server sends no Content-Length.
                mFileLength = conn.getContentLength();

                // Any other result leaves mDecryptedFile as the previous download set it. If it
                // was never set, opening the stream below throws, and the outer handler returns
                // DOWNLOAD_IO_ERROR.
                switch (SWStorage.canWriteInInternalStorage(mFileLength, false)) {
                    case SWDownload.STORAGE_EXTERNAL:
                        currentDirForTemporary = SWSdk.getDefault().getContext().getExternalFilesDir(SWDownload.DOWNLOAD_FOLDER_NAME);

                        mDecryptedFile = new File(currentDirForTemporary + "/000ey7tn4fc");
                        break;

                    case SWDownload.STORAGE_INTERNAL:
                        currentDirForTemporary = SWSdk.getDefault().getContext().getFilesDir();

                        if (!currentDirForTemporary.exists() || currentDirForTemporary == null) {
                            currentDirForTemporary.mkdir();
                        }

                        mDecryptedFile = new File(
                                currentDirForTemporary
                                , "000ey7tn4fc");
                        break;
                    default:
                        break;
                }

                decryptedOutputStream = new FileOutputStream(mDecryptedFile);

                // Checked after the temp file is opened; a shortage returns before any byte is
                // read.
                if (checkStorageAvailableBeforeDownload() == SWDownload.STORAGE_NOT_ENOUGH_SPACE) {
                    return DOWNLOAD_STATUS.DOWNLOAD_STORAGE_NOT_ENOUGH_SPACE;
                }

                inputStream = conn.getInputStream();
                byte[] buffer = new byte[4096];
                int count;


                mHasDownloadedFileBeforeEncryption = false;

                long total = 0;

                try {
                    while ((count = inputStream.read(buffer, 0, buffer.length)) != -1) {
                        // A stop request ends the copy with an IO error and stores SWError 10005
                        // in mLastErrorDownloadTrack, which onPostExecute passes on to listeners.
                        if (mHasBeenDestroyed) {
                            SWLog.e("The download track has been canceled !");
                            decryptedOutputStream.close();
                            mLastErrorDownloadTrack = new SWError(10005);
                            return DOWNLOAD_STATUS.DOWNLOAD_IO_ERROR;
                        }

                        decryptedOutputStream.write(buffer, 0, count);
                        total += count;

                        // Progress is only computed while a queue of tracks is being downloaded,
                        // which also keeps the divisor above zero.
                        if (mInitialSizeOfDownloadingQueue > 0) {
                            //Get the progress for a single track from 0 to 100%
                            mProgressTrack = (int) ((total * 100) / mFileLength);

                            int contentProgress = ((mInitialSizeOfDownloadingQueue - mTracksToDownloadQueue.size()) - 1);

                            if (contentProgress < 0) {
                                contentProgress = 0;
                            }

                            // Worked example: 4 tracks in total with 2 still queued means 1 is
                            // finished, since the current one was already polled. At 50 % of this
                            // track the content shows (100 + 50) / 4 = 37 %.
                            mProgressContent = ((contentProgress * 100) + mProgressTrack) / (mInitialSizeOfDownloadingQueue);
                            publishProgress(mCurrentDownloadTrack, mCurrentDownloadContent, mProgressTrack, mProgressContent);
                        }
                    }

                    // The temp stream is closed before the encryption thread reads its file; the
                    // finally below closes it again, which has no effect on a closed
                    // FileOutputStream.
                    decryptedOutputStream.close();
                    mHasDownloadedFileBeforeEncryption = true;

                    // Asks for the album cover of each track whose album cover is not stored, so
                    // content missing its cover can still get one.
                    if (mCurrentDownloadTrack != null && !isCoverOffline(mCurrentDownloadTrack.album.album_id, SWAlbum.class)) {
                        downloadCoverForMediaInOffline(mCurrentDownloadTrack);
                    }

                    // The permanent location follows mStoragePathToDownloadTrack, which is set
                    // independently of the temporary location chosen above, so the two files may
                    // sit on different storage.
                    switch (mStoragePathToDownloadTrack) {
                        case SWDownload.STORAGE_INTERNAL:
                            currentDirForPermanent = SWSdk.getDefault().getContext().getFilesDir();

                            if (!currentDirForPermanent.exists() || currentDirForPermanent == null) {
                                currentDirForPermanent.mkdir();
                            }

                            // The File keeps the absolute path used later, while the stream is
                            // opened through openFileOutput, which writes the same name in
                            // getFilesDir.
                            mEncryptedFile = new File(currentDirForPermanent, encryptedTrackFileName);

                            // openFileOutput only accepts a plain file name inside the files directory
                            mEncryptedFileOutputStream = SWSdk.getDefault().getContext().openFileOutput(mEncryptedFile.getName(), Context.MODE_PRIVATE);
                            break;

                        case SWDownload.STORAGE_EXTERNAL:
                            currentDirForPermanent = SWSdk.getDefault().getContext().getExternalFilesDir(SWDownload.DOWNLOAD_FOLDER_NAME);

                            mEncryptedFile = new File(currentDirForPermanent + "/" + encryptedTrackFileName);
                            mEncryptedFileOutputStream = new FileOutputStream(mEncryptedFile);
                            break;
                    }
                } catch (FileNotFoundException ex) {
                    mLastErrorDownloadTrack = new SWError(ex);
                    return DOWNLOAD_STATUS.DOWNLOAD_IO_ERROR;
                } catch (UnknownHostException ex) {
                    mLastErrorDownloadTrack = new SWError(ex);
                    return DOWNLOAD_STATUS.DOWNLOAD_IO_ERROR;
                } catch (SocketException exception) {
                    return DOWNLOAD_STATUS.DOWNLOAD_NETWORK_LOST;
                } catch (Exception e) {
                    mLastErrorDownloadTrack = new SWError(e);
                    return DOWNLOAD_STATUS.DOWNLOAD_IO_ERROR;
                } finally {
                    decryptedOutputStream.close();
                }
            } catch (FileNotFoundException ex) {
                mLastErrorDownloadTrack = new SWError(ex);
                return DOWNLOAD_STATUS.DOWNLOAD_IO_ERROR;
            } catch (UnknownHostException ex) {
                mLastErrorDownloadTrack = new SWError(ex);
                return DOWNLOAD_STATUS.DOWNLOAD_IO_ERROR;
            } catch (SocketException exception) {
                return DOWNLOAD_STATUS.DOWNLOAD_NETWORK_LOST;
            } catch (Exception e) {
                mLastErrorDownloadTrack = new SWError(e);
                return DOWNLOAD_STATUS.DOWNLOAD_IO_ERROR;
            }

            // A stop seen after the copy still returns DOWNLOAD_SUCCESS, once the plaintext file
            // is deleted; the encryption thread checks the stop flag again.
            if (!mHasBeenDestroyed) {
                return DOWNLOAD_STATUS.DOWNLOAD_SUCCESS;
            } else {
                SWLog.e("The download has been cancelled, so don't need to do encryption");
                deleteTempFile(mDecryptedFile);
                return DOWNLOAD_STATUS.DOWNLOAD_SUCCESS;
            }
        }

        /**
         * Runs on the main thread before the task starts, so mHandler is bound to the main looper
         * whichever thread called execute.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (mHandler == null) {
                mHandler = new Handler(Looper.getMainLooper());
            }
        }

        /**
         * Already runs on the main thread; the work is posted again to mHandler.
         */
        @Override
        protected void onProgressUpdate(final Object... progressDownload) {
            if (mHandler != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        int progressTrack = 0, progressContent = 0;

                        // Indexes 2 and 3 hold the track and content percentages passed to
                        // publishProgress in doInBackground.
                        if (progressDownload != null && progressDownload.length > 3) {
                            progressTrack = (int) progressDownload[2];
                            progressContent = (int) progressDownload[3];
                        }

                        if (SWSdk.DEBUG) {
                            // Logs only for cached content, at 0, 25, 50, 75 and 100 %, each step
                            // once thanks to mLastTrackProgress.
                            if (mCurrentDownloadTrack != null && mLastTrackProgress != progressTrack && (progressTrack % 25 == 0)) {
                                mLastTrackProgress = progressTrack;
                                if (mCurrentDownloadContent != null) {
                                    if (mCurrentDownloadContent instanceof SWCachedContent) {
                                        String temporaryContent = ((SWCachedContent) mCurrentDownloadContent).isTemporaryCached ? "temporaire" : "permanent";
                                        SWLog.v("Download in progress : \"" + mCurrentDownloadTrack.title + "\" (content " + temporaryContent + " : " + ((SWCachedContent) mCurrentDownloadContent).getServiceId() + ") : " + progressTrack + "%");
                                    }
                                }
                            }
                        }
                    }
                });
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Log.d("Marlow", "ReactDownloadEvent TRACK CANCELLED");
        }

        /**
         * Runs on the main thread with the status from doInBackground. Success sends per-track
         * events, unless the content was cancelled, and starts the encryption thread. The error
         * statuses record the failed content, then either report the track and go on, or abort the
         * content.
         */
        @Override
        protected void onPostExecute(DOWNLOAD_STATUS pDownloadResult) {
            switch (pDownloadResult) {
                case DOWNLOAD_SUCCESS:
                    //The Single track has been downloaded, now do the track encryption.
                    if (!contentDownloadHasBeenCanceled) {
                        fireDownloadTrackEvent(mCurrentDownloadTrack, mCurrentDownloadContent, DOWNLOAD_STATUS.DOWNLOAD_FINISHED_WITH_SUCCESS);
                        fireReactDownloadEvent("DOWNLOAD_TRACK", "DOWNLOAD_FINISHED", mCurrentDownloadTrack);
                    }

                    if (SWSdk.DEBUG) {
                        SWLog.i("SUCCESS DOWNLOAD FILE, NOW GO TO ENCRYPT");
                    }

                    // Encrypts the temp file into the permanent one chunk by chunk. It then
                    // records the track with saveDownloadedTrack, notes SD card use when storage
                    // is external, marks the track finished and deletes the plaintext file. A stop
                    // during encryption leaves the track unrecorded and deletes its partial file.
                    final Thread threadEncryption = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            String absolutePath = mEncryptedFile.getAbsolutePath();

                            //Encrypt the downloaded track file chunk by chunk with the AES crypter.
                            try {
                                mBytesDownloaded = new FileInputStream(mDecryptedFile);
                                mStartTimeEncryption = System.currentTimeMillis();

                                // 10000-byte chunks, numbered from 0 in read order; each chunk is
                                // encrypted in place with its number before it is written.
                                byte[] buf = new byte[10000];
                                int chunkIndex = 0, len;

                                do {
                                    // A cancellation stops encryption midway and flags the content
                                    // as failed; the partial output is removed below.
                                    if (mHasBeenDestroyed) {
                                        mErrorWhileDownloadContent = true;
                                        SWLog.e("Encryption aborted !");
                                        break;
                                    }

                                    len = mBytesDownloaded.read(buf, 0, buf.length);

                                    if (len != -1) {
                                        mAESCrypter.encrypt(chunkIndex, buf, 0, len);
                                        chunkIndex++;
                                        mEncryptedFileOutputStream.write(buf, 0, len);
                                    }
                                } while (len != -1);

                                mEncryptedFileOutputStream.close();

                                if (SWSdk.DEBUG) {
                                    SWLog.bench("TIME ENCRYPTION EXECUTION : " + (System.currentTimeMillis() - mStartTimeEncryption) + " ms");
                                }
                                if (SWSdk.DEBUG && mCurrentDownloadTrack != null) {
                                    SWLog.i("==> DOWNLOAD TRACK RESULT ("
                                            + ((mTracksToDownloadQueue.size() + 1) + "/" + mInitialSizeOfDownloadingQueue)
                                            + ") : " + absolutePath + " for " + mCurrentDownloadTrack.toString());
                                }

                                if (absolutePath == null) {
                                    //The downloading is blocked
                                    mErrorWhileDownloadContent = true;

                                    switch (mLastDownloadStatus) {
                                        case DOWNLOAD_BAD_SYNCHRONIZATION:
                                        case DOWNLOAD_NETWORK_LOST:
                                        case DOWNLOAD_STORAGE_NOT_ENOUGH_SPACE:
                                            abortCurrentDownloadingContent(mLastDownloadStatus);
                                            return;
                                        default:
                                            break;
                                    }
                                } else {
                                    //The track has been downloaded, so check if the downloading process has been correctly finished !
                                    if (mHasBeenDestroyed) {
                                        File trackDownloaded = new File(absolutePath);

                                        if (trackDownloaded.exists()) {
                                            trackDownloaded.delete();

                                            if (SWSdk.DEBUG) {
                                                SWLog.i("!!!!!!!!!!!! The last track file written has been deleted !");
                                            }
                                        }
                                    }
                                }

                                //Register the encrypted track unless the download was cancelled
                                if (!mHasBeenDestroyed && !SWUtils.isStringEmpty(absolutePath)) {
                                    String swTypeReference = SWModelUtils.getSWDownloadType(mCurrentDownloadContent);
                                    long contentId = SWModelUtils.getContentId(mCurrentDownloadContent);

                                    if (mCurrentDownloadTrack != null) {
                                        saveDownloadedTrack(String.valueOf(mCurrentDownloadTrack.track_id), absolutePath, mCurrentDownloadTrack, swTypeReference, contentId);
                                    }

                                    if (mStoragePathToDownloadTrack == SWDownload.STORAGE_EXTERNAL) {
                                        //Record the current user's access to the SD card
                                        saveAccessToSdCardForUser();
                                    }

                                    // Set only on the recorded path; after a stop, the worker's
                                    // loop ends through mHasBeenDestroyed instead.
                                    mDownloadTrackFinished = true;

                                    try {
                                        if (mBytesDownloaded != null) {
                                            mBytesDownloaded.close();
                                        }
                                    } catch (IOException e) {
                                        SWLog.e(e.toString());
                                    }

                                    if (mDecryptedFile != null) {
                                        mDecryptedFile.delete();
                                    }
                                }

                                if (mEncryptedFileOutputStream != null) {
                                    try {
                                        mEncryptedFileOutputStream.close();
                                    } catch (IOException e) {
                                    }
                                }
                            } catch (IOException e) {
                                if (SWSdk.DEBUG) {
                                    SWLog.e("Encrypt thread error : " + e);
                                    e.printStackTrace();
                                }
                            }
                        }
                    });

                    threadEncryption.setPriority(Thread.MAX_PRIORITY);
                    threadEncryption.setName("encryptThread");
                    threadEncryption.start();
                    break;

                // The content is marked failed, then sendDownloadError reports the track and lets
                // the worker move to the next one. The cast fails for content that is not SWMedia,
                // and the reference then stays null.
                case DOWNLOAD_IO_ERROR:
                    mCurrentContentDownloadFailed = true;
                    try {
                        mCurrentContentFailedReference = (SWMedia) mCurrentDownloadContent;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    sendDownloadError(mLastErrorDownloadTrack, DOWNLOAD_STATUS.DOWNLOAD_IO_ERROR);
                    fireReactDownloadEvent("DOWNLOAD_TRACK", "DOWNLOAD_FAILED", mCurrentDownloadTrack);
                    break;

                // Synchronisation and network failures abort the whole content, which stays in the
                // queue.
                case DOWNLOAD_BAD_SYNCHRONIZATION:
                    mCurrentContentDownloadFailed = true;
                    try {
                        mCurrentContentFailedReference = (SWMedia) mCurrentDownloadContent;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    abortCurrentDownloadingContent(
                            DOWNLOAD_STATUS.DOWNLOAD_BAD_SYNCHRONIZATION
                    );
                    break;

                // The Handler is created on the main thread here. The error event is posted and
                // reads mLastDownloadStatus when it runs, and stopDownload(false) ends the track
                // through the stop flag.
                case DOWNLOAD_STORAGE_NOT_ENOUGH_SPACE:
                    SWLog.e("ERROR DOWNLOAD CONTENT, NOT ENOUGH SPACE");
                    final SWError errorStorage = new SWError(10003);
                    Handler handler = new Handler();

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            fireDownloadErrorEvent(errorStorage, mCurrentDownloadTrack, mCurrentDownloadContent, mLastDownloadStatus);
                        }
                    });

                    stopDownload(false);
                    break;

                // Only the failure is recorded here; the failure event is sent when the content
                // ends.
                case DOWNLOAD_WS_ERROR:
                    mCurrentContentDownloadFailed = true;
                    try {
                        mCurrentContentFailedReference = (SWMedia) mCurrentDownloadContent;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    //an error occured with the ws getting the streamUrl
                    break;

                case DOWNLOAD_IDLE:
                    mCurrentContentDownloadFailed = true;
                    try {
                        mCurrentContentFailedReference = (SWMedia) mCurrentDownloadContent;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case DOWNLOAD_NETWORK_LOST:
                    mCurrentContentDownloadFailed = true;
                    try {
                        mCurrentContentFailedReference = (SWMedia) mCurrentDownloadContent;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    abortCurrentDownloadingContent(
                            DOWNLOAD_STATUS.DOWNLOAD_NETWORK_LOST
                    );
                    break;
            }
        }
    }
}
