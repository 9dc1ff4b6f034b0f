/*
 * Builds the partner's screens: a dashboard, bundle orders, swap orders and tokens. Each screen
 * fetches one JSON document from a partner path through rememberLoaded and passes it to
 * LoadedScreen, whose block adds lazy list items built from that JSON. Rows don't call the API
 * themselves. A row callback stores the order or package in a screen-level state variable, and
 * while that variable is non-null it opens a dialog. The dialog posts to the matching endpoint and
 * then calls the screen's reload, so the list shows the server's new state. Setting the variable
 * back to null is how each dialog is dismissed.
 */
package com.zaldelor.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.zaldelor.app.data.ApiException

import kotlinx.coroutines.launch

import org.json.JSONObject

/** Path of a partner API endpoint for the given partner slug. */
internal fun partnerPath(slug: String, path: String) = "partners/$slug/$path"

/** Each tab's ?status filter. null sends no status, so every order is listed. */
internal val bundleFilters: List<Pair<String?, String>> = listOf(
    null to "All", "paid" to "To send", "held" to "Needs decision",
    "sent" to "Sent", "refunding" to "Refunding",
)
/**
 * Same shape and rule as bundleFilters: the first value is sent as ?status and the second is the
 * chip label, while null lists every swap.
 */
private val swapFilters: List<Pair<String?, String>> = listOf(
    null to "All", "held" to "Held", "payout_failed" to "Payout failed",
    "paid" to "Paid", "awaiting_transfer" to "Waiting",
)

// ---------------------------------------------------------------------------
// Dashboard
// ---------------------------------------------------------------------------

@Composable
fun PartnerDashboard(state: AppState, slug: String) {
    // Keyed only on slug, so the dashboard is tied to the partner being viewed. For slug "demo"
    // the request path is "partners/demo/dashboard".
    val loaded = rememberLoaded(slug) { state.api.get(partnerPath(slug, "dashboard")) }
    LoadedScreen(loaded) { data ->
        val today = data.getJSONObject("today")
        val waiting = data.getJSONObject("waiting")
        item { DashboardHeader(data, state) }
        item { DashboardSummary(data) }
        item {
            SectionPadding { SectionCard {
                SectionTitle("Today")
                StatRow("Sent", "${today.optInt("delivered_count")} · ${kes(today.optInt("delivered_kes"))}")
                StatRow("Needs decision", today.optInt("held_count").toString())
            }}
        }
        item {
            SectionPadding { SectionCard {
                SectionTitle("Customer money")
                StatRow("Refunding", "${waiting.optInt("refunding_count")} · ${kes(waiting.optInt("refunding_kes"))}")
                StatRow("Payout failed", waiting.optInt("payout_failed_count").toString())
            }}
        }
        // The "Needs attention" heading is added only when there is at least one alert, so an
        // empty list adds no heading.
        val alerts = data.optJSONArray("alerts").objects()
        if (alerts.isNotEmpty()) {
            item { SectionPadding { SectionTitle("Needs attention") } }
            items(alerts) { alert -> AlertRow(alert) }
        }
        item {
            Padding16 {
                // The load error is shown at the foot of the list, under the content.
                loaded.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        }
    }
}

// ---------------------------------------------------------------------------
// Bundles
// ---------------------------------------------------------------------------

@Composable
fun BundleOrdersScreen(state: AppState, slug: String) {
    // null is the "All" chip, so the screen first opens on every order.
    var filter by remember { mutableStateOf<String?>(null) }
    // The key pairs slug with filter, so the load is tied to both. With filter "held" the path is
    // "partners/demo/bundle-orders?status=held", and with null no query is added.
    val loaded = rememberLoaded(slug to filter) {
        val status = filter?.let { "?status=$it" } ?: ""
        state.api.get("${partnerPath(slug, "bundle-orders")}$status")
    }
    // Each of these holds the order whose dialog is open. A row callback sets it, and onDismiss
    // sets it back to null.
    var couldNotSend by remember { mutableStateOf<JSONObject?>(null) }
    var chooseFor by remember { mutableStateOf<JSONObject?>(null) }
    LoadedScreen(loaded) { data ->
        val orders = data.optJSONArray("data").objects()
        item { FilterRow(bundleFilters, filter) { filter = it } }
        if (orders.isEmpty()) item { EmptyOrders() }
        // Rows are keyed by order id, so ids must be unique within the list. optLong gives 0 when
        // "id" is missing, so two orders without an id would share a key.
        items(orders, key = { it.optLong("id") }) { order ->
            BundleOrderRow(order, loaded, state, slug, chooseFor = { chooseFor = it }, couldNotSend = { couldNotSend = it })
        }
    }
    // The refund dialog's one field starts with a default reason, and its text is sent as
    // "reason". The order list is reloaded only after the post returns.
    couldNotSend?.let { order ->
        FormDialog(
            "Give the money back",
            "M-PESA returns ${kes(order.optInt("price_kes"))} to the customer, who gets an SMS once it is back.",
            listOf(Pair("Why couldn't it be sent?", "Could not send the bundle")),
            "Refund by M-PESA",
            onDismiss = { couldNotSend = null },
        ) { values ->
            state.api.post(
                partnerPath(slug, "bundle-orders/${order.optLong("id")}/couldnt-send"),
                JSONObject().put("reason", values[0]),
            )
            loaded.reload()
        }
    }
    // onDone is the list's reload, so a bundle chosen here refreshes the orders before the dialog
    // closes.
    chooseFor?.let { order ->
        ChooseBundleDialog(state, slug, order, onDismiss = { chooseFor = null }, onDone = loaded.reload)
    }
}

/** Lets the partner pick another bundle to send for an order, to the given phone number. */
@Composable
private fun ChooseBundleDialog(
    state: AppState, slug: String, order: JSONObject,
    onDismiss: () -> Unit, onDone: () -> Unit,
) {
    // The bundle list is loaded separately from the orders, keyed only on slug.
    val bundles = rememberLoaded(slug) { state.api.get(partnerPath(slug, "bundles")) }
    var chosen by remember { mutableStateOf<Long?>(null) }
    // The phone field starts from the order's account_reference, or is empty when the order has
    // none. The partner can edit it before sending.
    var phone by remember { mutableStateOf(text(order, "account_reference").orEmpty()) }
    var error by remember { mutableStateOf<String?>(null) }
    // The post runs in a coroutine scope tied to this dialog, because a click handler cannot
    // suspend.
    val scope = rememberCoroutineScope()
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Choose another bundle") },
        text = { Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("The customer paid ${kes(order.optInt("price_kes"))}.")
            // bundles.data is null until the bundle list has loaded. Clicking the whole row and
            // clicking the radio button both pick the same id.
            bundles.data?.optJSONArray("bundles").objects().forEach { b ->
                Row(
                    modifier = Modifier.fillMaxWidth().clickable { chosen = b.optLong("id") },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RadioButton(selected = chosen == b.optLong("id"), onClick = { chosen = b.optLong("id") })
                    Text("${b.optString("title")} (${kes(b.optInt("price_kes"))})")
                }
            }
            OutlinedTextField(
                value = phone,
                onValueChange = { phone = it },
                label = { Text("Phone number") },
                singleLine = true,
            )
            // Shows the message of the last failed send, and it stays until the next attempt.
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        } },
        confirmButton = {
            Button(
                onClick = {
                    scope.launch {
                        // The old error is cleared first, so a retry that succeeds leaves no stale
                        // message.
                        error = null
                        try {
                            // chosen!! holds here because the button is enabled only while chosen
                            // is non-null.
                            state.api.post(
                                partnerPath(slug, "bundle-orders/${order.optLong("id")}/choose-bundle"),
                                JSONObject().put("volume_bundle_id", chosen!!).put("phone", phone),
                            )
                            // Reloads the orders first, then closes the dialog. If the post
                            // throws, neither runs and the exception's message is shown in the
                            // dialog instead.
                            onDone(); onDismiss()
                        } catch (e: Exception) { error = e.message }
                    }
                },
                enabled = chosen != null,
            ) { Text("Send bundle") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

// ---------------------------------------------------------------------------
// Swaps
// ---------------------------------------------------------------------------

@Composable
fun SwapOrdersScreen(state: AppState, slug: String) {
    // Works like the bundle screen: the filter state and the slug together key the load.
    var filter by remember { mutableStateOf<String?>(null) }
    val loaded = rememberLoaded(slug to filter) {
        val status = filter?.let { "?status=$it" } ?: ""
        state.api.get("${partnerPath(slug, "swap-orders")}$status")
    }
    // approve and reject each hold the swap whose dialog is open, and null means no dialog.
    var approve by remember { mutableStateOf<JSONObject?>(null) }
    var reject by remember { mutableStateOf<JSONObject?>(null) }
    LoadedScreen(loaded) { data ->
        val swaps = data.optJSONArray("data").objects()
        item { FilterRow(swapFilters, filter) { filter = it } }
        if (swaps.isEmpty()) item { EmptySwaps() }
        items(swaps, key = { it.optLong("id") }) { swap ->
            SwapOrderRow(swap, approve = { approve = it }, reject = { reject = it })
        }
    }
    // The payout field starts from suggested_payout_kes, and the phone field from mpesa_phone. The
    // hold reason is shown only if the swap has one.
    approve?.let { swap ->
        FormDialog(
            "Pay this swap",
            text(swap, "hold_reason")?.let { "Held because: $it" },
            listOf(
                Pair("Pay the customer (KES)", swap.optInt("suggested_payout_kes").toString()),
                Pair("M-PESA number", text(swap, "mpesa_phone").orEmpty()),
            ),
            "Pay",
            onDismiss = { approve = null },
        ) { values ->
            val payout = values[0].trim().toIntOrNull()
                ?: throw ApiException("Enter the amount in KES.")
            state.api.post(
                partnerPath(slug, "swap-orders/${swap.optLong("id")}/approve"),
                JSONObject().put("payout_kes", payout).put("mpesa_phone", values[1]),
            )
            loaded.reload()
        }
    }
    // Any text is accepted as the note, including an empty one.
    reject?.let { swap ->
        FormDialog(
            "Reject this swap", "The customer is not paid and no token is used.",
            listOf(Pair("Why?", "")), "Reject",
            onDismiss = { reject = null },
        ) { values ->
            state.api.post(
                partnerPath(slug, "swap-orders/${swap.optLong("id")}/reject"),
                JSONObject().put("note", values[0]),
            )
            loaded.reload()
        }
    }
}

// ---------------------------------------------------------------------------
// Tokens
// ---------------------------------------------------------------------------

@Composable
fun TokensScreen(state: AppState, slug: String) {
    // Tokens are keyed only on slug, so the list of packages and the history don't depend on any
    // filter.
    val loaded = rememberLoaded(slug) { state.api.get(partnerPath(slug, "tokens")) }
    var buying by remember { mutableStateOf<JSONObject?>(null) }
    // Set only after a purchase post returns, then shown as the second item. Nothing here clears
    // it.
    var notice by remember { mutableStateOf<String?>(null) }
    LoadedScreen(loaded) { data ->
        item { TokensHeader(data) }
        notice?.let { message -> item { TokensNotice(message) } }
        item { TokensBalance() }
        // optBoolean gives false when "can_buy" is missing, so a missing flag shows the
        // unavailable message. PackageRow hides its Buy button by the same flag.
        if (!data.optBoolean("can_buy")) item { TokensUnavailable() }
        val packages = data.optJSONArray("packages").objects()
        items(packages) { pack -> PackageRow(pack, data, buy = { buying = it }) }
        item { TokensHistoryHeading() }
        val history = data.optJSONArray("history").objects()
        items(history) { entry -> HistoryRow(entry) }
    }
    buying?.let { pack ->
        FormDialog(
            "Buy ${pack.optInt("tokens")} tokens",
            "You get an M-PESA prompt to pay ${kes(pack.optInt("price_kes"))}.",
            listOf(Pair("M-PESA number", "")),
            "Send prompt",
            onDismiss = { buying = null },
        ) { values ->
            state.api.post(
                partnerPath(slug, "tokens/buy"),
                JSONObject().put("package_id", pack.optLong("id")).put("phone", values[0]),
            )
            // The post only starts the payment on the phone, so the reload right after it may not
            // show the tokens yet. The notice explains the wait.
            notice = "Check your phone and enter your M-PESA PIN. Tokens are added as soon as M-PESA confirms."
            loaded.reload()
        }
    }
}

/** Status chips, one for each option; chips that don't fit go on the next line. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FilterRow(options: List<Pair<String?, String>>, selected: String?, onSelect: (String?) -> Unit) {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // A chip is selected when its value equals the current filter, so null matches only the
        // "All" chip.
        options.forEach { (value, label) ->
            FilterChip(selected = selected == value, onClick = { onSelect(value) }, label = { Text(label) })
        }
    }
}

// ---------------------------------------------------------------------------
// Rows
// ---------------------------------------------------------------------------

/** The partner's name; an admin viewing a partner sees the dashboard's own name, marked view only. */
@Composable
fun DashboardHeader(data: JSONObject, state: AppState) {
    // A name on state.currentPartner wins. The dashboard's partner name is used only when
    // currentPartner or its name is null.
    HsHead(state.currentPartner?.name ?: data.optJSONObject("partner").safeText("name")) {
        if (state.isReadOnlyPartner) Text("Viewing as admin", color = HasoMuted)
    }
}

@Composable
fun DashboardSummary(data: JSONObject) {
    SectionPadding { SectionCard {
        StatRow("Tokens", data.safeText("token_balance"))
        StatRow("Waiting to send", data.optJSONObject("waiting").safeText("to_send_count"))
    }}
}

/** Alert colours by level; anything else reads as information. */
private val alertColors = mapOf("danger" to Color(0xFFB91C1C), "warning" to Color(0xFF92400E))

@Composable
fun AlertRow(alert: JSONObject) {
    SectionPadding { SectionCard {
        // The colour is chosen by the alert's level, and a missing level reads as an empty string.
        // For example, level "warning" gets the second mapped colour, and "info" or no level gets
        // the fallback colour.
        Text(alert.safeText("message"), color = alertColors[alert.optString("level")] ?: Color(0xFF1E40AF))
    }}
}

/** One bundle order's card; status and can are the order's own objects. */
@Composable
private fun BundleOrderRow(
    order: JSONObject, loaded: Loaded, state: AppState, slug: String,
    chooseFor: (JSONObject) -> Unit, couldNotSend: (JSONObject) -> Unit,
) {
    // A missing status or can object becomes an empty JSONObject, so the content never receives
    // null.
    SectionPadding { SectionCard {
        BundleOrdersRowContent(
            order, loaded, order.optJSONObject("status") ?: JSONObject(), order.optJSONObject("can") ?: JSONObject(),
            state, slug, chooseFor, couldNotSend,
        )
    }}
}

@Composable
fun EmptyOrders() {
    Padding16 { Text("No bundle orders here.", color = HasoMuted) }
}

@Composable
fun EmptySwaps() {
    Padding16 { Text("No swaps here.", color = HasoMuted) }
}

@Composable
fun SwapOrderRow(swap: JSONObject, approve: (JSONObject) -> Unit, reject: (JSONObject) -> Unit) {
    // As in BundleOrderRow, a missing status or can object becomes an empty one. Then the label
    // and colour read as empty strings and both actions read as false.
    val status = swap.optJSONObject("status") ?: JSONObject()
    val can = swap.optJSONObject("can") ?: JSONObject()
    SectionPadding { SectionCard {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text(kes(swap.optInt("amount_kes")), fontWeight = FontWeight.SemiBold)
            StatusChip(status.optString("label"), status.optString("color"))
        }
        // The phone number and the created_at time are joined with a dot, and both are shown in
        // the muted colour.
        Text("${swap.safeText("mpesa_phone")} · ${whenText(text(swap, "created_at"))}", color = muted)
        // The hold reason appears only when text finds one for the swap.
        text(swap, "hold_reason")?.let { Text(it, color = Color(0xFF92400E)) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each button appears only when the server allows that action for this swap. A swap
            // whose can object is empty shows no buttons.
            if (can.optBoolean("approve")) HsButton("Pay") { approve(swap) }
            if (can.optBoolean("reject")) HsButton("Reject", ButtonKind.Wire) { reject(swap) }
        }
    }}
}

@Composable
fun TokensHeader(data: JSONObject) {
    HsHead("Tokens") { Text("Balance: ${data.safeText("balance")}", fontWeight = FontWeight.SemiBold) }
}

@Composable
fun TokensNotice(message: String) {
    SectionPadding { SectionCard { Text(message, color = HasoAccent) } }
}

/** The heading over the packages. */
@Composable
fun TokensBalance() {
    SectionPadding { SectionTitle("Buy tokens") }
}

@Composable
fun TokensUnavailable() {
    Padding16 { Text("Buying tokens is not available right now.", color = HasoMuted) }
}

@Composable
fun PackageRow(pack: JSONObject, data: JSONObject, buy: (JSONObject) -> Unit) {
    SectionPadding { SectionCard {
        // Holds the number of tokens and the price on the left, with the Buy button on the right.
        // The button appears only when the screen's can_buy flag is true.
        HsRow(null, {
            Column {
                Text("${pack.optInt("tokens")} tokens", fontWeight = FontWeight.SemiBold)
                Text(kes(pack.optInt("price_kes")), color = muted)
            }
        }, trailing = {
            if (data.optBoolean("can_buy")) HsButton("Buy") { buy(pack) }
        })
    }}
}

@Composable
fun TokensHistoryHeading() {
    SectionPadding { SectionTitle("History") }
}

@Composable
fun HistoryRow(entry: JSONObject) {
    SectionPadding {
        HsRow(null, {
            Column {
                Text(entry.safeText("note"))
                Text(whenText(text(entry, "created_at")), color = muted)
            }
        }, trailing = { Text(entry.safeText("tokens"), fontWeight = FontWeight.SemiBold) })
    }
}
