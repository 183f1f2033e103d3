/*
 * Holds the string constants that native code uses as event names and state values when it sends
 * events to React. JS receives only the string values, so listeners have to compare against these
 * exact strings.
 */
package com.selrarel.android.sdk.modules.event

class ReactEventTags {

    companion object {
        // player
        const val TRACK_WILL_START_PLAYING = "TRACK_WILL_START_PLAYING"
        const val PLAYQUEUE_DID_CHANGE = "PLAYQUEUE_DID_CHANGE"
        /**
         * Used as the event name, while the state sent with it is the player state's text.
         */
        const val TIME_UPDATE = "TIME_UPDATE"
        const val PLAYER_ERROR = "PLAYER_ERROR"

        // react app plumbing

        const val SUBSCRIPTION = "SUBSCRIPTION"
        /**
         * TokenEventManager sends this as the event name, with TOKEN_FAILED or TOKEN_UPDATED as
         * the state.
         */
        const val REFRESH_TOKEN = "REFRESH_TOKEN"
        const val PLAYER_UPDATE = "PLAYER_UPDATE"
        const val SUBSCRIPTION_EXPIRED = "SUBSCRIPTION_EXPIRED"
        const val TOKEN_FAILED = "TOKEN_FAILED"
        const val TOKEN_UPDATED = "TOKEN_UPDATED"
        /**
         * The value differs from the constant's name: JS sees "NEXT", and PLAYER_UPDATE_PREVIOUS
         * is sent as "PREVIOUS".
         */
        const val PLAYER_UPDATE_NEXT = "NEXT"
        const val PLAYER_UPDATE_PREVIOUS = "PREVIOUS"

        // core events
        const val DOWNLOAD_CONTENT_STARTED = "DOWNLOAD_CONTENT_STARTED"
        const val DOWNLOAD_CONTENT_FAILED = "DOWNLOAD_CONTENT_FAILED"
        const val DOWNLOAD_CONTENT_INQUEUE = "DOWNLOAD_CONTENT_INQUEUE"
        const val DOWNLOAD_CONTENT_FINISHED = "DOWNLOAD_CONTENT_FINISHED"
        const val DOWNLOAD_TRACK = "DOWNLOAD_TRACK"
        const val DOWNLOAD_CONTENT = "DOWNLOAD_CONTENT"
        const val DOWNLOAD_STARTED = "DOWNLOAD_STARTED"
        const val DOWNLOAD_FAILED = "DOWNLOAD_FAILED"
        const val DOWNLOAD_FINISHED = "DOWNLOAD_FINISHED"
        const val REMOVE_STARTED = "REMOVE_STARTED"
        const val REMOVE_FINISHED = "REMOVE_FINISHED"
        const val PURGE_STARTED = "PURGE_STARTED"
        const val PURGE_ALL = "PURGE_ALL"
        const val REMOVE_CONTENT = "REMOVE_CONTENT"
        const val REMOVE_TRACK = "REMOVE_TRACK"
        const val REMOVE_CONTENT_STARTED = "REMOVE_CONTENT_STARTED"
        const val REMOVE_CONTENT_FINISHED = "REMOVE_CONTENT_FINISHED"
        const val PURGE_FINISHED = "PURGE_FINISHED"
        const val PURGE_FAILED = "PURGE_FAILED"

    }
}
