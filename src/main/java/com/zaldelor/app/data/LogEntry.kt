/*
 * Carries one activity-log record and converts it to and from the short-keyed JSON that Store's
 * log array holds; both directions must use the same keys for a record to survive a round trip.
 */
package com.zaldelor.app.data

import org.json.JSONObject

/** One line in the agent's activity log. */
data class LogEntry(
    val timeMillis: Long,
    val title: String,
    val detail: String,
    val succeeded: Boolean,
    /** The gateway's word for the outcome: sent, failed, partial or awaiting_fix. */
    val status: String,
    val recipient: String,
    val phone: String,
    val error: String?,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("t", timeMillis)
        .put("title", title)
        .put("detail", detail)
        .put("ok", succeeded)
        .put("status", status)
        .put("recipient", recipient)
        .put("phone", phone)
        .put("error", error)

    companion object {
        // Missing keys read as 0, false or empty text, and an empty or absent error comes back as
        // null, matching toJson, where org.json drops a key put with a null value.
        fun fromJson(json: JSONObject): LogEntry = LogEntry(
            timeMillis = json.optLong("t"),
            title = json.optString("title"),
            detail = json.optString("detail"),
            succeeded = json.optBoolean("ok"),
            status = json.optString("status"),
            recipient = json.optString("recipient"),
            phone = json.optString("phone"),
            error = json.optString("error").ifEmpty { null },
        )
    }
}
