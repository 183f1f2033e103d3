package com.selrarel.android.sdk.core.cache.services.cache;

import android.os.Handler;
import android.util.Log;

import com.selrarel.android.sdk.core.SWOfflineManager;
import com.selrarel.android.sdk.core.SWPlayer;
import com.selrarel.android.sdk.core.SWSdk;
import com.selrarel.android.sdk.core.cache.models.SWCachedContent;
import com.selrarel.android.sdk.core.cache.models.SWCachedContentTrackLoader;
import com.selrarel.android.sdk.data.SWError;
import com.selrarel.android.sdk.tools.SWLog;

import java.lang.ref.WeakReference;

/**
 * This class is responsible for handling cached content like tracklists and offline mode.
 */
public class SWCachedContentManager {
    private final SWOfflineManager mOfflineManager;
    private final SWPlayer mPlayer;

    private SWCachedPlayqueueController mCachedPlayqueueController;

    /**
     * The delegate is held weakly. The caller must keep its own strong reference, or notifications
     * stop without any error.
     */
    private WeakReference<SWCachedContentManagerDelegate> mDelegate = new WeakReference<SWCachedContentManagerDelegate>(null);

    /**
     * Created on the constructing thread's looper; the delayed retry below runs on that thread.
     */
    private Handler mHandler = new Handler();
    private Boolean isRetryingDownload = false; // Flag to avoid multiple request for download from SWCachedPlayqueueController

    /**
     * {@link #SWCachedContentManager(SWPlayer, SWOfflineManager)} The player instance to use
     * for managing content
     *
     * @param player             {@link com.selrarel.android.sdk.core.SWPlayer} reference.
     * @param offlineManager     {@link com.selrarel.android.sdk.core.SWOfflineManager} reference.
     */
    public SWCachedContentManager(SWPlayer player, SWOfflineManager offlineManager) {
        mPlayer = player;
        mOfflineManager = offlineManager;
    }

    /**
     * {@link #getDelegate()}
     *
     * @return Instance of the delegate
     */
    public SWCachedContentManagerDelegate getDelegate() {
        return mDelegate.get();
    }

    /**
     * Sets the delegate instance pointer.
     *
     * @param delegate Delegate to notify about cached content changes.
     */
    public void setDelegate(SWCachedContentManagerDelegate delegate) {
        mDelegate = new WeakReference<SWCachedContentManagerDelegate>(delegate);
    }

    /**
     * Adds cached content to offline list.
     *
     * @param content The content to add to offline.
     */
    public void addCachedContentInOffline(final SWCachedContent content) {
        if (SWSdk.DEBUG)
            Log.v("selrarel-cache", "ContentManager | addCachedContentInOffline " + content);
        // Marking the content permanent before saving keeps it from being deleted by
        // playqueueCachedContentWillStopPlaying and by retrieveOfflineCachedContent, which both
        // drop temporary entries.
        content.isTemporaryCached = false;

        mOfflineManager.addCachedContentInOffline(content);
    }

    /**
     * Remove cached content from offline. Handles removal of permanently
     * downloaded tracklists as well.
     *
     * @param content Content to remove from offline.
     */
    public void removeCachedContentFromOffline(final SWCachedContent content) {
        // The flag on the passed object decides which delete path is used, not the flag of the
        // stored entry.
        if (content.isTemporaryCached)
            mOfflineManager.deleteCachedContentFromOffline(content);
        else {
            mOfflineManager.deletePermanentCachedContentFromOffline(content);
        }
    }

    /**
     * Retrieves offline cached content from local storage.
     *
     * @param cachedContentToRetrieve The reference content to match with the offline
     *                                one.
     * @return {@link com.selrarel.android.sdk.core.cache.models.SWCachedContent}.
     */
    public SWCachedContent retrieveOfflineCachedContent(final SWCachedContent cachedContentToRetrieve) {
        SWCachedContent offlineContent = mOfflineManager.getOfflineCachedContent(cachedContentToRetrieve.getServiceId(), cachedContentToRetrieve.getCallType(), null);
        // A stored temporary entry is removed and reported as absent, so only permanent entries
        // are returned.
        if (offlineContent != null && offlineContent.isTemporaryCached) {
            removeCachedContentFromOffline(cachedContentToRetrieve);
            return null;
        }
        return offlineContent;
    }

    /**
     * Checks if content has been permanently cached for offline mode.
     *
     * @return boolean indicating whether the content is cached.
     */
    public Boolean isCachedContentPermanentlyCached(SWCachedContent cachedContentToRetrieve) {
        SWCachedContent offlineCachedContent = mOfflineManager.getOfflineCachedContent(cachedContentToRetrieve.getServiceId(), cachedContentToRetrieve.getCallType(), false);

        return (offlineCachedContent != null && offlineCachedContent.isTemporaryCached == false);
    }

    /**
     * Method used to add preloaded cached content.
     *
     * @param content The content to add to offline. This content should be already downloaded
     *                or loaded before inserting it inside the offline.
     */
    public void addAndPreloadCachedContent(final SWCachedContent content) {
        if (SWSdk.DEBUG)
            Log.v("selrarel-cache", "ContentManager | addAndPreloadCachedContent " + content);
        // Saved before the request so the entry exists offline while loading, then saved again
        // with the fetched content.
        addCachedContentInOffline(content);

        SWCachedContentTrackLoader.getNewTracksFromService(content, new SWCachedContentTrackLoader.TrackLoaderCallback() {
            @Override
            public void onNewContentReceived(Object newTracksContent) {
                content.setContent(newTracksContent);
                addCachedContentInOffline(content);
            }

            @Override
            public void onError(SWError error) {
                // On failure, earlier stored tracks are kept; only an entry with nothing to play
                // is removed.
                if (content.getTracks().size() == 0)
                    removeCachedContentFromOffline(content);

                SWLog.w("> addAndPreloadCachedContent failed with error " + error);
            }
        });
    }

    /**
     * Starts the playing of the cached content.
     *
     * @param content {@link com.selrarel.android.sdk.core.cache.models.SWCachedContent}
     *                to play.
     */
    public void playCachedContent(SWCachedContent content) {
        // Stopping first lets the previous controller report its stop, which may delete its
        // temporary content. It also unregisters that controller's player listener before a new
        // one registers.
        stopCachedContent();
        if (SWSdk.DEBUG)
            Log.v("selrarel-cache", "ContentManager | playCachedContent " + content);

        // The controller works on its own copy. Its changes reach offline storage only through the
        // delegate callbacks below.
        mCachedPlayqueueController = new SWCachedPlayqueueController(mPlayer, content);
        mCachedPlayqueueController.setDelegate(mCachedPlayqueueDelegate);
        // The queue must be filled before start(), because start() may call playFrom(0) at once.
        mPlayer.emptyPlayqueue();
        mPlayer.addTracks(content.getTracks());

        mCachedPlayqueueController.start();
    }

    /**
     * Stops playing of cached content.
     */
    public void stopCachedContent() {
        if (mCachedPlayqueueController != null) {
            if (SWSdk.DEBUG)
                Log.v("selrarel-cache", "ContentManager | stopCachedContent");
            mCachedPlayqueueController.stop();
            mCachedPlayqueueController = null;
        }
    }

    /**
     * Freezes a tracklist by ID.
     *
     * @param tracklistId ID of tracklist to freeze.
     */
    public void freezeTrackListById(long tracklistId) {
        mOfflineManager.freezeTrackListById(tracklistId);
    }

    /**
     * Unfreezes tracklist by ID.
     *
     * @param tracklistId ID of tracklist to unfreeze.
     */
    public void unFreezeTrackListById(long tracklistId) {
        mOfflineManager.unFreezeTrackListById(tracklistId);
    }

    public int getCountAvailableTracksForContent(SWCachedContent cachedContent) {
        return mOfflineManager.getCountAvailableTracksForContent(cachedContent);
    }


    /////////////////////////////////////////////////////////////////////
    // Delegate declaration ///////////////////////////////////////// //
    /////////////////////////////////////////////////////////////////////

    /**
     * Delegate used to listen for content changes.
     */
    private final SWCachedPlayqueueControllerDelegate mCachedPlayqueueDelegate = new SWCachedPlayqueueControllerDelegate() {

        @Override
        public void playqueueCachedContentDidChange(SWCachedContent cachedContent) {
            if (SWSdk.DEBUG)
                Log.v("selrarel-cache", "ContentManager | playqueueCachedContentDidChange (" + cachedContent.getTracks().size() + "): " + cachedContent);
            // Every change is persisted before the outer delegate is notified.
            mOfflineManager.addCachedContentInOffline(cachedContent);
            if (mDelegate.get() != null)
                mDelegate.get().playqueueCachedContentDidChange(cachedContent);
        }

        @Override
        public void playqueueCachedContentWillStopPlaying(SWCachedContent cachedContent) {
            if (SWSdk.DEBUG)
                Log.v("selrarel-cache", "ContentManagerSWCachedContentManager | playqueueCachedContentWillStopPlaying. Delete?" + cachedContent.isTemporaryCached);
            if (cachedContent.isTemporaryCached)
                mOfflineManager.deleteCachedContentFromOffline(cachedContent);
        }

        @Override
        public void downloadOfAdditionalTracksDidFail(SWError error) {
            SWLog.e("ContentManager | downloadOfAdditionalTracksDidFail: " + error + "Will retry in 7 seconds.");

            // Only one retry is pending at a time; failures within the 7-second wait add no
            // further retry. The retry does nothing if playback was stopped in the meantime.
            if (isRetryingDownload)
                return;
            isRetryingDownload = true;
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    isRetryingDownload = false;

                    if (mCachedPlayqueueController != null)
                        mCachedPlayqueueController.downloadAdditionalTracksIfNecessary();
                    mHandler.removeCallbacks(this);
                }
            }, 7000);
        }

    };

}
