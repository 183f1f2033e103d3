/*
 * Answers React Native queries about offline content held by the default SWOfflineManager. It
 * reports whether albums, tracklists or tracks are offline, and returns the stored albums and
 * tracklists as bridge maps and arrays, the offline format and cover paths. Int ids from
 * JavaScript are widened to Long before each lookup. The list getters fall back to an empty array
 * when the manager returns null. The track count method uses SDKModule's shared cached content
 * manager instead of SWOfflineManager.
 */
package com.selrarel.android.sdk.modules

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.selrarel.android.sdk.core.SWOfflineManager
import com.selrarel.android.sdk.core.cache.models.SWCachedContent
import com.selrarel.android.sdk.core.cache.models.SWCachedContentCallType
import com.selrarel.android.sdk.data.media.SWAlbum
import com.selrarel.android.sdk.data.media.SWTrackList
import com.selrarel.android.sdk.tools.toWritableArray

class OfflineModule(private val context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {

    companion object {
        val REACT_CLASS = "OfflineModule"
    }

    override fun getName(): String {
        return REACT_CLASS
    }

    @ReactMethod
    fun isAlbumOffline(albumId: Int, promise: Promise) {
        promise.resolve(SWOfflineManager.getDefault().isOfflineAlbum(albumId.toLong()))
    }

    @ReactMethod
    fun isOfflineTracklist(tracklistId: Int, promise: Promise) {
        promise.resolve(SWOfflineManager.getDefault().isOfflineTracklist(tracklistId.toLong()))
    }

    @ReactMethod
    fun isTracksOffline(tracks: ReadableArray, promise: Promise) {
        // The JavaScript array is passed straight to the manager without conversion.
        promise.resolve(SWOfflineManager.getDefault().isTracksOffline(tracks))
    }

    @ReactMethod
    fun synchronizeAlbum(albumId: Int, promise: Promise) {
        // The synchronization result is not checked; the promise resolves true regardless.
        SWOfflineManager.getDefault().synchronizeAlbum(albumId.toLong())
        promise.resolve(true)
    }

    @ReactMethod
    fun synchronizeTracklist(tracklistId: Int, isPrivate: Boolean, promise: Promise) {
        SWOfflineManager.getDefault().synchronizeTracklist(tracklistId.toLong(), isPrivate)
        promise.resolve(true)
    }

    @ReactMethod
    fun getOfflineAlbum(albumId: Int, promise: Promise) {
        // A missing album resolves null, whereas getOfflineTracklist falls back to an empty map.
        promise.resolve(SWOfflineManager.getDefault().getOfflineAlbum(albumId.toLong())?.toWritableMap())
    }

    @ReactMethod
    fun getAlbumsOffline(promise: Promise) {
        promise.resolve(
            SWOfflineManager.getDefault().albumsOffline?.toWritableArray()
                ?: Arguments.createArray()
        )
    }

    @ReactMethod
    fun getOfflineTracklist(tracklistId: Int, promise: Promise) {
        promise.resolve(SWOfflineManager.getDefault().getOfflineTracklist(tracklistId.toLong())?.toWritableMap() ?: Arguments.createMap())
    }

    @ReactMethod
    fun getTracklistsOffline(promise: Promise) {
        promise.resolve(SWOfflineManager.getDefault().tracklistsOffline?.toWritableArray() ?: Arguments.createArray())
    }

    @ReactMethod
    fun getOfflineFormat(promise: Promise) {
        promise.resolve(SWOfflineManager.getDefault().offlineFormat)
    }

    @ReactMethod
    fun getCoverOfflinePath(contentId: Int, type: String, promise: Promise) {
        // Any type other than exactly "SWAlbum", including an empty or misspelled one, selects
        // SWTrackList.
        val clazz = when (type) {
            "SWAlbum" -> SWAlbum::class.java
            else -> SWTrackList::class.java
        }
        promise.resolve(SWOfflineManager.getDefault().getCoverOfflinePath(contentId.toLong(), clazz))
    }

    /**
     * Get the number of tracks available in cache for the tracklist
     *
     * @param tracklistId The tracklist id
     * @param promise Resolved with the number of tracks available for the tracklist, or null without a cached content manager.
     */
    @ReactMethod
    fun getCountAvailableTracksForContent(tracklistId: Int, promise: Promise) {
        // Starts from a fresh tracklist key, which is replaced by the stored record when the
        // database has one.
        var cachedContent : SWCachedContent = SWCachedContent(tracklistId.toLong(), SWCachedContentCallType.Tracklist);

        //First, load the offline cached content
        var cachedContentFromDB = SDKModule.mCachedContentManager?.retrieveOfflineCachedContent(cachedContent);

        if (cachedContentFromDB != null) {
            cachedContent = cachedContentFromDB
        }

        // If mCachedContentManager is null, the ?. call yields null, so the promise resolves null
        // rather than rejecting.
        promise.resolve(SDKModule.mCachedContentManager?.getCountAvailableTracksForContent(cachedContent));
    }
}
