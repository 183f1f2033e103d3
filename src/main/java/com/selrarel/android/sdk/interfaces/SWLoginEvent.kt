/*
 * Callback for a login attempt: success with a possibly null user, or an error.
 */
package com.selrarel.android.sdk.interfaces

import com.selrarel.android.sdk.data.SWError
import com.selrarel.android.sdk.data.SWUser

interface SWLoginEvent {
    fun success(user: SWUser?)
    fun error(error: SWError)
}
