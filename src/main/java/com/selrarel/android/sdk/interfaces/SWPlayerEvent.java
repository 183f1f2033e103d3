/*
 * Listener contract for player events: position and buffer progress, the track now playing,
 * playback errors, previous and next moves and presses, end of playback, queue changes as the full
 * list, and Chromecast position updates passed through as a raw JSONObject.
 */
package com.selrarel.android.sdk.interfaces;

import com.selrarel.android.sdk.core.SWPlayer;
import com.selrarel.android.sdk.data.media.SWTrack;

import java.util.List;

import org.json.JSONObject;

public interface SWPlayerEvent {

    void onTimeUpdate(final SWPlayer.PLAYER_STATE state, final int currentPosition, final int trackDuration);
    void onBufferUpdate(final int buffer);
    void onPlayback(final SWTrack currentTrack);
    void onPlaybackError(final Exception playbackException);
    void onPrevious();
    void onNext();
    void onPreviousPressed();
    void onNextPressed();
    void onFinished();
    void onPlayqueueChanged(final List<SWTrack> fullPlayqueue);

    void onChromecastPlayerUpdate(final JSONObject playPosition);

}
