/*
 * Exposes a promise-based JavaScript call, under the name DeviceInfoModule, that returns the SDK's
 * device info as a string.
 */
package com.rennonor.modules

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.selrarel.android.sdk.core.SWSdk

class DeviceInfoModule(private val context: ReactApplicationContext):ReactContextBaseJavaModule(context){
    companion object{
        const val REACT_CLASS= "DeviceInfoModule"
    }

    @ReactMethod
    fun getDeviceInfo(promise: Promise){
    // The SDK's default instance is given this React context before the device info is read.
    SWSdk.getDefault().context = context
        promise.resolve(SWSdk.getDeviceInfo(context).toString())
    }
    override fun getName(): String {

        return REACT_CLASS
    }
}
