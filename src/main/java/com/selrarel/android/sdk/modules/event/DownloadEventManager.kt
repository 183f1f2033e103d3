/*
 * Forwards SDK download events to JavaScript through ReactEventSender on the stored React context,
 * sending an empty string whenever the content is null.
 */
package com.selrarel.android.sdk.modules.event

import android.util.Log

import com.facebook.react.bridge.ReactContext
import com.selrarel.android.sdk.interfaces.ReactDownloadEvent
import com.selrarel.android.sdk.tools.ReactEventSender

class DownloadEventManager(
    //which context is being used
    var mReactContext: ReactContext?
) : ReactDownloadEvent {

    override fun onDownloadEvent(eventName: String, state: String, content: Any?) {
        Log.d("SWDebug", "Sending ReactDownloadEvent")
        ReactEventSender.sendReactEvent(mReactContext!!, eventName, state, content ?: "")
    }
}
