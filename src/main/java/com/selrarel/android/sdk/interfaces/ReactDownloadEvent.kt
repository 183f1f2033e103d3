/*
 * Callback that receives a download event name, a state string and optional content.
 */
package com.selrarel.android.sdk.interfaces

interface ReactDownloadEvent {
    fun onDownloadEvent(eventName: String, state: String, content: Any?)
}
