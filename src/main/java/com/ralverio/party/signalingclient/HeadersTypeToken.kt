/*
 * Captures the generic Map<String, String> type so Gson can deserialize header JSON into it.
 */
package com.ralverio.party.signalingclient

import com.google.gson.reflect.TypeToken

class HeadersTypeToken : TypeToken<Map<String, String>>()
