/*
 * Callback carrying a typed response with its JSON text, an error, a preview flag and the request
 * tag.
 */
package com.selrarel.android.sdk.interfaces

import com.selrarel.android.sdk.data.SWError

interface SWPlayTrackResult<T> {
    fun onResponse(response: T?, jsonResult: String, error: SWError?, forcePreview: Boolean, requestTag: Any?)
}
