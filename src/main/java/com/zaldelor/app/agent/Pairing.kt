/*
 * Holds and parses the gateway link: parse accepts the pairing JSON and toJson writes the same
 * keys back, so a stored pairing parses into an equal Pairing.
 */
package com.zaldelor.app.agent

import org.json.JSONException
import org.json.JSONObject

/**
 * This phone's link to one gateway: where the gateway API is, and the key that signs each call
 * to it. Read from the gateway's QR code or a fresh pairing packet, and stored as the same JSON.
 */
data class Pairing(val apiBase: String, val signingKey: String, val gatewayName: String) {

    fun toJson(): String = JSONObject()
        .put("api_base", apiBase)
        .put("signing_key", signingKey)
        .put("gateway_name", gatewayName)
        .toString()

    companion object {
        /**
         * Null for null, non-JSON or a packet without api_base or signing_key. [name] names the
         * gateway when the packet does not.
         */
        fun parse(raw: String?, name: String = "Gateway"): Pairing? {
            // A null raw returns null through the elvis; text that is not a JSON object also gives
            // null.
            val json = try { JSONObject(raw ?: return null) } catch (e: JSONException) { return null }
            // isNull is true for an absent key as well as a JSON null.
            fun field(key: String) = if (json.isNull(key)) "" else json.optString(key).trim()
            // Trailing slashes are dropped, so callers can append a path after one slash.
            val apiBase = field("api_base").trimEnd('/')
            val signingKey = field("signing_key")
            if (apiBase.isEmpty() || signingKey.isEmpty()) return null
            return Pairing(apiBase, signingKey, field("gateway_name").ifEmpty { name })
        }
    }
}
