/*
 * Keeps a rolling window of cached tracks in step with what the player is playing. start registers
 * a player listener and either plays at once or first fetches more tracks. After that, each
 * playback or playqueue change while online rebuilds the window from the current track, deletes
 * temporary offline copies of tracks that dropped out, and asks for more tracks when few remain.
 * Results and failures go to a weakly held delegate as copies of the cached content, and stop
 * hands it a final copy before clearing the player.
 */
package com.selrarel.android.sdk.core.cache.services.cache;

import android.util.Base64;
import android.util.Log;

import com.selrarel.android.sdk.core.SWOfflineManager;
import com.selrarel.android.sdk.core.SWPlayer;
import com.selrarel.android.sdk.core.SWSdk;
import com.selrarel.android.sdk.core.cache.models.SWCachedContent;
import com.selrarel.android.sdk.core.cache.models.SWCachedContentTrackLoader;
import com.selrarel.android.sdk.data.SWError;
import com.selrarel.android.sdk.data.media.SWTrack;
import com.selrarel.android.sdk.interfaces.SWPlayerEvent;
import com.selrarel.android.sdk.tools.SWLog;
import com.selrarel.android.sdk.tools.SWModelUtils;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * This is the class that manages cached playlist content.
 */
public class SWCachedPlayqueueController {
    /**
     * The controller's own SWCachedContent, built by the copy constructor; the window and fetched
     * content are updated on it.
     */
    private SWCachedContent mCachedContent;
    private SWPlayer mPlayer;
    /**
     * Held weakly, so the controller does not keep its delegate alive; every call site checks
     * get() for null first.
     */
    private WeakReference<SWCachedPlayqueueControllerDelegate> mDelegate = new WeakReference<SWCachedPlayqueueControllerDelegate>(null);
    /**
     * True from the moment a fetch starts until either callback runs, so only one fetch is in
     * flight at a time.
     */
    private Boolean isDownloading = false;

    /**
     * Constructor.
     *
     * @param player        The player instance to use
     * @param cachedContent Cached content to play.
     */
    SWCachedPlayqueueController(SWPlayer player, SWCachedContent cachedContent) {
        if (SWSdk.DEBUG)
            Log.v("selrarel-cache", "PlayqueueController | init");

        mPlayer = player;
        mCachedContent = new SWCachedContent(cachedContent);
    }

    /**
     * Gets the delegate.
     *
     * @return {@link SWCachedPlayqueueControllerDelegate}
     */
    public SWCachedPlayqueueControllerDelegate getDelegate() {
        return mDelegate.get();
    }

    /**
     * Set delegate.
     *
     * @param delegate {@link SWCachedPlayqueueControllerDelegate} Delegate to set.
     */
    public void setDelegate(SWCachedPlayqueueControllerDelegate delegate) {
        mDelegate = new WeakReference<SWCachedPlayqueueControllerDelegate>(delegate);
    }

    /**
     * Starts cached playqueue.
     */
    public void start() {
        if (SWSdk.DEBUG)
            Log.v("selrarel-cache", "PlayqueueController | start");
        mPlayer.registerPlayerEvent(mPlayerEventsListener);

        mPlayer.setCurrentContentId(mCachedContent.getServiceId());

        // needToDownloadMoreTracks is true when the cached list has at most
        // minCachedTracksBeforeRefresh tracks. With the default of 5, content holding 5 tracks is
        // fetched first and plays from the start afterwards, while content holding 6 plays
        // immediately.
        if (mCachedContent.needToDownloadMoreTracks()) {
            downloadAdditionalTracksIfNecessary(true);
        } else {
            mPlayer.resetSkippedOfflineTracksIndexes();
            mPlayer.playFrom(0, null);
        }
    }

    /**
     * Stops cached playqueue.
     */
    public void stop() {
        if (SWSdk.DEBUG)
            Log.v("selrarel-cache", "PlayqueueController | stop");

        // The delegate is told before the player is cleared, and it gets a copy rather than the
        // controller's own object.
        if (mDelegate.get() != null)
            mDelegate.get().playqueueCachedContentWillStopPlaying(new SWCachedContent(mCachedContent));
        // Unregistering first keeps playqueue events caused by the stop and empty below out of
        // updateCachedTracksQueue.
        mPlayer.unregisterPlayerEvent(mPlayerEventsListener);
        mPlayer.stop();
        mPlayer.emptyPlayqueue();
        mPlayer.setCurrentContentId(0);
    }

    /*
     * Download additional tracks for cached playqueue.
     */
    public void downloadAdditionalTracksIfNecessary() {
        downloadAdditionalTracksIfNecessary(false);
    }

    /**
     * The flag decides whether playback restarts from index 0 once new tracks arrive. start passes
     * true, and the public overload, used by every other path, passes false.
     */
    private void downloadAdditionalTracksIfNecessary(final Boolean playFromStartAfterDownload) {
        if (!mCachedContent.needToDownloadMoreTracks())
            return;
        // Check if we already download content
        if (isDownloading) {
            return;
        }

        if (SWSdk.DEBUG)
            Log.v("selrarel-cache", "PlayqueueController | downloadAdditionalTracks (" + mPlayer.getPlayqueue().size() + ") (play:" + playFromStartAfterDownload + ")");

        isDownloading = true;

        SWCachedContentTrackLoader.getNewTracksFromService(mCachedContent, new SWCachedContentTrackLoader.TrackLoaderCallback() {
            @Override
            public void onNewContentReceived(Object newTracksContent) {
                isDownloading = false;

                // The received model replaces the stored content, and its tracks are appended to
                // the player's queue rather than replacing it.
                mCachedContent.setContent(newTracksContent);
                mPlayer.addTracks(SWModelUtils.getContentTracks(newTracksContent));

                // In debug builds each received track's id is Base64-decoded and logged with its
                // title, for inspection only.
                if (SWSdk.DEBUG) {
                    List<SWTrack> tracks = SWModelUtils.getContentTracks(newTracksContent);
                    for (int i = 0; i < tracks.size(); i++) {
                        try {
                            byte[] data = Base64.decode(String.valueOf(tracks.get(i).track_id), Base64.DEFAULT);
                            String text = new String(data, "UTF-8");
                            SWLog.d("Debug stat - received - title: " + tracks.get(i).title + " | decodedID: " + text);

                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }
                if (playFromStartAfterDownload)
                    mPlayer.playFrom(0, null);
            }

            @Override
            public void onError(SWError error) {
                // The flag is cleared before the delegate is told, so a retry started from the
                // delegate is not refused as a duplicate.
                isDownloading = false;

                if (mDelegate.get() != null)
                    mDelegate.get().downloadOfAdditionalTracksDidFail(error);
            }
        });
    }

    /**
     * Method used to update the current cached track queue based on the
     * currently played track and the new tracks loaded after.
     */
    private void updateCachedTracksQueue() {
        final List<SWTrack> playerPlayqueue = mPlayer.getPlayqueue();

        if (playerPlayqueue.size() == 0)
            return;

        // If the current track is not in the queue, indexOf gives -1 and the window starts at the
        // head.
        int startPosition = playerPlayqueue.indexOf(mPlayer.getTrack());
        if (startPosition == -1) startPosition = 0;
        List<SWTrack> tracksToCache = new CopyOnWriteArrayList<SWTrack>();

        // With repeat-all the window always starts at the head of the queue, whatever track is
        // playing.
        if (mPlayer.getCurrentRepeatState() == SWPlayer.REPEAT_STATE.REPEAT_ALL)
            startPosition = 0;

        // Takes at most maxCachedTracks tracks from startPosition onward. For example, a 15-track
        // queue playing index 4 with the default limit of 10 caches indexes 4 to 13.
        for (int i = startPosition; i < playerPlayqueue.size(); i++) {
            SWTrack currentTrack = playerPlayqueue.get(i);
            if (tracksToCache.size() < mCachedContent.maxCachedTracks) {
                tracksToCache.add(currentTrack);
            }
            startPosition++;
            if (startPosition >= playerPlayqueue.size()) startPosition = 0;
        }
        // The previous window is read before setTracks so that tracks which dropped out can be
        // found.
        List<SWTrack> oldCached = mCachedContent.getTracks();
        mCachedContent.setTracks(tracksToCache);

        for (SWTrack cached : oldCached) {
            // Only temporary content deletes the offline copy of a dropped track, and only when
            // that track is currently stored offline.
            if (tracksToCache.indexOf(cached) == -1 && SWOfflineManager.getDefault().isTrackOffline(cached.track_id) && mCachedContent.isTemporaryCached) {
                SWOfflineManager.getDefault().deleteOfflineTrack(cached);
            }
        }
        // After trimming, a window of minCachedTracksBeforeRefresh or fewer tracks triggers a
        // fetch.
        downloadAdditionalTracksIfNecessary();

        if (mDelegate.get() != null)
            mDelegate.get().playqueueCachedContentDidChange(new SWCachedContent(mCachedContent));
    }


    /////////////////////////////////////////////////////////////////////
    // Player Events Listener /////////////////////////////////////// //
    /////////////////////////////////////////////////////////////////////

    /**
     * Declaration of the player event listeners for cached playqueue.
     */
    private final SWPlayerEvent mPlayerEventsListener = new SWPlayerEvent() {

        @Override
        public void onChromecastPlayerUpdate(JSONObject currentState) {

        }

        @Override
        public void onTimeUpdate(SWPlayer.PLAYER_STATE state, int position, int duration) {
        }

        @Override
        public void onBufferUpdate(int percentage) {
        }

        @Override
        public void onFinished() {
        }

        @Override
        public void onPlaybackError(Exception mediaPlayerError) {
        }

        @Override
        public void onPrevious() {

        }

        @Override
        public void onNext() {

        }

        @Override
        public void onPlayback(SWTrack track) {
            // Window updates run only while the offline manager reports a Wi-Fi or mobile
            // connection; in any other network state playback leaves the cache untouched.
            if (SWOfflineManager.getDefault().getNetworkState() == SWOfflineManager.SWDownload.NETWORK_WIFI_CONNECTION ||
                    SWOfflineManager.getDefault().getNetworkState() == SWOfflineManager.SWDownload.NETWORK_MOBILE_CONNECTION) {
                updateCachedTracksQueue();
            }
        }

        @Override
        public void onPlayqueueChanged(List<SWTrack> playqueue) {
            // Same network rule as onPlayback, so a queue change while offline neither trims the
            // window nor fetches.
            if (SWOfflineManager.getDefault().getNetworkState() == SWOfflineManager.SWDownload.NETWORK_WIFI_CONNECTION ||
                    SWOfflineManager.getDefault().getNetworkState() == SWOfflineManager.SWDownload.NETWORK_MOBILE_CONNECTION) {
                updateCachedTracksQueue();
            }
        }

        @Override
        public void onNextPressed() {
            // Do nothing
        }

        @Override
        public void onPreviousPressed() {
            // Do nothing
        }

    };
}
