/*
 * Shows Android toasts on request from JavaScript and exports the two toast lengths as the
 * constants SHORT and LONG, so callers can pass them back as the duration.
 */
package com.rennonor.modules

import android.widget.Toast
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.util.HashMap

class ToastModule(reactContext: ReactApplicationContext) :ReactContextBaseJavaModule(reactContext) {

   override fun getConstants():Map<String, Any>? {
       val map = HashMap<String, Any>()
       map[DURATION_SHORT_KEY] = Toast.LENGTH_SHORT
       map[DURATION_LONG_KEY] = Toast.LENGTH_LONG
       return map
   }
    override fun getName()= "ToastModule"

    companion object {
        private var DURATION_SHORT_KEY = "SHORT"
        private var DURATION_LONG_KEY = "LONG"
    }
    @ReactMethod
    fun show(message: String, duration: Int){
            Toast.makeText(reactApplicationContext,message,duration).show()
    }
}
