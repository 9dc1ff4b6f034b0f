package com.zaldelor.app.ui

import androidx.compose.runtime.MutableState
import org.json.JSONObject

// Merkt die Bestellung vor, die nicht versendet werden konnte.
class CouldNotSendAction(
    private val order: JSONObject,
    private val couldNotSend: MutableState<JSONObject?>,
) : () -> Unit {
    /**
     * Stores this same JSONObject reference; any composable reading couldNotSend recomposes.
     */
    override fun invoke() { couldNotSend.value = order }
}
