package com.selrarel.android.sdk.core;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import com.selrarel.android.sdk.core.cache.models.SWCachedContent;
import com.selrarel.android.sdk.data.SWError;
import com.selrarel.android.sdk.data.SWFavoriteTracks;
import com.selrarel.android.sdk.data.SWUser;
import com.selrarel.android.sdk.data.media.SWAlbum;
import com.selrarel.android.sdk.data.media.SWTopTracks;
import com.selrarel.android.sdk.data.media.SWTrack;
import com.selrarel.android.sdk.data.media.SWTrackList;
import com.selrarel.android.sdk.interfaces.SWDownloadEvent;
import com.selrarel.android.sdk.interfaces.SWWebServiceResult;
import com.selrarel.android.sdk.tools.SWLog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * Keeps the current user's offline content and downloading queue, runs one track download at a
 * time through an AsyncTask, and notifies weakly held SWDownloadEvent listeners. The add and sync
 * methods return at once and do their work in web service callbacks.
 */
public class SWOfflineManager {

    /**
     * Static, so all instances share it; getNetworkState returns it as it is.
     */
    private static int CURRENT_CONNECTION = 2;

    private LinkedBlockingDeque<SWTrack> mTracksToDownloadQueue;
    private List<WeakReference<SWDownloadEvent>> mDownloadEventCallbacks;
    private File mEncryptedFile;
    private SWUser mCurrentUser;
    private List<SWUser> mUserList;
    private Object mCurrentDownloadContent;
    /**
     * Set to true by the delete methods when the track being downloaded belongs to the content
     * being removed. The delete method then does not send REMOVE_FINISHED, and
     * mCurrentAlbumToBeRemoved or mCurrentTracklistToBeRemoved holds what to remove.
     */
    private Boolean mCurrentTrackHasToBeRemoved, contentDownloadHasBeenCanceled;
    private SWTrack mCurrentDownloadTrack;
    private SWAlbum mCurrentAlbumToBeRemoved;
    private SWTrackList mCurrentTracklistToBeRemoved;
    private AsyncTask SWTrackDownloadTask;
    private DOWNLOAD_STATUS mLastDownloadStatus;
    private boolean mDownloading;
    private boolean mHasDownloadedFileBeforeEncryption;
    private boolean mDownloadTrackFinished;
    public boolean mErrorWhileDownloadContent;
    private int mStoragePathToDownloadTrack;
    /**
     * Size passed to SWStorage.checkStorage when choosing the storage for the track.
     */
    private int mFileLength;

    public enum REMOVE_STATUS {
        REMOVE_STARTED,
        REMOVE_FINISHED
    }

    public enum DOWNLOAD_STATUS {
        DOWNLOAD_STARTED,
        DOWNLOAD_IDLE,
        DOWNLOAD_SUCCESS,
        DOWNLOAD_NETWORK_LOST,
        DOWNLOAD_STOPPED_IN_PROGRESS,
        DOWNLOAD_STORAGE_NOT_ENOUGH_SPACE,
        DOWNLOAD_WS_ERROR,
        DOWNLOAD_IO_ERROR,
        DOWNLOAD_BAD_SYNCHRONIZATION,
        DOWNLOAD_DOWNLOADING,
        DOWNLOAD_FINISHED_WITH_SUCCESS,     //  The content has been completely downloaded with no problem on the web service or network managment
        DOWNLOAD_FINISHED_WITH_ERRORS,      //  The content has NOT been completely downloaded because one error (IO or WS) occured in download process
        DOWNLOAD_ALREADY_OFFLINE
    }

    public void downloadTrack(long track_offline_id, Long tracklistId) {
        String pathWS = SWConfigManager.getInstance().getEndpoint("download");
        // The endpoint is a format string that takes the track id first and the user's offline
        // format second. The user comes from SWOfflineManager.getDefault(), not from this
        // instance, and must be set or this line throws.
        pathWS = String.format(pathWS, track_offline_id, SWOfflineManager.getDefault().getCurrentUser().getOfflineFormat());
        // Parameters are appended with '&', so the endpoint template must already contain a '?'.
        // Example: with tracklistId 42 the path ends in "&authorization=<token>&playlist_id=42"; a
        // null tracklistId leaves playlist_id out.
        pathWS = pathWS + "&authorization=" + SWOfflineManager.getDefault().getCurrentUser().access_token;
        if (tracklistId != null)
            pathWS = pathWS + "&playlist_id=" + tracklistId;
        // The base URL comes without a scheme, so HTTPS is prepended here.
        String url = "https://" + SWRequestFactory.getWsBaseURL() + pathWS;
        Log.d("Fanny", "downloadTrack id:" + track_offline_id + (tracklistId != null ? " playlist_id:" + tracklistId : ""));
        // Only one download task is kept. A running one is cancelled with interruption before the
        // next starts. With AsyncTask's default serial executor, the new task runs only after the
        // cancelled one returns from doInBackground.
        if (SWTrackDownloadTask != null && !SWTrackDownloadTask.isCancelled()) {
            SWTrackDownloadTask.cancel(true);
        }

        // AsyncTask.execute must be called on the main thread, so downloadTrack must be too. The
        // field and the task class share a name; after new, the name means the class.
        SWTrackDownloadTask = new SWTrackDownloadTask().execute(url);
    }

    /**
     * Stop completely downloading process and send to the listener the DOWNLOAD_STATUS error
     *
     * @param pDownloadStatus - SWOfflineManager.DOWNLOAD_STATUS
     */
    private void abortCurrentDownloadingContent(DOWNLOAD_STATUS pDownloadStatus) {
        // deQueue below reads this stored status, so it receives the cause of the abort.
        mLastDownloadStatus = pDownloadStatus;
        SWLog.e("\n \n<== DOWNLOAD ABORTED - This content couldn't be downloaded completely because an error has occurred while download (network lost or strorage full or bad synchro mode), " +
                "so the content will be downloaded next time\n " +
                "\n");
        // The download is stopped before the content leaves the queue.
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
            // Passes the status stored by sendDownloadError or abortCurrentDownloadingContent.
            deQueue(mLastDownloadStatus);
        }
        //  The content has been completely downloaded
        else {
            if (SWSdk.DEBUG) {
                SWLog.i("\n \n<== DOWNLOAD TRACK FINISHED (Type: " + mCurrentDownloadContent + "\n" +
                        " \n");
                SWLog.i(" @@@@@ DOWNLOAD_STATUS.DOWNLOAD_FINISHED_WITH_SUCCESS @@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
            }
            // The success branch always passes DOWNLOAD_SUCCESS, not
            // DOWNLOAD_FINISHED_WITH_SUCCESS.
            deQueue(DOWNLOAD_STATUS.DOWNLOAD_SUCCESS);
        }
        // Called only after deQueue in both branches, so whatever it clears is still in place
        // while the queue is updated.
        resetDownloadHistory();
    }

    /**
     * Called when a track fails. It removes the partly written file when there is one, tells
     * listeners, and sets the flags that end the download loop and send operationFinished down its
     * error branch.
     */
    private void sendDownloadError(final SWError error, final DOWNLOAD_STATUS pDownloadStatus) {
        SWLog.e("DOWNLOAD TRACK ERROR (Exception) : " + error);
        mLastDownloadStatus = pDownloadStatus;
        if (mHasDownloadedFileBeforeEncryption)
            deleteTempFile(mEncryptedFile);
        // Listeners are called before the two flags below are set, so a listener reading the
        // public mErrorWhileDownloadContent still sees its previous value.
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
        // Only -1, 0 and 1 are stored. Any other result is still returned but leaves
        // mStoragePathToDownloadTrack at its previous value.
        if (localStoragePathToDownloadTrack == -1
                ||
                localStoragePathToDownloadTrack == 0
                ||
                localStoragePathToDownloadTrack == 1) {
            mStoragePathToDownloadTrack = localStoragePathToDownloadTrack;
        }
        return localStoragePathToDownloadTrack;
    }

    /**
     * A null file is ignored. File.delete reports failure by returning false rather than throwing,
     * and a failure is only logged.
     */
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
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SWSdk.getDefault().getContext());
        SharedPreferences.Editor editor = preferences.edit();
        // One key per user. Example: user_id "17" stores key "userUsedSD17" with value "17".
        // mCurrentUser must be set.
        String prefs_key = "userUsedSD" + mCurrentUser.user_id;
        editor.putString(prefs_key, mCurrentUser.user_id);
        // apply() writes to disk in the background but updates the in-memory preferences at once.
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
        // Returns the internal list itself, so changes made by a caller change this manager's
        // list.
        return mUserList;
    }

    public boolean isDownloading() {
        return mDownloading;
    }

    public int getNetworkState() {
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
        // Any exception while reading the user counts as not authenticated.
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
        // Null is ignored, and a listener already registered (same instance, compared with ==) is
        // not added twice. Only weak references are held, so callers must keep their own reference
        // for the listener to stay registered.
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
        if (pListener == null)
            return;

        try {
            // Matches are collected and removed after the loop, so the callback list is not
            // changed while it is iterated. Matching is by identity, as in registration.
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
                // The user data is saved with the new album before the queue is synchronized.
                saveUserData();
                synchronizeDownloadingQueue();
            }
        }, "SWOfflineManager");
        // true only means the request was sent. The album is added later in the callback, and a WS
        // error or a null album is logged or dropped without telling the caller.
        return true;
    }

    /**
     * Used when downloading an entire tracklist with all its tracks
     *
     * @param tracklistId - id of the tracklist
     * @return false if no user is authenticated, otherwise true
     */
    public boolean addTracklistInOffline(final long tracklistId) {
        // forMyself defaults to true.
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

                // Listeners hear DOWNLOAD_CONTENT_INQUEUE before the tracklist is added to the
                // user and the queue; album additions send no such event.
                fireReactDownloadEvent("DOWNLOAD_CONTENT", "DOWNLOAD_CONTENT_INQUEUE", pTracklistReceivedForOfflineSynchro);

                //  DOWNLOADING PROCESS
                mCurrentUser.addContentInOffline(pTracklistReceivedForOfflineSynchro);
                mCurrentUser.addContentToDownloadingQueue(pTracklistReceivedForOfflineSynchro);
                saveUserData();
                synchronizeDownloadingQueue();
            }
        }, "SWOfflineManager");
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

                // If the user has no offline favorites, addTrack throws a NullPointerException,
                // and the single-track list then becomes the whole favorites list.
                try {
                    favTracks.addTrack(result);
                    mCurrentUser.setFavoriteTracksOffline(favTracks);
                } catch (NullPointerException e) {
                    mCurrentUser.setFavoriteTracksOffline(trackListContent);
                }

                // Only the single-track list is queued, whichever branch above ran.
                mCurrentUser.addContentToDownloadingQueue(trackListContent);
                saveUserData();
                saveTrackData();
                saveReferencesData();
                synchronizeDownloadingQueue();
            }
        }, "SWOfflineManager");
        return true;
    }

    /**
     * Add a {@link com.selrarel.android.sdk.core.cache.models.SWCachedContent} in offline
     *
     * @param cachedContent
     * @return boolean
     */
    public boolean addCachedContentInOffline(SWCachedContent cachedContent) {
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
                        // Stays true unless the id turns up in the online list, so true means the
                        // offline favorite is to be deleted. When the online result is null, every
                        // offline favorite is deleted. Example: offline ids 1, 2, 3 and online ids
                        // 2, 3, 4 delete track 1 only, and the online list then replaces the
                        // offline one.
                        boolean trackFoundOffline = true;

                        if (favoriteTracks != null && favoriteTracks.getTracks() != null) {
                            for (SWTrack trackOnline : favoriteTracks.getTracks()) {
                                if (trackOffline.getId().equals(trackOnline.getId())) {
                                    trackFoundOffline = false;
                                    break;
                                }
                            }
                        }

                        //  Delete favorite tracks which don't exist anymore
                        if (trackFoundOffline) {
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
                // The online favorites replace the offline ones and are queued whole, after the
                // stale ones were deleted.
                mCurrentUser.addContentToDownloadingQueue(favoriteTracks);
                saveUserData();
                saveTrackData();
                saveReferencesData();
                synchronizeDownloadingQueue();
            }
        }, "SWOfflineManager");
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

        SWRequestFactory.getTopTracksForOfflineSynchronization(project_id, new SWWebServiceResult<SWTopTracks>() {
            @Override
            public void onResponse(SWTopTracks topTracks, String jsonResult, SWError error, Object requestTag) {
                // A null result aborts here, unlike favorites sync. The fresh top tracks are only
                // queued; this method never stores them on the user.
                if (error != null || topTracks == null) {
                    SWLog.e(String.valueOf(error));
                    return;
                }
                Log.d("SyncTopTracks", "Top Tracks : " + topTracks.getTracks());

                //  Check if there are old top tracks offline for deleting document
                SWTopTracks topTracksOffline = mCurrentUser.getTopTracksOffline();

                if (topTracksOffline != null && topTracksOffline.getTracks() != null) {
                    for (SWTrack trackOffline : topTracksOffline.getTracks()) {
                        // Same rule as for favorites: true means the id is absent from the fresh
                        // top tracks, and the track is deleted.
                        boolean trackFoundOffline = true;

                        if (topTracks.getTracks() != null) {
                            for (SWTrack trackOnline : topTracks.getTracks()) {
                                if (trackOffline.getId().equals(trackOnline.getId())) {
                                    trackFoundOffline = false;
                                    break;
                                }
                            }
                        }

                        //  Delete top tracks which don't exist anymore
                        if (trackFoundOffline) {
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

                // Queue top tracks for download
                mCurrentUser.addContentToDownloadingQueue(topTracks);
                saveUserData();
                saveTrackData();
                saveReferencesData();
                synchronizeDownloadingQueue();
            }
        }, "SWOfflineManager");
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
        if (!isAuthenticated())
            return false;

        SWAlbum albumToRemove;
        if (mCurrentUser.getAlbumsOffline() != null) {
            // Runs only when the user has offline albums, and before the lookup, so an id that
            // matches nothing still triggers it.
            synchronizeDownloadingQueue();
            int index = 0;

            // Only the first album whose id matches is removed. index follows the loop position,
            // and the method returns right after remove(index), so the foreach never iterates the
            // list again once it has shrunk.
            for (SWAlbum localAlbum : mCurrentUser.getAlbumsOffline()) {
                //  The album is found, we can start deleting it from bdd
                if (localAlbum.album_id.longValue() == albumId) {
                    albumToRemove = mCurrentUser.getAlbumsOffline().get(index);
                    fireRemoveEvent(albumToRemove, REMOVE_STATUS.REMOVE_STARTED);
                    fireReactDownloadEvent("REMOVE_CONTENT", "REMOVE_CONTENT_STARTED", albumToRemove);

                    // The head of the user's downloading queue is taken as the content being
                    // downloaded. The download is stopped only when that head is this album,
                    // compared with equals.
                    if (!isDownloadingQueueEmpty()) {
                        Log.d("Fanny", "DownloadingQueue is not empty");
                        //  The current user is downloading this album, we have to stop current process downloading
                        if (mCurrentUser.getDownloadingQueue().peekFirst() instanceof SWAlbum
                                && albumToRemove.equals(mCurrentUser.getDownloadingQueue().peekFirst())) {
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
                        mCurrentTrackHasToBeRemoved = true;
                        contentDownloadHasBeenCanceled = true;
                        //  Prepare album to delete with its tracks at the moment when downloading is completely stopped
                        mCurrentAlbumToBeRemoved = albumToRemove;
                    }

                    //  Save the user, track and reference data after removing the album
                    saveUserData();
                    saveTrackData();
                    saveReferencesData();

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
        if (!isAuthenticated())
            return false;

        SWTrackList tracklistToRemove;
        if (mCurrentUser.getTracklistsOffline() != null) {
            int index = 0;

            // Same shape as the album loop: the method returns after removing at index, so the
            // foreach never sees the shortened list. Unlike album removal, the downloading queue
            // is not synchronized first.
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
                    if (mCurrentUser.getTracklistsOffline().size() > 0)
                        mCurrentUser.getTracklistsOffline().remove(index);
                    // The tracklist's cover is removed and the covers are saved here; album
                    // removal does neither.
                    removeOfflineCover(tracklistId, SWTrackList.class);
                    saveCoversData();

                    // Unlike album removal, the finished event is sent before user, track and
                    // reference data are saved.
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
}
