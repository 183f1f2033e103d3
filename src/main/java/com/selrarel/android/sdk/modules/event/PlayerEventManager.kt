/*
 * Turns SWPlayer callbacks into React player events, each sending an event name, a state string
 * and a payload through ReactEventSender on the stored context. Playback start, errors, time
 * updates and play queue changes are forwarded; buffering, Chromecast, finish and next/previous
 * callbacks do nothing.
 */
package com.selrarel.android.sdk.modules.event

import android.util.Log

import com.facebook.react.bridge.ReactContext
import com.selrarel.android.sdk.core.SWPlayer.PLAYER_STATE
import com.selrarel.android.sdk.data.SWError
import com.selrarel.android.sdk.data.media.SWTrack
import com.selrarel.android.sdk.interfaces.SWPlayerEvent
import com.selrarel.android.sdk.tools.ReactEventSender

import org.json.JSONObject

class PlayerEventManager(var mReactContext: ReactContext?) : SWPlayerEvent {

    override fun onPlayback(track: SWTrack?) {
        Log.d("SWDebug", "onPlayback")
        // The event name and the state are both TRACK_WILL_START_PLAYING, and the payload is the
        // track's lightObjectForEvent.
        ReactEventSender.sendReactPlayerEvent(
            mReactContext!!, ReactEventTags.TRACK_WILL_START_PLAYING,
            ReactEventTags.TRACK_WILL_START_PLAYING,
            track!!.lightObjectForEvent
        )
    }

    override fun onPlaybackError(playerError: Exception?) {
        Log.d("SWDebug", "onPlaybackError")
        val errorMap: HashMap<String, Any?>

        // An SWError keeps its own message and code; any other exception, or null, sends its
        // toString text or the fallback text with code 1000.
        if (playerError is SWError) {
            errorMap = hashMapOf(
                "errorMessage" to (playerError.errorMessage ?: "Player error null"),
                "code" to playerError.code
            )
        } else {
            errorMap = hashMapOf(
                "errorMessage" to (playerError?.toString() ?: "Player error null"),
                "code" to 1000
            )
        }
        Log.d("SWDebug", "onPlaybackError errorMap $errorMap")
        ReactEventSender.sendReactPlayerEvent(
            mReactContext!!, ReactEventTags.PLAYER_ERROR,
            ReactEventTags.PLAYER_ERROR,
            errorMap
        )
    }

    override fun onTimeUpdate(playerState: PLAYER_STATE?, positionInMs: Int, durationInMs: Int) {
        Log.d("SWDebug", "onTimeUpdate $positionInMs $durationInMs")
        var timeMap = mapOf<String, Any>()
        // A null state or the music-end state sends an empty map, so JS receives no times once
        // playback has ended.
        if (playerState != null && playerState != PLAYER_STATE.PLAYER_STATE_MUSIC_END) {
            // Integer division truncates to whole seconds: positionInMs 61999 and durationInMs
            // 180500 give currentTime 61 and totalTime 180.
            timeMap = mapOf("currentTime" to positionInMs / 1000, "totalTime" to durationInMs / 1000)
        }
        ReactEventSender.sendReactPlayerEvent(
            mReactContext!!, ReactEventTags.TIME_UPDATE,
            playerState?.toString() ?: "",
            timeMap
        )
    }

    override fun onPlayqueueChanged(playqueue: List<SWTrack>?) {
        Log.d("SWDebug", "onPlayqueueChanged")
        ReactEventSender.sendReactPlayerEvent(
            mReactContext!!, ReactEventTags.PLAYQUEUE_DID_CHANGE,
            ReactEventTags.PLAYQUEUE_DID_CHANGE, playqueue!!
        )
    }

    override fun onBufferUpdate(progress: Int) {
        // not forwarded to react
    }

    override fun onChromecastPlayerUpdate(json: JSONObject?) {
        // nothing react way yet
    }

    override fun onFinished() {
        //react has no such notion
    }

    override fun onNext() {
        //react has no such notion
    }

    override fun onNextPressed() {
        //react has no such notion
    }

    override fun onPrevious() {
        //react has no such notion
    }

    override fun onPreviousPressed() {
        //react has no such notion
    }
}
