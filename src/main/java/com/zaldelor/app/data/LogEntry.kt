package com.zaldelor.app.data

import org.json.JSONObject

/** One line in the agent's activity log. */
data class LogEntry(
    val timeMillis: Long,
    val title: String,
    val detail: String,
    val succeeded: Boolean,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("t", timeMillis)
        .put("title", title)
        .put("detail", detail)
        .put("ok", succeeded)

    companion object {
        // Uses opt getters, so a missing key reads as 0, an empty string or false instead of
        // throwing.
        fun fromJson(json: JSONObject): LogEntry = LogEntry(
            timeMillis = json.optLong("t"),
            title = json.optString("title"),
            detail = json.optString("detail"),
            succeeded = json.optBoolean("ok"),
        )
    }
}
