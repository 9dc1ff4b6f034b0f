/*
 * Draws the body of one order card from JSON objects. It shows a header row with the title and a
 * status chip, then price, source and time details, and then optional hold and line notes. Buttons
 * appear only when the matching boolean in can is true. A missing key reads as false through
 * optBoolean, so that button is hidden.
 */
package com.zaldelor.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable
internal fun BundleOrdersRowContent(
    order: JSONObject,
    loaded: Loaded,
    status: JSONObject,
    can: JSONObject,
    state: AppState,
    slug: String,
    chooseFor: (JSONObject) -> Unit,
    couldNotSend: (JSONObject) -> Unit,
) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Text(order.optString("title"), fontWeight = FontWeight.SemiBold)
        StatusChip(status.optString("label"), status.optString("color"))
    }
    Text("${kes(order.optInt("price_kes"))} · ${order.optString("source")} · ${whenText(text(order, "created_at"))}", color = muted)
    // If there is no recipient, this falls back to the typed account reference in quotes; with
    // neither present it shows typed "".
    Text("Send to: ${text(order, "recipient") ?: "typed \"${text(order, "account_reference") ?: ""}\""}")
    // These lines render only when text(...) yields a non-null value.
    text(order, "hold_reason")?.let { Text(it, color = Color(0xFF92400E)) }
    text(order, "sending_line")?.let { Text("Line: $it", color = muted) }
    // The list stays empty unless mark_sent is allowed, and then the whole ActionButtons row is
    // skipped.
    val actions = buildList {
        if (can.optBoolean("mark_sent")) {
            // The action object is rebuilt only when state, slug or order changes.
            val markSent = remember(state, slug, order) { MarkSentAction(state, slug, order) }
            add("Mark as sent" to markSent)
        }
    }
    if (actions.isNotEmpty()) ActionButtons(actions, loaded.reload)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        if (can.optBoolean("choose_bundle")) {
            // The remembered lambda is keyed on order, so a new order gets a fresh click handler.
            TextButton(remember(order) { { chooseFor(order) } }) {
                Text("That's not my bundle")
            }
        }
        if (can.optBoolean("couldnt_send")) {
            TextButton(remember(order) { { couldNotSend(order) } }) {
                Text("Couldn't send")
            }
        }
    }
}
