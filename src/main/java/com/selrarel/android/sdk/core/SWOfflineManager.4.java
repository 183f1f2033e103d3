package com.selrarel.android.sdk.core;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import com.selrarel.android.sdk.core.cache.models.SWCachedContent;
import com.selrarel.android.sdk.core.task.CoverDownloadTask;
import com.selrarel.android.sdk.data.SWFavoriteTracks;
import com.selrarel.android.sdk.data.SWUser;
import com.selrarel.android.sdk.data.media.SWAlbum;
import com.selrarel.android.sdk.data.media.SWMedia;
import com.selrarel.android.sdk.data.media.SWTrack;
import com.selrarel.android.sdk.data.media.SWTrackList;
import com.selrarel.android.sdk.interfaces.SWWebServiceResult;
import com.selrarel.android.sdk.tools.SWLog;
import com.selrarel.android.sdk.tools.SWModelUtils;

import java.io.File;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingDeque;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the current user's offline content in sync and downloads content tracks one at a time on a
 * background thread, reporting progress through download events.
 */
public class SWOfflineManager
{
    private static final String LOG_TAG_SW_OFFLINE_MANAGER = "SWOfflineManager";

    public enum DOWNLOAD_STATUS
    {
        DOWNLOAD_STARTED,                    // Download is started : download first music
        DOWNLOAD_IDLE,                       // Download is idle : no playlist to download
        DOWNLOAD_SUCCESS,                    // Download is a success
        DOWNLOAD_NETWORK_LOST,               // Download has stopped because network is not available
        DOWNLOAD_STOPPED_IN_PROGRESS,
        DOWNLOAD_STORAGE_NOT_ENOUGH_SPACE,   // Download has stopped because sdcard has not enough space left
        DOWNLOAD_WS_ERROR,                   // Download has stopped because of an error web service
        DOWNLOAD_IO_ERROR,                   // Download has found a I/O error while writing some data
        DOWNLOAD_BAD_SYNCHRONIZATION,        // Download has stopped because of a bad synchronization
        DOWNLOAD_DOWNLOADING,                // Downloading a playlist
        DOWNLOAD_FINISHED_WITH_SUCCESS,      // Download has finished a playlist with success
        DOWNLOAD_FINISHED_WITH_ERRORS,       // Download has finished with errors
        DOWNLOAD_ALREADY_OFFLINE,
    }

    private SWUser                                    mCurrentUser;
    private LinkedBlockingDeque<SWTrack>              mTracksToDownloadQueue;         // List of tracks
    private SWTrack                                   mCurrentDownloadTrack;          // Current track
    private Object                                    mCurrentDownloadContent;        // Current content
    private Thread 			               		      threadToDownload;
    private boolean                                   mDownloadTrackFinished;
    private boolean                                   mHasBeenDestroyed;
    private boolean							          mDownloading;
    private boolean							          mMustDispatchError;
    private int                                       mInitialSizeOfDownloadingQueue;
    public boolean                                    mErrorWhileDownloadContent;
    private DOWNLOAD_STATUS                           mLastDownloadStatus;
    private Handler                                   mHandler;
    private SWMedia                                   mCurrentContentFailedReference;
    private Boolean                                   mCurrentTrackHasToBeRemoved;
    private Boolean                                   mCurrentContentDownloadFailed;
    private Boolean                                   contentDownloadHasBeenCanceled;
    private boolean                                   mHasDownloadedFileBeforeEncryption;
    private CopyOnWriteArrayList<JSONObject>          downloadHistoryList;
    private AsyncTask                                 coverDownloadTask;
    /**
     * Shared by all instances; entries are keyed by the reference's coverName.
     */
    public static ConcurrentHashMap<Long, SWOfflineCoverReference>          mOfflineCoversList;

    SWWebServiceResult<SWAlbum> getAlbumForOfflineSynchronizationListener;

    SWWebServiceResult<SWTrackList> getTracklistForOfflineSynchronizationListener;

    SWWebServiceResult<SWFavoriteTracks> getFavoritesTracksForOfflineSynchronizationListener;

    /**
     * Synchronize an Album for offline purpose
     *
     * @param albumId the album id.
     */
    public synchronized void synchronizeAlbum (final long albumId)
    {
        if (!isAuthenticated()) { return; }

        // A request is sent only when the album is already among the user's offline albums. The
        // debug message is logged only when that list is empty, so an album that isn't in a
        // non-empty list is skipped silently.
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
                SWRequestFactory.getAlbumForOfflineSynchronization(albumId, getAlbumForOfflineSynchronizationListener, LOG_TAG_SW_OFFLINE_MANAGER);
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
        // Defaults to synchronizing the user's own tracklist.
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
                SWRequestFactory.getTracklistForOfflineSynchronization(tracklistId, forMyself, getTracklistForOfflineSynchronizationListener, LOG_TAG_SW_OFFLINE_MANAGER);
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
        if (!isAuthenticated()) { return false; }

        if (userHasFavoriteTracksOffline())
        {
            SWRequestFactory.getFavoritesTracksForOfflineSynchronization(getFavoritesTracksForOfflineSynchronizationListener, LOG_TAG_SW_OFFLINE_MANAGER);
        }
        else
        {
            if (SWSdk.DEBUG)
            {
                SWLog.v("No need to synchronize this favorites tracks because it hasn't been downloaded");
            }
        }

        // Also true when no favorites are offline and no request is sent.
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

        // Favorites count as offline whenever the object exists, even if it holds no tracks.
        return mCurrentUser.getFavoriteTracksOffline() != null;
    }

    public void downloadCoverForMediaInOffline(final SWMedia media)
    {
        Log.d("Ilse", "Downloading cover for media:" + media.getId() + "("+media.getClass()+")");
        Log.d("Ilse", "mOfflineCoversList: "+mOfflineCoversList);

        Class coverType = media.getClass();
        // A track's cover is looked up with the album type, using the track's own id.
        if (media instanceof SWTrack) {
            coverType = SWAlbum.class;
        }

        if (media != null && getOfflineCoverReference(media.getId(), coverType) == null) {
            // Only one cover task runs at a time: starting a new one cancels any earlier task
            // still running.
            if (coverDownloadTask != null && !coverDownloadTask.isCancelled())
                coverDownloadTask.cancel(true);
            coverDownloadTask = new CoverDownloadTask().execute(media);
        }
    }


    private void downloadCoverInOffline(final Object content)
    {
        SWModelUtils.getFormattedDownloadCoverURL(content);

        // Only SWMedia content gets its cover downloaded.
        if (content instanceof SWMedia) {
            downloadCoverForMediaInOffline((SWMedia) content);
        }
    }

    protected SWOfflineCoverReference getOfflineCoverReference(final Long contentId, Class type) {
        Log.d("Ilse", "Looking for cover for contentId " + contentId+" and type "+type);
        if (mOfflineCoversList != null && contentId != null && !mOfflineCoversList.values().isEmpty()) {
            Log.d("Ilse", "mOfflineCoversList=" + mOfflineCoversList.values());
            for (SWOfflineCoverReference coverReference : mOfflineCoversList.values()) {
                // Types are matched by canonical name, and the first matching reference wins.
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

    protected Boolean removeOfflineCover(final Long contentId, Class type) {
        // Returns true when the cover list or contentId is null, since nothing is searched.
        // Returns false when no reference matches or its file no longer exists; in that case the
        // reference stays in the list.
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
                    // The two-argument remove drops the entry only if coverName still maps to this
                    // same reference.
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

        // Each loop leaves i equal to the list size when no element equals pContentToReplace, and
        // then nothing is replaced. pNewContent is cast to the type of pContentToReplace, so a
        // different type throws ClassCastException.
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
            // Favorite tracks are a single object, so it is replaced only if it equals
            // pContentToReplace.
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
        if (pUser == null) {
            return;
        }

        // Only the stored user with the same user_id is updated. The fields are copied before the
        // JSON is parsed. If mCurrentUser.json can't be parsed, the fields still change, but the
        // stored JSON and saveUserData are skipped.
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
        // If a put fails, the entry is still added with whatever fields were already set.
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
        // Installs a new list rather than clearing the old one, so a list obtained earlier from
        // getDownloadHistory keeps its entries.
        downloadHistoryList = new CopyOnWriteArrayList<JSONObject>();
    }

    /**
     * Reset everything
     */
    private void reset()
    {
        // Requests made with this tag are cancelled before the state is cleared.
        // mDownloadTrackFinished is left true, meaning no track is in progress.
        SWRequestFactory.cancelRequestWithTag(LOG_TAG_SW_OFFLINE_MANAGER);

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
            // While a download runs, a stop only raises flags for the thread to see, and
            // pMustDispatchError is kept for later. Otherwise the state is reset and saved at
            // once. Either way the downloading queue is synchronized afterwards.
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
        mTracksToDownloadQueue = new LinkedBlockingDeque<SWTrack>(pTrackslist);
        // Stays fixed while the thread drains the queue: with 12 tracks queued and 4 left, this
        // still reads 12.
        mInitialSizeOfDownloadingQueue = mTracksToDownloadQueue.size();
    }


    /**
     * Download all tracks from a tracks list
     *
     */
    private void downloadContentTracksInOffline (final Object contentToDownload, final List<SWTrack> tracksToDownload)
    {
        if (contentToDownload == null) { return; }

        mCurrentDownloadContent = contentToDownload;
        // Replaces any earlier queue. A null list makes the LinkedBlockingDeque constructor throw.
        setTracksToDownloadQueue(tracksToDownload);

        // An empty track list starts no thread, so no started or finished events are fired.
        if (mTracksToDownloadQueue.size() > 0)
        {
            threadToDownload = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Send start download event
                    fireDownloadEvent(contentToDownload, DOWNLOAD_STATUS.DOWNLOAD_STARTED);
                    // mCurrentDownloadContent is the same object as contentToDownload here, since
                    // it is set just before the thread starts.
                    fireReactDownloadEvent("DOWNLOAD_CONTENT", "DOWNLOAD_CONTENT_STARTED", mCurrentDownloadContent);

                    while (!(mTracksToDownloadQueue.size() <= 0))
                    {
                        // pollFirst yields null when the queue is already empty, which is why the
                        // later steps check the track for null.
                        mCurrentDownloadTrack = mTracksToDownloadQueue.pollFirst();

                        // If it's tracklist, put tracklist_id to track data
                        if (contentToDownload instanceof SWTrackList && mCurrentDownloadTrack != null)
                        {
                            // A track that can't be tagged is skipped. It has already been taken
                            // off the queue, so it is not retried.
                            try {
                                mCurrentDownloadTrack.setTracklist_id(((SWTrackList) contentToDownload).tracklist_id);
                                mCurrentDownloadTrack.setTracklist_title(((SWTrackList) contentToDownload).title);
                            } catch (NullPointerException exc) {
                                SWLog.e("mCurrentDownloadTrack error: "+exc);

                                continue;
                            }
                        }

                        mDownloadTrackFinished = false;

                        int doneProgress = 0;

                        // Wait until the track download finishes or is stopped
                        while (!mDownloadTrackFinished && !mHasBeenDestroyed)
                        {
                            // Allow to be destroyed
                            synchronized (this)
                            {
                                // Only these three statuses end the wait early, and only while
                                // mErrorWhileDownloadContent is set; any other error status keeps
                                // the thread waiting for mDownloadTrackFinished. Inside the
                                // anonymous Runnable, this refers to the Runnable, so that
                                // instance is the lock taken here.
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
                                    downloadTrack(mCurrentDownloadTrack.offline_id, mCurrentDownloadTrack.tracklist_id);
                                    // downloadTrack is asynchronous : the thread can't goes on until it is finished or cancelled
                                }
                            }
                        }

                        if (SWSdk.DEBUG)
                        {
                            SWLog.i("Track download is over. Finished:" + mDownloadTrackFinished + " Destroyed:" + mHasBeenDestroyed + " Track:" + mCurrentDownloadTrack);
                        }

                        // Clearing the stop flag lets the outer loop go on with whatever is still
                        // queued. A stop request affects only the track in progress, and the next
                        // track polled starts normally.
                        if (mHasBeenDestroyed) { mHasBeenDestroyed = false; }

                        // mCurrentTrackHasToBeRemoved is a Boolean unboxed here, so it must hold a
                        // value before the first track ends. It is cleared right after the
                        // deletion so the next track is kept.
                        if (mCurrentTrackHasToBeRemoved) {
                            deleteOfflineTrack(mCurrentDownloadTrack);
                            mCurrentTrackHasToBeRemoved = false;
                        }
                    } // while

                    if (SWSdk.DEBUG) SWLog.i("Thread over.");

                    // A failure takes precedence over success, and both flags are consumed so the
                    // next run starts clean. A cancelled run fires no final event and only clears
                    // contentDownloadHasBeenCanceled. Both Boolean flags are unboxed and need a
                    // value.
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

                    // operationFinished runs on the Handler's thread, not on this one; with no
                    // Handler it is not called at all.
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

}
