/*
 * Bridges React Native calls to the shared SWPlayer instance: each method passes its arguments on,
 * then resolves the promise with true or with the value it read. Most methods first call
 * registerPlayerEvent, which attaches one PlayerEventManager to the player the first time any of
 * them runs. getVolumeMax, resume, setReactContext, createStat and pushOfflineStat do not call it.
 * The listener lives in the companion object, so every instance of the module shares it, and it is
 * built with whatever context the module held on that first call.
 */
package com.rennonor.modules

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.selrarel.android.sdk.core.SWOfflineManager
import com.selrarel.android.sdk.core.SWPlayer
import com.selrarel.android.sdk.data.media.SWAlbum
import com.selrarel.android.sdk.interfaces.SWPlayerEvent
import com.selrarel.android.sdk.modules.event.PlayerEventManager
import com.selrarel.android.sdk.tools.convertMapToJsonObject
import org.json.JSONException

class PlayerModule(private var context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {



        companion object {

            val REACT_CLASS = "PlayerModule"
            /**
             * Stays null until registerPlayerEvent first runs; once it is non-null, later calls do
             * not register again.
             */
            var playerEvent: SWPlayerEvent? = null
        }
        override fun getName(): String {

            return REACT_CLASS
        }
        @ReactMethod
        fun playTrack(trackId: Int, tracklistId: Int?, forcePreview: Boolean, promise: Promise) {
            registerPlayerEvent()
            SWPlayer.getDefault().playTrack(trackId.toLong(), tracklistId, forcePreview, "")
            promise.resolve(true)


        }

        @ReactMethod
        fun getVolume(promise: Promise) {
            registerPlayerEvent()

            promise.resolve(SWPlayer.getDefault().getVolumeSound())

        }

        @ReactMethod
        fun setVolume(value: Float, promise: Promise) {
            registerPlayerEvent()

            SWPlayer.getDefault().setVolumeSound(value)
            promise.resolve(true)

        }
        @ReactMethod
        fun getVolumeMax(promise: Promise) {
            promise.resolve(SWPlayer.getDefault().getVolumeSoundMax())
        }

        @ReactMethod
        fun playSongWithStream(stream: String, streamTitle: String, streamAlbum: String, streamCover: String, promise: Promise) {
            registerPlayerEvent()

            SWPlayer.getDefault().playSongWithStream(stream, streamTitle, streamAlbum, streamCover)
            promise.resolve(true)
        }

        @ReactMethod
        fun pause(promise: Promise) {
            registerPlayerEvent()

            SWPlayer.getDefault().pause()
            promise.resolve(true)
        }

        @ReactMethod
        fun resume(promise: Promise) {
            SWPlayer.getDefault().resume()
            promise.resolve(true)
        }

        @ReactMethod
        @Throws(JSONException::class)
        fun playAlbum(albumMap: ReadableMap, promise: Promise) {
            registerPlayerEvent()

            // The JavaScript map becomes a JSON object and then a string for the SWAlbum
            // constructor; a JSONException thrown here is not caught in this method, so the
            // promise below is not resolved.
            val album = SWAlbum(albumMap.convertMapToJsonObject().toString())
            SWPlayer.getDefault().playAlbum(album)
            promise.resolve(true)

        }

        @ReactMethod
        fun playTracklist(tracklistId: Int, promise: Promise) {
            registerPlayerEvent()

            SWPlayer.getDefault().playTracklist(tracklistId.toLong())
            promise.resolve(true)

        }

        @ReactMethod
        fun next(promise: Promise) {
            registerPlayerEvent()

            SWPlayer.getDefault().next()
            promise.resolve(true)

        }

        @ReactMethod
        fun stop(promise: Promise) {
            registerPlayerEvent()

            SWPlayer.getDefault().stop()
            promise.resolve(true)

        }

        @ReactMethod
        fun previous(promise: Promise) {
            registerPlayerEvent()

            SWPlayer.getDefault().previous()
            promise.resolve(true)

        }

        @ReactMethod
        fun seekTo(ms: Int, promise: Promise) {
            registerPlayerEvent()

            // The argument is multiplied by 1000 before it reaches the player, so 5 is passed on
            // as 5000.
            SWPlayer.getDefault().seekTo(ms * 1000)
            promise.resolve(true)

        }
        @ReactMethod
        fun setReactContext(reactContext:ReactApplicationContext) {
            // Only affects a registration that has not happened yet; a listener already registered
            // keeps the context it was built with.
            context = reactContext;
        }

        @ReactMethod
        fun createStat(status: String) {
            SWPlayer.getDefault().createStat(status)
        }

        @ReactMethod
        fun pushOfflineStat() {
            SWOfflineManager.getDefault().getAndSendOfflineStats()
        }

        /**
         * Check-then-set on the shared field: only the first call builds the PlayerEventManager
         * and hands it to the player.
         */
        fun registerPlayerEvent() {
            if (playerEvent == null) {
                playerEvent = PlayerEventManager(context)
                SWPlayer.getDefault().registerPlayerEvent(playerEvent)
            }
        }


}
