package com.selrarel.android.sdk.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.android.volley.VolleyError;
import com.facebook.react.bridge.ReactContext;
import com.selrarel.android.sdk.core.cache.models.SWCachedContent;
import com.selrarel.android.sdk.data.SWError;
import com.selrarel.android.sdk.data.SWFavoriteTracks;
import com.selrarel.android.sdk.data.SWUser;
import com.selrarel.android.sdk.data.media.SWAlbum;
import com.selrarel.android.sdk.data.media.SWMedia;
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
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingDeque;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the offline state (user, downloaded tracks, covers, references and stats) and drives track
 * downloads. It notifies registered listeners through weak references, so a listener is dropped
 * once it is garbage collected.
 */
public class SWOfflineManager {
    private static final String FILE_USER = "FILE_USER.sw";
    private static final String FILE_USERS = "FILE_USERS.sw";
    private static final String FILE_TRACKS_DOWNLOADED = "FILE_TRACKS_DOWNLOADED.sw";
    private static final String FILE_REFERENCES_DOWNLOADS = "FILE_REFERENCES_DOWNLOADS.sw";
    public static final String FILE_COVERS_DOWNLOADED = "FILE_COVERS_DOWNLOADED.sw";
    private static final String FILE_OFFLINE_STATS = "FILE_OFFLINE_STATS.sw";

    public static final String OFFLINE_FORMAT_LOW = "low";
    public static final String OFFLINE_FORMAT_MEDIUM = "medium";
    public static final String OFFLINE_FORMAT_HIGH = "high";

    private static final int MAX_NUMBER_OF_OFFLINE_STATS_ITEMS_TO_SEND = 100;

    private final static boolean USE_LIVE_DOWNLOAD_PROGRESS = true;

    private final String REQUEST_TAG = "SWOfflineManager";

    /**
     * PURGE STATE
     **/
    public enum PURGE_STATUS {
        PURGE_STARTED,
        PURGE_FINISHED,
        PURGE_FAILED
    }

    /**
     * REMOVE STATE
     **/
    public enum REMOVE_STATUS {
        REMOVE_STARTED,
        REMOVE_FINISHED
    }

    public enum DOWNLOAD_STATUS {
        /**
         * Synchronize Offline
         */
        DOWNLOAD_STARTED,
        DOWNLOAD_IDLE,

        /**
         * Download Track/Cover
         */
        DOWNLOAD_SUCCESS,
        DOWNLOAD_NETWORK_LOST,
        DOWNLOAD_STOPPED_IN_PROGRESS,
        DOWNLOAD_STORAGE_NOT_ENOUGH_SPACE,

        /**
         * Download Error
         */
        DOWNLOAD_WS_ERROR,
        DOWNLOAD_IO_ERROR,
        DOWNLOAD_BAD_SYNCHRONIZATION,

        /**
         * Download state
         */
        DOWNLOAD_DOWNLOADING,
        DOWNLOAD_FINISHED_WITH_SUCCESS,
        DOWNLOAD_FINISHED_WITH_ERRORS,
        DOWNLOAD_ALREADY_OFFLINE

    }

    /**
     * Current connection: 0 = no connection, 1 = wifi, 2 = mobile
     */
    private static int CURRENT_CONNECTION = 2;

    /**
     * Static and public, so the cover list is shared by all code and outlives any single manager
     * instance.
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
    private List<SWUser> mUserList;
    /**
     * MAIN VARS FOR ENCRYPTION
     **/
    private AESCrypter mAESCrypter;
    /**
     * MAIN VARS ENCRYPTED FILE
     **/
    private File mEncryptedFile;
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
    private AsyncTask coverDownloadTask;
    private AsyncTask SWTrackDownloadTask;

    private Thread threadToDownload;
    private SWTrack mCurrentDownloadTrack;
    private SWTrackList mCurrentTracklistToBeRemoved;
    private SWAlbum mCurrentAlbumToBeRemoved;
    private SWTrack mCurrentFavTrackToBeRemoved;
    private Object mCurrentDownloadContent;
    private boolean mMustDispatchError = false;
    private boolean downloadStarted = false;
    private boolean mDownloading = false;

    private boolean mHasDownloadedFileBeforeEncryption = false;

    /**
     * USE WHEN DOWNLOAD STOP BY NETWORK CHANGED
     **/
    private int mLastTrackProgress = -1;
    private FileInputStream mBytesDownloaded = null;


    /**
     * CALLBACKS
     **/
    private List<WeakReference<SWDownloadEvent>> mDownloadEventCallbacks = new CopyOnWriteArrayList<>();

    private ReactContext mReactContext;


    private List<WeakReference<ReactDownloadEvent>> mDownloadReactEventCallbacks = new CopyOnWriteArrayList<>();

    //Context
    public static Context mContext;


    /**
     * Records every connectivity change. On wifi or mobile, the downloading queue is resumed. With
     * no connection, only the state is stored.
     */
    private BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            int currentConnection = getConnectivityStatus(context);
            setNetworkState(currentConnection);
            switch (currentConnection) {
                case 2:
                    if (SWSdk.DEBUG) {
                        SWLog.v("NETWORK CHANGED TO MOBILE");
                    }

                    synchronizeDownloadingQueue();
                    break;
                case 1:
                    if (SWSdk.DEBUG) {
                        SWLog.v("NETWORK CHANGED TO WIFI");
                    }
                    synchronizeDownloadingQueue();
                    break;
                case 0:
                    if (SWSdk.DEBUG) {
                        SWLog.v("NETWORK CHANGED TO NO CONNECTION");
                    }
                    break;
            }
        }
    };
    private CopyOnWriteArrayList<JSONObject> downloadHistoryList = new CopyOnWriteArrayList<JSONObject>();
    private boolean mDownloadTrackFinished = false;
    public boolean mErrorWhileDownloadContent = false;
    private boolean mHasBeenDestroyed = false;
    private int mStoragePathToDownloadTrack = 0;
    private Boolean mCurrentTrackHasToBeRemoved = false;
    private Boolean contentDownloadHasBeenCanceled = false;
    private Boolean mCurrentContentDownloadFailed = false;
    private SWMedia mCurrentContentFailedReference = null;
    private int mFileLength = 0;
    private int mProgressTrack = 0;
    private int mProgressContent = 0;
    private int mInitialSizeOfDownloadingQueue = 0;
    File mDecryptedFile = null;
    private long mStartTimeEncryption = 0;

    //Queue
    private LinkedBlockingDeque<SWTrack> mTracksToDownloadQueue = new LinkedBlockingDeque<>();
    /**
     * Set by the track listener just before an error is dispatched, so it holds the status of the
     * latest failure.
     */
    private DOWNLOAD_STATUS mLastDownloadStatus;

    SWWebServiceResult<SWTrack> downloadTrackListener;
    private boolean errorWhileDownloadCoverContent;
    SWWebServiceResult<SWAlbum> getAlbumForOfflineSynchronizationListener;
    SWWebServiceResult<SWTrackList> getTracklistForOfflineSynchronizationListener;
    SWWebServiceResult<SWFavoriteTracks> getFavoritesTracksForOfflineSynchronizationListener;

    {
        // Handles the response that resolves a track's download address. On error, it records the
        // status before dispatching it, so mLastDownloadStatus already holds the reported value.
        // On success, it starts the actual file download.
        downloadTrackListener = new SWWebServiceResult<SWTrack>() {

            @Override
            public void onResponse(final SWTrack response, final String jsonResult, final SWError error, final Object requestTag) {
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

                    // The content id and tag come from the content being downloaded, not from the
                    // response. History is only written when a current track is known, but the
                    // error is always sent.
                    long contentId = SWModelUtils.getContentId(mCurrentDownloadContent);
                    String contentTag = SWModelUtils.getContentTag(mCurrentDownloadContent);

                    if (mCurrentDownloadTrack != null) {
                        addDownloadHistory(mCurrentDownloadTrack.track_id, contentId, contentTag, error.toString());
                    }
                    sendDownloadError(error, mLastDownloadStatus);

                } else {
                    // Ignored after the manager has been destroyed or when the body is empty. A
                    // JSON parse failure is only logged, and no error event is sent for it.
                    if (!mHasBeenDestroyed && !SWUtils.isStringEmpty(jsonResult)) {
                        try {
                            JSONObject jObject = new JSONObject(jsonResult);
                            String keyDownloadPath = SWConfigManager.getInstance().getDownloadPath();
                            // The body must look like {"<download path from config>": {"url":
                            // "..."}}. Any other shape leaves the download unstarted, with no
                            // error reported.
                            if (jObject.length() > 0 && jObject.has(keyDownloadPath) && jObject.getJSONObject(keyDownloadPath).has("url")) {


                                // Any previous track task still running is cancelled first, so the
                                // field always holds the task for the newest address.
                                if (SWTrackDownloadTask != null && !SWTrackDownloadTask.isCancelled()) {
                                    SWTrackDownloadTask.cancel(true);
                                }
                                String urlDecoded = SWUtils.formatURL(jObject.getJSONObject(keyDownloadPath).getString("url"));
                                SWTrackDownloadTask = new SWTrackDownloadTask().execute(urlDecoded);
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
        // Album and tracklist results are marked offline and queued. The user is saved before the
        // queue is synchronized, so the stored data already holds the new content when downloading
        // begins. Errors are only logged.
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

        // Reconciles offline favorites with the list returned by the server. For example, if
        // offline holds tracks {1, 2, 3} and the server returns {2, 3, 4}, track 1 is deleted and
        // then the new list {2, 3, 4} is queued. Nothing is deleted, replaced or queued when no
        // offline favorites are stored yet.
        getFavoritesTracksForOfflineSynchronizationListener = new SWWebServiceResult<SWFavoriteTracks>() {
            @Override
            public void onResponse(final SWFavoriteTracks favsTracksAfterSync, final String jsonResult, final SWError error, final Object requestTag) {
                if (error == null && favsTracksAfterSync != null) {
                    SWFavoriteTracks currentFavTrackDownloaded = mCurrentUser.getFavoriteTracksOffline();
                    if (currentFavTrackDownloaded == null || currentFavTrackDownloaded.getTracks() == null) return;

                    //Check tracks deleted on favs tracks
                    for (SWTrack currentTrackDownloaded : currentFavTrackDownloaded.getTracks()) {
                        boolean mTrackNeedToBeDeleted = true;
                        // Matches by id with a nested scan, so the cost grows with offline count
                        // times server count.
                        for (SWTrack trackAfterSync : favsTracksAfterSync.getTracks()) {
                            if (currentTrackDownloaded.getId().equals(trackAfterSync.getId())) {
                                mTrackNeedToBeDeleted = false;
                                break;
                            }
                        }

                        if (mTrackNeedToBeDeleted) {
                            // Each track to delete is wrapped alone in a temporary favorites
                            // object, because deleteTracksFromContent takes a content object
                            // rather than a single track.
                            SWFavoriteTracks favTracksToBeDeleted = new SWFavoriteTracks("{}");
                            CopyOnWriteArrayList<SWTrack> tracksToBeDeleted = new CopyOnWriteArrayList<>();
                            tracksToBeDeleted.add(currentTrackDownloaded);
                            favTracksToBeDeleted.setTracks(tracksToBeDeleted);
                            deleteTracksFromContent(favTracksToBeDeleted);
                        }
                    }

                    // Persists the state after the deletions and before the favorites are
                    // replaced, so the stored files reflect the removed tracks even if the later
                    // steps fail.
                    saveUserData();
                    saveTrackData();
                    saveReferencesData();

                    //Mise à jour des favoris
                    mCurrentUser.setFavoriteTracksOffline(favsTracksAfterSync);
                    mCurrentUser.addContentToDownloadingQueue(favsTracksAfterSync);

                    // Saved a second time because the favorites list and the downloading queue
                    // have changed since the first save.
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
     * Creates the shared instance on first call. init must still be called with a context before
     * the manager is used.
     */
    public static SWOfflineManager getDefault() {
        if (_instance == null)
            _instance = new SWOfflineManager();
        return _instance;
    }


    /**
     * Loads the stored user, tracks, covers and references before creating the crypter and
     * listening for network changes. Throws when the context is null.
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

        mAESCrypter = AESCrypter.getDefault();

        if (mContext != null) {
            // Registered last. CONNECTIVITY_ACTION is a sticky broadcast, so the receiver may fire
            // right away and synchronize the queue, which needs the data loaded above.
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
        // Dead references are gathered first and removed in one call after the loop. Any exception
        // is only logged, so firing an event never fails because of cleanup.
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
     * Only SWAlbum and SWTrackList are reported. Other content types, a null object or having no
     * listeners send nothing.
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
            // Checked again here because a referent can be collected between the cleanup and this
            // loop.
            if (downloadStateEventCallback.get() == null) {
                if (SWSdk.DEBUG) {
                    SWLog.w("The reference for listener download state is null");
                }
                continue;
            }

            if (object instanceof SWAlbum) {
                ((SWDownloadEvent) downloadStateEventCallback.get()).onSWDownloadAlbum((SWAlbum) object, eventName);
            } else if (object instanceof SWTrackList) {
                ((SWDownloadEvent) downloadStateEventCallback.get()).onSWDownloadTracklist((SWTrackList) object, eventName);
            }
        }
    }


    /**
     * Needs both a track and its containing content. Only album and tracklist containers are
     * reported.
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
                ((SWDownloadEvent) downloadStateEventCallback.get()).onSWDownloadTrackFromAlbum(track, (SWAlbum) object, eventName);
            } else if (object instanceof SWTrackList) {
                ((SWDownloadEvent) downloadStateEventCallback.get()).onSWDownloadTrackFromTracklist(track, (SWTrackList) object, eventName);
            }
        }
    }


    /**
     * Unlike download events, removal is also reported for a single SWTrack.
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
                ((SWDownloadEvent) downloadStateEventCallback.get()).onSWRemoveAlbum((SWAlbum) object, eventName);
            } else if (object instanceof SWTrackList) {
                ((SWDownloadEvent) downloadStateEventCallback.get()).onSWRemoveTracklist((SWTrackList) object, eventName);
            } else if (object instanceof SWTrack) {
                ((SWDownloadEvent) downloadStateEventCallback.get()).onSWRemoveTrack((SWTrack) object, eventName);

            }
        }
    }

    /**
     * Takes no content, so every live listener is told about each purge state.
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


            (downloadStateEventCallback.get()).onPurge(eventName);
        }
    }

    /**
     * Sends a download error to every live listener for an album, tracklist, favorites or cached
     * content. For cached content, the track is also removed from the user's cached content and
     * the user data is saved. This happens inside the listener loop, so it runs once per live
     * listener and never when no listener is registered.
     */
    private void fireDownloadErrorEvent(final SWError downloadError, final SWTrack track, final Object object, final DOWNLOAD_STATUS eventName) {

        cleanDownloadEvent();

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
                ((SWDownloadEvent) downloadStateEventCallback.get()).onSWDownloadAlbumError(downloadError, track, (SWAlbum) object, eventName);
            } else if (object instanceof SWTrackList) {
                ((SWDownloadEvent) downloadStateEventCallback.get()).onSWDownloadTracklistError(downloadError, track, (SWTrackList) object, eventName);
            } else if (object instanceof SWFavoriteTracks) {
                ((SWDownloadEvent) downloadStateEventCallback.get()).onSWDownloadFavoriteTracksError(downloadError, track, (SWFavoriteTracks) object, eventName);
            } else if (object instanceof SWCachedContent) {
                // Runs before the listener is told, so a listener that reads the user's cached
                // content already sees the track removed.
                mCurrentUser.removeTrackFromCacheContent(track, (SWCachedContent)object);
                saveUserData();
                ((SWDownloadEvent) downloadStateEventCallback.get()).onSWDownloadCachedContentError(downloadError, track, (SWCachedContent) object, eventName);
            }
        }
    }

    /** SETTER **/

    protected void setCurrentUser(final SWUser pCurrentUser) {
        mCurrentUser = pCurrentUser;
    }


    /** GETTER **/

    private ConcurrentHashMap<Long, SWTrack> getListOfflineTracks() {
        return mOfflineTracksList;
    }

    /**
     * Stored in a static field, so the value is shared by every instance and survives a new
     * manager being created.
     */
    private static void setNetworkState(int networkValue) {
        CURRENT_CONNECTION = networkValue;
    }

    /** Returns 0 for no connection, 1 for wifi and 2 for mobile **/
    private static int getConnectivityStatus(final Context context) {
        // getActiveNetworkInfo returns null when there is no default network, which falls through
        // to 0.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Get active network
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null) {
            // Check is network is connected
            boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();

            // Check if we have network connection
            if (!isConnected) {
                return 0;
            }

            // Check for WiFi connection
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                return 1;
            }

            // Check for Mobile network
            if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                return 2;
            }
        }
        return 0;
    }
}
