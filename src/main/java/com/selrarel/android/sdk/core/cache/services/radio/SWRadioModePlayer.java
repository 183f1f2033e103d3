/*
 * Watches a player's playback events and, each time a track starts, either skips it or trims the
 * play queue. When there is no network, a track without offline rights is skipped. When the
 * network is up, every track queued before the current one is removed. startRadioMode registers
 * the single inner listener with the player and stopRadioMode unregisters that same instance. Of
 * all the callbacks, only onPlayback does any work.
 */
package com.selrarel.android.sdk.core.cache.services.radio;

import com.selrarel.android.sdk.core.SWOfflineManager;
import com.selrarel.android.sdk.core.SWPlayer;
import com.selrarel.android.sdk.core.cache.models.SWCachedContent;
import com.selrarel.android.sdk.core.cache.services.cache.SWCachedContentManager;
import com.selrarel.android.sdk.data.media.SWTrack;
import com.selrarel.android.sdk.interfaces.SWPlayerEvent;

import java.util.List;

import org.json.JSONObject;

public class SWRadioModePlayer {

  private SWPlayer mPlayer;
  private SWCachedContentManager mCachedContentManager;
  private SWCachedContent mCachedContent;
  /**
   * The listener is created once and kept in a field so that stopRadioMode unregisters exactly the
   * object that startRadioMode registered.
   */
  private SWPlayerEvent mPlayerEventsListener = new PlayerEventsListener();


  public SWRadioModePlayer(SWPlayer player) {
    this.mPlayer = player;
  }

  public void startRadioMode() {
    mPlayer.registerPlayerEvent(mPlayerEventsListener);
  }

  public void stopRadioMode() {
    mPlayer.unregisterPlayerEvent(mPlayerEventsListener);
  }


  private class PlayerEventsListener implements SWPlayerEvent {

    @Override public void onFinished() {

    }

    @Override public void onPlaybackError(Exception playerError) {

    }

    /**
     * When offline, a track with right_offline false is skipped through next(). Any other track
     * plays with the queue left as it is. When online, the tracks ahead of the current one are
     * removed: with queue [A, B, C] and C starting, the index is 2, so A and B are removed.
     */
    @Override
    public void onPlayback(SWTrack track) {

      List<SWTrack> playQueue = mPlayer.getPlayqueue();

      int networkState = SWOfflineManager.getDefault().getNetworkState();

      // network state 0 means no connection
      if (track.right_offline == false && networkState == SWOfflineManager.SWDownload.NETWORK_NO_CONNECTION) {
        mPlayer.next();
        return;
      }
      // Offline but allowed offline: the track keeps playing and the queue is not trimmed.
      if (networkState == SWOfflineManager.SWDownload.NETWORK_NO_CONNECTION) {
        return;
      }

      Integer indexCurrentTrack = playQueue.indexOf(track);
      // A track missing from the queue gives -1 from indexOf. Mapping it to 0 makes the loop below
      // remove nothing.
      if (indexCurrentTrack == -1) indexCurrentTrack = 0;

      // drop the tracks already played before the current one
      for (Integer i = 0; i < indexCurrentTrack && i < playQueue.size(); i++) {
        mPlayer.removeTrack(playQueue.get(i));
      }
    }

    @Override public void onPlayqueueChanged(List<SWTrack> playqueue) {

    }

    @Override public void onPrevious() {

    }

    @Override public void onPreviousPressed() {

    }

    @Override public void onNext() {

    }

    @Override public void onNextPressed() {

    }

    @Override
    public void onTimeUpdate(SWPlayer.PLAYER_STATE playerState, int positionInMs, int durationInMs) {

    }

    @Override public void onBufferUpdate(int value) {

    }

    @Override public void onChromecastPlayerUpdate(JSONObject chromecastPlayerUpdate) {

    }
  }
}
