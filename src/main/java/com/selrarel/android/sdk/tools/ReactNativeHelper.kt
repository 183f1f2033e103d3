/*
 * Extension functions that translate between React Native bridge maps and arrays, org.json
 * objects, and plain Kotlin collections. The JSON converters call each other for nested objects
 * and arrays, so a whole nested structure is copied depth-first in one call. Each converter picks
 * a put or push call by runtime type, but their fallbacks differ: convertToWritableMap writes
 * null, toWritableArray throws, and the JSON-to-bridge converters store the value's string form.
 * getId gives media objects a string key taken from their SDK id.
 */
package com.selrarel.android.sdk.tools

import android.os.Bundle
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import com.selrarel.android.sdk.data.SWFavoriteTracks
import com.selrarel.android.sdk.data.media.SWAlbum
import com.selrarel.android.sdk.data.media.SWTrack
import com.selrarel.android.sdk.data.media.SWTrackList
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

@Throws(JSONException::class)
fun ReadableMap.convertMapToJsonObject(): JSONObject {
    val jsonObject = JSONObject()
    val iterator = this.keySetIterator()
    while (iterator.hasNextKey()) {
        val key = iterator.nextKey()
        when (getType(key)) {
            ReadableType.Null -> jsonObject.put(key, JSONObject.NULL)
            ReadableType.Boolean -> jsonObject.put(key, getBoolean(key))
            // Bridge numbers are read as Double, so an integer 3 becomes 3.0 in the JSON.
            ReadableType.Number -> jsonObject.put(key, getDouble(key))
            ReadableType.String -> jsonObject.put(key, getString(key))
            ReadableType.Map -> jsonObject.put(key, getMap(key)?.convertMapToJsonObject())
            ReadableType.Array -> jsonObject.put(key, getArray(key)?.convertArrayToJsonArray())
        }
    }
    return jsonObject
}

@Throws(JSONException::class)
fun ReadableArray.convertArrayToJsonArray(): JSONArray {
    val jsonArray = JSONArray()
    for (i in 0 until size()) {
        when (getType(i)) {
            // Null elements are skipped rather than appended, so [1, null, 2] becomes a JSONArray
            // of length 2 and later indices shift.
            ReadableType.Null -> {}
            ReadableType.Boolean -> jsonArray.put(getBoolean(i))
            ReadableType.Number -> jsonArray.put(getDouble(i))
            ReadableType.String -> jsonArray.put(getString(i))
            ReadableType.Map -> jsonArray.put(getMap(i)?.convertMapToJsonObject())
            ReadableType.Array -> jsonArray.put(getArray(i)?.convertArrayToJsonArray())
        }
    }
    return jsonArray
}

fun Map<String, Any>.convertToWritableMap(): WritableMap {
    val map = Arguments.createMap()
    for (key in keys) {
        // A null value or a type with no branch here, such as Float or a nested Kotlin Map, falls
        // through to putNull.
        when (val value = this[key]) {
            is String -> {
                map.putString(key, value)
            }
            is Boolean -> {
                map.putBoolean(key, value)
            }
            is Double -> {
                map.putDouble(key, value)
            }
            is Long -> {
                // Long has no bridge type, so it is sent as Double, and values above 2^53 lose
                // precision.
                map.putDouble(key, value.toDouble())
            }
            is WritableArray -> {
                map.putArray(key, value)
            }
            is WritableMap -> {
                map.putMap(key, value)
            }
            is Int -> {
                map.putInt(key, value)
            }
            else -> {
                map.putNull(key)
            }
        }
    }
    return map
}

// Media objects are identified by their SDK id, anything else by its string form
fun Any.getId(): String {
    return when (this) {
        is SWAlbum -> {
            this.album_id.toString()
        }
        is SWFavoriteTracks -> {
            this.id_generated_from_uuid.toString()
        }
        is SWTrackList -> {
            this.tracklist_id.toString()
        }
        is SWTrack -> {
            this.track_id.toString()
        }
        else -> {
            this.toString()
        }
    }
}

fun List<*>.toWritableArray(): WritableArray {
    val array = Arguments.createArray()
    forEach {
        // A single unsupported element aborts the whole conversion with IllegalArgumentException.
        when {
            it == null -> array.pushNull()
            // isArray matches any Java array, primitive ones included, before the type checks
            // below are tried.
            it.javaClass.isArray -> array.pushArray(Arguments.fromArray(it))
            it is Bundle -> array.pushMap(Arguments.fromBundle(it))
            it is List<*> -> array.pushArray(it.toWritableArray())
            it is String -> array.pushString(it)
            // Int keeps its integer form, while every other Number, such as Long or Float, is
            // widened to Double.
            it is Int -> array.pushInt(it)
            it is Number -> array.pushDouble(it.toDouble())
            it is Boolean -> array.pushBoolean(it)
            // Albums and track lists are pushed as their numeric ids, not as maps.
            it is SWAlbum -> array.pushDouble(it.album_id.toDouble())
            it is SWTrackList -> array.pushDouble(it.tracklist_id.toDouble())
            else -> throw (IllegalArgumentException("Unknown value type ${it::class.java}"))
        }
    }
    return array
}

@Throws(JSONException::class)
fun JSONArray.convertJsonToWritableArray(): WritableArray {
    // Objects are handed to convertJsonToMap, which in turn calls back here for nested arrays.
    val array = WritableNativeArray()
    for (i in 0 until length()) {
        // JSONObject.NULL and Long values match no typed branch and fall to else, so they are
        // pushed as strings.
        when (val value = get(i)) {
            is JSONObject -> {
                array.pushMap(value.convertJsonToMap())
            }
            is JSONArray -> {
                array.pushArray(value.convertJsonToWritableArray())
            }
            is Boolean -> {
                array.pushBoolean(value)
            }
            is Int -> {
                array.pushInt(value)
            }
            is Double -> {
                array.pushDouble(value)
            }
            is String -> {
                array.pushString(value)
            }
            else -> {
                array.pushString(value.toString())
            }
        }
    }
    return array
}

@Throws(JSONException::class)
fun JSONObject.convertJsonToMap(): WritableMap {
    val map = WritableNativeMap()
    val iterator = keys()
    while (iterator.hasNext()) {
        val key = iterator.next()
        // The type dispatch matches the array version, so a JSON null becomes the string "null"
        // rather than a bridge null.
        when (val value = get(key)) {
            is JSONObject -> {
                map.putMap(key, value.convertJsonToMap())
            }
            is JSONArray -> {
                map.putArray(key, value.convertJsonToWritableArray())
            }
            is Boolean -> {
                map.putBoolean(key, value)
            }
            is Int -> {
                map.putInt(key, value)
            }
            is Double -> {
                map.putDouble(key, value)
            }
            is String -> {
                map.putString(key, value)
            }
            else -> {
                map.putString(key, value.toString())
            }
        }
    }
    return map
}
