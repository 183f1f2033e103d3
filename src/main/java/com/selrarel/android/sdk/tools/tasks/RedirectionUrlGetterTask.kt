/*
 * Resolves a track's cover URL off the main thread and stores the result on the track, using the
 * blocking getRedirectionUrl.
 */
package com.selrarel.android.sdk.tools.tasks

import android.os.AsyncTask
import android.util.Log

import com.selrarel.android.sdk.data.media.SWTrack

class RedirectionUrlGetterTask : AsyncTask<String, Void, String> {
    internal var track:SWTrack

    constructor(track: SWTrack) {
        this.track = track
    }

    override fun doInBackground(vararg params: String?): String? {
        return getRedirectionUrl(track.cover_url_before_redirection)
    }

    override fun onPostExecute(result: String?) {
        super.onPostExecute(result)
        Log.d("Orla", "URL after redirection :" + result)
        // Result can be null after a failed request or an unexpected status, and is passed on
        // unchanged.
        this.track.setCoverFinalUrl(result)
    }
}
