/*
 * Forwards string encryption and decryption from React Native to the default SWOfflineManager.
 * Each promise resolves with the manager's result.
 */
package com.selrarel.android.sdk.modules

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.selrarel.android.sdk.core.SWOfflineManager

class EncrytionModule(private val context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {

    companion object {
        val REACT_CLASS = "EncrytionModule"
    }

    override fun getName(): String {
        return REACT_CLASS
    }

    // Encryption functions

    @ReactMethod
    fun encryptString(stringToEncrypt: String, promise: Promise) {
        // The encrypted value is resolved just as it is returned; this method has no rejection
        // path.
        promise.resolve(SWOfflineManager.getDefault().encryptString(stringToEncrypt))
    }

    @ReactMethod
    fun decryptString(stringToDecrypt: String, promise: Promise) {
        // Like encryptString, it resolves the manager's result unchanged, null included.
        promise.resolve(SWOfflineManager.getDefault().decryptString(stringToDecrypt))
    }
}
