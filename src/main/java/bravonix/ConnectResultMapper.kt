package bravonix

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap

object ConnectResultMapper {
    fun toMap(result: ConnectResult): WritableMap = Arguments.createMap().apply {
        putBoolean("success", result.success)
        putString("code", result.code)
        putString("message", result.message)
    }
}
