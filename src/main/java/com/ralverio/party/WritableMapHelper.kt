/*
 * Converts org.json trees into React Native bridge maps and arrays so that natively parsed JSON
 * can be handed to JavaScript. The two converters call each other for nested objects and arrays,
 * so recursion depth equals the nesting depth. Each value is dispatched on its runtime type: Long
 * is widened to double, and any type not listed is stored as its toString text.
 */
package com.ralverio.party

import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object WritableMapHelper {

  @Throws(JSONException::class)
  fun convertJsonToArray(jsonArray: JSONArray): WritableArray {
    val array: WritableArray = WritableNativeArray()
    // Indexes run from 0 to length - 1, so an empty JSONArray gives an empty WritableArray.
    for (i in 0 until jsonArray.length()) {
      // org.json returns JSONObject.NULL for JSON null, which is pushed as a null value.
      // Numbers outside Int range arrive as Long and are pushed as doubles, as JS numbers are.
      when (val value = jsonArray.get(i)) {
        is JSONObject -> array.pushMap(convertJsonToMap(value))
        is JSONArray -> array.pushArray(convertJsonToArray(value))
        is Boolean -> array.pushBoolean(value)
        is Int -> array.pushInt(value)
        is Double -> array.pushDouble(value)
        is String -> array.pushString(value)
        is Long -> array.pushDouble(value.toDouble())
        JSONObject.NULL -> array.pushNull()
        else -> array.pushString(value.toString())
      }
    }
    return array
  }

  @Throws(JSONException::class)
  fun convertJsonToMap(jsonObject: JSONObject): WritableMap {
    val map: WritableMap = WritableNativeMap()
    val iterator = jsonObject.keys()
    while (iterator.hasNext()) {
      val key = iterator.next()
      // Keys come from keys(), so get(key) always finds a value here.
      when (val value = jsonObject[key]) {
        is JSONObject -> map.putMap(key, convertJsonToMap(value))
        is JSONArray -> map.putArray(key, convertJsonToArray(value))
        is Boolean -> map.putBoolean(key, value)
        is Int -> map.putInt(key, value)
        is Double -> map.putDouble(key, value)
        is String -> map.putString(key, value)
        is Long -> map.putDouble(key, value.toDouble())
        // This uses the same dispatch as convertJsonToArray. A JSON null keeps its key with a null
        // value instead of dropping the key.
        JSONObject.NULL -> map.putNull(key)
        else -> map.putString(key, value.toString())
      }
    }
    return map
  }
}
