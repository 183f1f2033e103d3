/*
 * Builds React Native event payloads and passes them to SDKModule.sendEvent. sendReactEvent
 * accepts a ready WritableMap, converts a Map through convertToWritableMap, or wraps any other
 * value's string form under "content". sendReactPlayerEvent instead nests a Map under "content"
 * through formatEventForPlayer. Both set the "state" key last.
 */
package com.selrarel.android.sdk.tools

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeMap
import com.selrarel.android.sdk.modules.SDKModule

class ReactEventSender {
    companion object {
        @JvmStatic
        fun sendReactPlayerEvent(
            reactContext: ReactContext,
            eventName: String,
            state: String,
            content: Any
        ) {
            val params = formatEventForPlayer(state, content)
            SDKModule.sendEvent(reactContext, eventName, params)
        }

        @JvmStatic
        fun sendReactEvent(
            reactContext: ReactContext,
            eventName: String,
            state: String,
            content: Any
        ) {
            val params: WritableMap = when (content) {
                is WritableMap -> {
                    // An incoming WritableMap is reused as is, so the state key set below is
                    // written into the caller's own map.
                    content
                }
                is Map<*, *> -> {
                    (content as Map<String, Any>).convertToWritableMap()
                }
                else -> {
                    val ret: WritableMap = WritableNativeMap()
                    ret.putString("content", content.toString())
                    ret
                }
            }
            // A "state" key already present in the content is overwritten here.
            params.putString("state", state)
            SDKModule.sendEvent(reactContext, eventName, params)
        }

        fun formatEventForPlayer(state: String, content: Any): WritableMap {
            val params = Arguments.createMap()
            // Content that is not a Map is dropped, so the payload then carries only the state.
            if (content is Map<*, *>) {
                val writableContent = (content as Map<String, Any>).convertToWritableMap()
                params.putMap("content", writableContent)
            }
            params.putString("state", state)
            return params
        }
    }
}
