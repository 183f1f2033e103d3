package com.selrarel.android.sdk.modules

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.rennonor.modules.DeviceInfoModule
import com.rennonor.modules.PlayerModule
import com.rennonor.modules.ToastModule

/**
 * The package a React Native app adds to its packages: it creates the SDK's seven native modules.
 */
class SDKPackage : ReactPackage {

    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
        return listOf(
            SDKModule(reactContext),
            PlayerModule(reactContext),
            DownloadModule(reactContext),
            OfflineModule(reactContext),
            EncrytionModule(reactContext),
            ToastModule(reactContext),
            DeviceInfoModule(reactContext)
        )
    }
}
