/*
 * Exposes the offline download controls of SWOfflineManager's default instance to React Native
 * JavaScript as promise-returning methods. Every method first calls registerDownloadEvent, so the
 * shared DownloadEventManager listener belongs to the current React context before any offline
 * work starts. The add, delete and synchronize calls resolve true on success and otherwise reject
 * with the code "10007" and an SWError serialized by toJSON. The album add call instead resolves
 * with whatever addAlbumInOffline returns. The setters for Wi-Fi-only sync, offline-only mode and
 * format write straight into the manager, then resolve with the value given or with true.
 */
package com.selrarel.android.sdk.modules

import android.util.Log

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.selrarel.android.sdk.core.SWOfflineManager
import com.selrarel.android.sdk.data.SWError
import com.selrarel.android.sdk.interfaces.ReactDownloadEvent
import com.selrarel.android.sdk.modules.event.DownloadEventManager

class DownloadModule(private val context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {

    companion object {
        /**
         * Name returned by getName, under which JavaScript reaches this module.
         */
        val REACT_CLASS = "DownloadModule"
        /**
         * Created again for each new React context (after a reload), so it holds the context of
         * the module instance that registered it last.
         */
        var downloadEvent: ReactDownloadEvent? = null
    }

    override fun getName(): String {
        return REACT_CLASS
    }

    // Methods to manage the offline state of albums or tracklists

    @ReactMethod
    fun setOfflineAlbum(albumId: Int, promise: Promise) {
        this.registerDownloadEvent()
        // Unlike the other add calls, this one never rejects: the manager's return value is
        // resolved as it is. The Int id from JavaScript is widened to Long.
        promise.resolve(SWOfflineManager.getDefault().addAlbumInOffline(albumId.toLong()))
    }

    @ReactMethod
    fun deleteAlbumFromOffline(albumId: Int, promise: Promise) {
        this.registerDownloadEvent()
        if (SWOfflineManager.getDefault().deleteAlbumFromOffline(albumId.toLong())) {
            promise.resolve(true)
        } else {
            // A false result from the manager becomes a rejection whose code is the string "10007"
            // and whose second argument is the error's toJSON output.
            val error = SWError(10007)
            promise.reject(10007.toString(), error.toJSON())
        }
    }

    @ReactMethod
    fun setOfflineTracklist(trackListId: Int, isPrivate: Boolean, promise: Promise) {
        this.registerDownloadEvent()
        if (SWOfflineManager.getDefault().addTracklistInOffline(trackListId.toLong(), isPrivate)) {
            promise.resolve(true)
        } else {
            val error = SWError(10007)
            promise.reject(10007.toString(), error.toJSON())
        }
    }

    @ReactMethod
    fun deleteTracklistFromOffline(trackListId: Int, promise: Promise) {
        this.registerDownloadEvent()
        if (SWOfflineManager.getDefault().deleteTracklistFromOffline(trackListId.toLong())) {
            promise.resolve(true)
        } else {
            val error = SWError(10007)
            promise.reject(10007.toString(), error.toJSON())
        }
    }

    @ReactMethod
    fun setOfflineFavoriteTracks(track_id: Int, promise: Promise) {
        this.registerDownloadEvent()
        // Favorite-track ids are passed on as Int without being widened to Long.
        if (SWOfflineManager.getDefault().addFavoriteTracksInOffline(track_id)) {
            promise.resolve(true)
        } else {
            val error = SWError(10007)
            promise.reject(10007.toString(), error.toJSON())
        }
    }

    @ReactMethod
    fun deleteFavoriteTracksFromOffline(trackId: Int, promise: Promise) {
        this.registerDownloadEvent()
        if (SWOfflineManager.getDefault().deleteFavoriteTracksFromOffline(trackId)) {
            promise.resolve(true)
        } else {
            val error = SWError(10007)
            promise.reject(10007.toString(), error.toJSON())
        }
    }

    @ReactMethod
    fun synchronizeFavTracks(promise: Promise) {
        this.registerDownloadEvent()
        if (SWOfflineManager.getDefault().synchronizeFavoriteTracksInOffline()) {
            promise.resolve(true)
        } else {
            val error = SWError(10007)
            promise.reject(10007.toString(), error.toJSON())
        }
    }

    @ReactMethod
    fun synchronizeTopTracks(project_id: Int, promise: Promise) {
        this.registerDownloadEvent()
        if (SWOfflineManager.getDefault().synchronizeTopTracksInOffline(project_id)) {
            promise.resolve(true)
        } else {
            val error = SWError(10007)
            promise.reject(10007.toString(), error.toJSON())
        }
    }

    @ReactMethod
    fun setSynchronizationWithWIFI(wifiOnly: Boolean, promise: Promise) {
        // Setter for wifiOnly
        this.registerDownloadEvent()
        // The flag is stored on the shared default manager, so it applies to every caller, and the
        // promise echoes back the value passed in.
        SWOfflineManager.getDefault().synchronizationWithWIFI = wifiOnly
        promise.resolve(wifiOnly)
    }

    @ReactMethod
    fun getSynchronizationWithWIFI(promise: Promise) {
        // Getter for wifiOnly
        this.registerDownloadEvent()
        promise.resolve(SWOfflineManager.getDefault().synchronizationWithWIFI)
    }

    @ReactMethod
    fun setOfflineOnly(offlineOnly: Boolean, promise: Promise) {
        // Setter for offlineOnly
        this.registerDownloadEvent()
        // Stored on the shared manager like the Wi-Fi flag; getOfflineOnly reads back this same
        // property.
        SWOfflineManager.getDefault().forceOffline = offlineOnly
        promise.resolve(offlineOnly)
    }

    @ReactMethod
    fun getOfflineOnly(promise: Promise) {
        // Getter for offlineOnly
        this.registerDownloadEvent()
        promise.resolve(SWOfflineManager.getDefault().forceOffline)
    }

    @ReactMethod
    fun setOfflineFormat(offlineFormat: String, promise: Promise) {
        // Setter for the offline format
        this.registerDownloadEvent()
        // The string is stored without any check, and the promise always resolves true;
        // OfflineModule.getOfflineFormat reads it back.
        SWOfflineManager.getDefault().offlineFormat = offlineFormat
        promise.resolve(true)
    }

    @ReactMethod
    fun purgeAll(promise: Promise) {
        this.registerDownloadEvent()
        // The outcome of purgeAll is not inspected, so the promise resolves true whenever the call
        // returns.
        SWOfflineManager.getDefault().purgeAll()
        promise.resolve(true)
    }

    fun registerDownloadEvent() {
        // Only the first call of a React context creates and registers the listener, in place of
        // the previous context's one; later calls do nothing.
        if ((downloadEvent as? DownloadEventManager)?.mReactContext !== this.context) {
            // The condition compares contexts by reference. After a reload the new module's
            // context is a different object, so the swap runs once. If downloadEvent is null or
            // not a DownloadEventManager, the cast yields null, which never equals the context, so
            // that case also swaps.
            Log.d("Tobin", "register download event")
            // The previous listener is unregistered before the new one is created; on the very
            // first call downloadEvent is still null, and that null is what gets passed.
            SWOfflineManager.getDefault().unregisterReactDownloadEvent(downloadEvent)
            // The new listener captures this module's context, so on later calls in the same
            // context the identity check fails and nothing is recreated.
            downloadEvent = DownloadEventManager(this.context)
            SWOfflineManager.getDefault().registerReactDownloadEvent(downloadEvent)
        }
    }
}
