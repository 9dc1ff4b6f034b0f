package com.zaldelor.app.ui

import androidx.compose.runtime.MutableState
import org.json.JSONObject

// Merkt die Bestellung vor, für die eine Auswahl getroffen werden soll.
class ChooseOrderAction(
    private val order: JSONObject,
    private val chooseFor: MutableState<JSONObject?>,
) : () -> Unit {
    /**
     * Stores this same JSONObject reference; any composable reading chooseFor recomposes.
     */
    override fun invoke() { chooseFor.value = order }
}
