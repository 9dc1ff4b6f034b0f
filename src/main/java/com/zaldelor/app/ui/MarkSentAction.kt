package com.zaldelor.app.ui

import org.json.JSONObject

// Meldet dem Server, dass die Bundle-Bestellung versendet wurde.
class MarkSentAction(
    private val state: AppState,
    private val slug: String,
    private val order: JSONObject,
) {
    suspend operator fun invoke() {
        // optLong yields 0 when "id" is missing or not numeric, so the path then holds 0.
        state.api.post(partnerPath(slug, "bundle-orders/${order.optLong("id")}/mark-sent"))
    }
}
