/*
 * Renders the screen where this phone acts as a gateway device. An unpaired phone can be paired by
 * scanning a QR code, or, for a partner owner, by asking the server for a fresh pairing code for a
 * gateway it already owns. Once paired, the screen shows a status card, a setup checklist, SIM
 * slots, the send log and reset buttons. Pairing and the sending switch are written to state.store
 * and copied into local Compose state so the screen updates at once. A tick counter, bumped on
 * every ON_RESUME and after each permission result, keys the remembered device checks so they are
 * read again when the user returns.
 */
package com.zaldelor.app.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.zaldelor.app.agent.AgentService
import com.zaldelor.app.agent.Pairing
import com.zaldelor.app.agent.UssdRunner
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The `phone` surface: this phone acting as a gateway device. Onboarding —
 * scan the gateway's QR, walk the status checklist, start sending.
 */
@Composable
fun PhoneScreen(state: AppState) {
    val context = LocalContext.current
    val store = state.store
    // Remembered so each recomposition reuses one runner, which is used here only to query
    // permissions, accessibility and active SIM slots.
    val runner = remember { UssdRunner(context) }
    val scope = rememberCoroutineScope()

    // Cheap, read-many status. Re-read on resume so a permission grant or
    // returning from a system settings screen shows up immediately.
    var tick by remember { mutableIntStateOf(0) }
    // Seeded from the store once per composition; afterwards every pairing or sending change
    // writes both the store and this copy, so the two stay in step only through this screen's own
    // handlers.
    var pairing by remember { mutableStateOf(store.pairing) }
    var sending by remember { mutableStateOf(store.sendingEnabled) }
    // Null hides the message card; any handler that sets it shows the text at the top of the list.
    var message by remember { mutableStateOf<String?>(null) }
    // Collected as state so a new service status recomposes the status card and, through the key
    // at the log read, reloads the log.
    val status by AgentService.statusText.collectAsState()

    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on the lifecycle so a new owner gets a fresh observer, and onDispose removes it so the
    // callback stops once the screen leaves composition.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) tick++
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }

    // The grant map is ignored: bumping tick forces hasPhone and the other keyed checks to be read
    // again, which picks up whatever the user chose.
    val permissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { tick++ }
    // A cancelled scan gives null contents, which leaves message unchanged; only a non-null code
    // that Pairing.parse rejects shows the error text.
    val scanner = rememberLauncherForActivityResult(ScanContract()) { result ->
        val parsed = Pairing.parse(result.contents)
        if (parsed == null) {
            if (result.contents != null) message = "That is not a Velmora gateway code."
        } else {
            // The store is written before the local copy so the persisted pairing already exists
            // when the screen recomposes into the paired layout.
            store.pairing = parsed
            pairing = parsed
            message = "Connected to ${parsed.gatewayName}."
        }
    }

    // Owned gateways are only fetched for partner owners, and only while this
    // phone is not paired yet.
    val partnerSlug = state.partnerSlug
    // The gateway list is loaded only while both hold and the phone is unpaired; once pairing is
    // set, gateways becomes null and the owned-gateway rows disappear.
    val canPairAfterSignIn = state.currentPartner?.isOwner == true && partnerSlug != null
    val gateways = if (canPairAfterSignIn && pairing == null) {
        rememberLoaded(partnerSlug) { state.api.get("partners/$partnerSlug/gateways") }
    } else null

    // Re-evaluated on resume so granting a permission, enabling accessibility,
    // or exempting the battery optimization shows up immediately.
    val hasPhone = remember(tick) { runner.hasPhonePermissions() }
    val accessibilityReady = remember(tick) { runner.isAccessibilityEnabled() }
    // True when this package is exempt from battery optimization, which is what the "Background
    // send permission" checklist row reports.
    val batteryReady = remember(tick) {
        context.getSystemService(PowerManager::class.java)
            .isIgnoringBatteryOptimizations(context.packageName)
    }
    val slots = remember(tick) { runner.activeSlots() }
    // Keyed on both tick and status, so a resume or any status text from the service reloads the
    // stored log.
    val log = remember(tick, status) { store.log() } // re-read when the service status changes

    // LoadedScreen is given a fixed Loaded value built around an empty JSONObject, so the list
    // content comes from local state; the trailing lambda only bumps tick.
    LoadedScreen(Loaded(JSONObject(), null, false) { tick++ }) {
        item { HsHead("This phone") { Text("phone") } }

        message?.let { text ->
            item {
                SectionCard {
                    Text(text, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }

        // Copied into a local val so the null check smart-casts; the delegated pairing var cannot
        // be smart-cast.
        val connected = pairing
        if (connected == null) {
            item {
                SectionCard {
                    Text("Scan the Velmora-app QR code from onboarding with this phone. The desktop setup flow will remain in the browser.", color = HasoMuted)
                    Spacer(Modifier.height(10.dp))
                    HsButton("Scan Velmora-app QR", onClick = {
                        scanner.launch(ScanOptions().apply {
                            setPrompt("Scan the Velmora-app QR code")
                            setOrientationLocked(false)
                            setBeepEnabled(false)
                        })
                    })
                }
            }

            val items = objects(gateways?.data?.optJSONArray("data"))
            if (items.isNotEmpty()) {
                item { HsSubhead("gateways you own") }
            }
            // optLong returns 0 for a missing id, and the lazy list requires distinct keys, so
            // each gateway row needs its own id.
            items(items, key = { it.optLong("id") }) { gw ->
                val id = gw.optLong("id").takeIf { it > 0 }
                SectionCard {
                    HsRow(null, {
                        Text(gw.optString("name", "Gateway"), style = MaterialTheme.typography.bodyMedium)
                    }, trailing = {
                        HsButton("Use this phone", onClick = {
                            scope.launch {
                                // Runs in the composition's coroutine scope, so the request is
                                // cancelled if the screen leaves; lv turns the call into either
                                // LV.Ok or LV.Err.
                                when (val res = lv { state.api.post("gateways/${gw.optString("id")}/pairing-code") }) {
                                    is LV.Ok -> {
                                        // Second argument to Pairing.parse: the gateway's slug,
                                        // else its name, else "gateway".
                                        val code = gw.optString("slug", gw.optString("name", "gateway"))
                                        // A response without a data object, or a qr_value that
                                        // parse rejects, leaves parsed null and shows the "fresh
                                        // pairing packet" message.
                                        val parsed = res.data.optJSONObject("data")?.let {
                                            Pairing.parse(it.optString("qr_value"), code)
                                        }
                                        if (id == null || parsed == null) {
                                            message = "Could not read a fresh pairing packet for that phone."
                                        } else {
                                            store.pairing = parsed
                                            pairing = parsed
                                            message = "Connected to ${parsed.gatewayName}."
                                        }
                                    }
                                    is LV.Err -> message = "Could not create a pairing code."
                                }
                            }
                        })
                    })
                }
            }
        } else {
            // Status and setup checklist.
            item {
                SectionCard {
                    Text("Connected to ${connected.gatewayName}", color = HasoAccent)
                    Spacer(Modifier.height(6.dp))
                    // Falls back to "Availability phone" when the store has no gateway model.
                    Text("Paired gateway: ${store.gatewayModel ?: "Availability phone"}", color = HasoMuted)
                    Text("Device status: ${if (hasPhone) "Send permission granted" else "Send permission missing"}", color = HasoMuted)
                    Text("Sending: ${if (sending) "Enabled" else "Paused"}", color = HasoMuted)
                    Text(status, color = HasoMuted)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(if (sending) "Enabled" else "Paused", modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                        // A toggle persists the flag, updates the local copy and then pokes the
                        // service so it can act on the new value.
                        Switch(checked = sending, onCheckedChange = { v ->
                            store.sendingEnabled = v
                            sending = v
                            AgentService.poke(context)
                        })
                    }
                    Text("Pause sending if you need to hold this phone offline.", color = HasoMuted)
                }
            }

            item { HsSubhead("setup checklist") }
            item {
                Checklist("Phone permissions", hasPhone) {
                    permissions.launch(arrayOf(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE))
                }
            }
            // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices get no
            // notification checklist row.
            if (Build.VERSION.SDK_INT >= 33) {
                item {
                    val notificationsGranted = ContextCompat.checkSelfPermission(
                        LocalContext.current,
                        Manifest.permission.POST_NOTIFICATIONS
                    ) == PackageManager.PERMISSION_GRANTED
                    Checklist("Notification permission", notificationsGranted) {
                        permissions.launch(arrayOf(Manifest.permission.POST_NOTIFICATIONS))
                    }
                }
            }
            item {
                // Accessibility can only be enabled in system settings; the change shows up
                // through the ON_RESUME tick when the user comes back.
                Checklist("Accessibility service", accessibilityReady) {
                    context.startActivity(
                        Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                }
            }
            item {
                // This settings action needs a package: URI naming the app. NEW_TASK is added
                // because the context is not guaranteed to be an Activity.
                Checklist("Background send permission", batteryReady) {
                    context.startActivity(
                        Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                            .setData(Uri.parse("package:${context.packageName}"))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                }
            }
            item {
                SectionCard("SIM and send slots") {
                    // For slots [1, 2] the text reads "Active SIM slots: slot 1, slot 2"; an empty
                    // list shows "No active SIM slots".
                    Text("Active SIM slots: ${if (slots.isEmpty()) "No active SIM slots" else "slot ${slots.joinToString(", slot ")}"}", style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.height(6.dp))
                    Text("Send behavior: phone autonomously rotates across the observed active SIM slots when sending.", color = HasoMuted)
                }
            }

            item { HsSubhead("log") }
            if (log.isEmpty()) {
                item {
                    SectionCard {
                        Text("Nothing yet. Checked-in orders will show their outcomes here.", color = HasoMuted)
                    }
                }
            }
            // Each status gets its own symbol; any status not listed falls to the ellipsis form
            // with the phone number. Only "failed" lines are drawn in red, and a missing error
            // text falls back to a status-specific default.
            items(log) { line ->
                Text(
                    when (line.status) {
                        "sent"         -> "✓ ${line.recipient} · ${line.phone}"
                        "failed"       -> "✕ ${line.recipient} · ${line.error ?: "failed"}"
                        "partial"      -> "✓ ${line.recipient} · ${line.error ?: "delivery pending"}"
                        "awaiting_fix" -> "! ${line.recipient} · ${line.error ?: "awaiting fix"}"
                        else           -> "… ${line.recipient} · ${line.phone}"
                    },
                    color = if (line.status == "failed") Color(0xFFFF5630) else HasoMuted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            item {
                SectionCard {
                    // Asks the service for a test send through the test flag; this screen shows no
                    // result until the status or log changes.
                    HsButton("Run a send test", kind = ButtonKind.Wire, onClick = { AgentService.poke(context, test = true) })
                    Spacer(Modifier.height(8.dp))
                    // Clears only the pairing: the sending flag and the rest of the store are
                    // kept, and the service is not poked.
                    HsButton("Switch to this phone only", kind = ButtonKind.Wire, onClick = {
                        store.resetPairing()
                        pairing = null
                        message = "This phone now stays on this device only."
                    })
                    Spacer(Modifier.height(8.dp))
                    // Clears both the pairing and the store, sets the local sending copy to false
                    // to match, and pokes the service so it sees the reset state.
                    HsButton("Reset this phone to this device only", kind = ButtonKind.Wire, onClick = {
                        store.resetPairing()
                        store.reset()
                        pairing = null
                        sending = false
                        message = "This phone is back to this-device-only mode."
                        AgentService.poke(context)
                    })
                }
            }
        }
    }
}

/**
 * One checklist card: a green check when done, otherwise a dark bullet and a "Fix →" button that
 * runs onFix, which either launches a permission request or opens a settings screen.
 */
@Composable
private fun Checklist(label: String, done: Boolean, onFix: () -> Unit) {
    SectionCard {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("${if (done) "✓" else "•"}  $label", modifier = Modifier.weight(1f), color = Color(if (done) 0xFF047857 else 0xFF0F172A))
            if (!done) TextButton(onClick = onFix) { Text("Fix →") }
        }
    }
}
