/*
 * Runs the sending agent as a foreground service with one coroutine loop that rereads the Store
 * each pass, polls the gateway, dials each order over USSD, posts the result and logs it.
 * onStartCommand talks to that loop through two signals: the volatile testWanted flag asks for a
 * balance check before the next poll, and the conflated wake channel cuts the sleep short.
 * Progress goes to the companion's status flow. The loop stops the service once the phone is
 * unpaired or sending is off.
 */
package com.zaldelor.app.agent

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.zaldelor.app.data.GatewayApi
import com.zaldelor.app.data.LogEntry
import com.zaldelor.app.data.Store
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject

/**
 * The sending agent. While sending is on and the phone is paired it polls the gateway, sends
 * each order it is handed by USSD, reports the outcome and logs it. A poke with `test` first
 * dials the balance code on each SIM and reports the airtime.
 */
class AgentService : Service() {

    /**
     * SupervisorJob keeps one failed child from cancelling the scope; onDestroy cancels it, ending
     * the loop wherever it waits.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var work: Job? = null
    /**
     * Conflated, so many pokes during a busy pass leave one pending wake, and trySend never
     * suspends.
     */
    private val wake = Channel<Unit>(Channel.CONFLATED)
    /**
     * Set on the main thread and read and cleared on a Default thread, hence volatile.
     */
    @Volatile private var testWanted = false
    // Orders go to the active SIM slots in turn.
    private var turn = 0

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * startForeground comes first on every start, as a service started with startForegroundService
     * must promote itself promptly.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground(NOTIFICATION_ID, notification())
        if (intent?.getBooleanExtra(EXTRA_TEST, false) == true) testWanted = true
        // A running loop is woken so a new setting or a test request is seen at once.
        if (work?.isActive == true) wake.trySend(Unit) else work = scope.launch { run(Store.get(this@AgentService)) }
        // Sticky: a killed service is recreated and gets a null intent, which asks for no test.
        return START_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Settings are reread every pass, so a change applies at the next wake; the break is the only
     * exit, after which the service drops its notification and stops.
     */
    private suspend fun run(store: Store) {
        while (true) {
            val pairing = store.pairing
            if (pairing == null || !store.sendingEnabled) {
                // A requested test still runs while sending is paused, as long as the phone is
                // paired.
                if (pairing != null && testWanted) sendTest(store, pairing)
                testWanted = false
                status.value = if (pairing == null) "Not connected to a gateway." else "Sending is paused."
                break
            }
            try {
                if (testWanted) {
                    testWanted = false
                    sendTest(store, pairing)
                }
                poll(store, pairing)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A refused key, a server that is down or a bad answer: logged, said, tried again.
                val message = e.message ?: "The gateway could not be reached."
                log(store, "Gateway", message, "failed", "Gateway", "", message)
                status.value = message
            }
            // Sleeps pollSeconds, e.g. 30 gives 30,000 ms, or until a poke arrives; the timeout's
            // null result is ignored.
            withTimeoutOrNull(store.pollSeconds * 1000L) { wake.receive() }
        }
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * An exception from any gateway call here or in send ends this pass at run's handler; later
     * orders wait for the next poll.
     */
    private suspend fun poll(store: Store, pairing: Pairing) {
        val api = GatewayApi(pairing.apiBase, pairing.signingKey)
        val runner = UssdRunner(this)
        val slots = runner.activeSlots()
        val answer = api.post("poll", JSONObject().put("slots", JSONArray(slots)))
        answer.optJSONObject("gateway")?.optString("model")?.takeIf { it.isNotBlank() }?.let { store.gatewayModel = it }
        val orders = answer.optJSONArray("orders") ?: JSONArray()
        status.value = "Sending on: ${orders.length()} order(s) at the last check."
        for (i in 0 until orders.length()) {
            send(store, api, runner, orders.getJSONObject(i), slots)
            delay(store.pauseSeconds * 1000L)
        }
    }

    /**
     * When the first step is not an allowed code or no SIM is active nothing is dialled, yet a
     * result is still posted with the reason as its reply; only UssdException is caught.
     */
    private suspend fun send(store: Store, api: GatewayApi, runner: UssdRunner, order: JSONObject, slots: List<Int>) {
        val id = order.optLong("id")
        val recipient = order.optString("recipient")
        val phone = order.optString("phone")
        val steps = strings(order.optJSONArray("steps")).orEmpty()
        var slot: Int? = null
        var reply: String? = null
        var error: String? = null
        if (!UssdReplies.isAllowedCode(steps.firstOrNull().orEmpty(), store.allowedPrefixes)) {
            error = "The code ${steps.firstOrNull().orEmpty()} is not an allowed carrier code, so it was not dialled."
        } else if (slots.isEmpty()) {
            error = "No active SIM slot."
        } else {
            // turn advances only when a slot is picked: with two active slots, successive orders
            // take index 0, 1, 0, 1.
            slot = slots[turn++ % slots.size]
            status.value = "Sending order $id to $phone on SIM $slot…"
            try {
                reply = runner.run(slot, steps)
            } catch (e: UssdRunner.UssdException) {
                error = e.message
            }
        }
        // An order's own phrases replace the stored ones; strings turns an empty array into null,
        // so that falls back too.
        val sent = UssdReplies.wasSent(
            reply,
            strings(order.optJSONArray("success_phrases")) ?: store.successPhrases,
            strings(order.optJSONArray("failure_phrases")) ?: store.failurePhrases,
        )
        val result = api.post(
            "orders/$id/result",
            JSONObject().put("sent", sent).put("reply", reply ?: error.orEmpty()).put("sim_slot", slot),
        )
        val outcome = result.optString("status").ifBlank { if (sent) "sent" else "failed" }
        // Reason precedence: the local error, then the gateway's error, then the reply itself when
        // the send failed; null for a clean send.
        val reason = error ?: result.optString("error").ifBlank { null } ?: reply.takeUnless { sent }
        // Logged before the status changes, as the Phone screen re-reads the log on each status.
        log(store, "Order $id", reply ?: error.orEmpty(), outcome, recipient, phone, reason)
        status.value = "Order $id: $outcome."
    }

    private suspend fun sendTest(store: Store, pairing: Pairing) {
        val api = GatewayApi(pairing.apiBase, pairing.signingKey)
        val runner = UssdRunner(this)
        val slots = runner.activeSlots()
        if (slots.isEmpty()) log(store, "Send test", "", "failed", "Send test", "", "No active SIM slot.")
        for (slot in slots) {
            status.value = "Send test: checking the balance on SIM $slot…"
            try {
                val reply = runner.run(slot, listOf(store.balanceCode))
                val balance = UssdReplies.airtimeBalance(reply)
                // The balance is posted even when none was found; a null balance then drops the
                // key.
                api.post("balance", JSONObject().put("sim_slot", slot).put("balance", balance).put("reply", reply))
                if (balance == null) {
                    log(store, "Send test", reply, "failed", "Send test SIM $slot", "", "No balance in the reply: $reply")
                } else {
                    log(store, "Send test", reply, "sent", "Send test SIM $slot", "balance KES %.2f".format(balance), null)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failure on one SIM is logged and the next SIM is still checked.
                log(store, "Send test", "", "failed", "Send test SIM $slot", "", e.message)
            }
        }
        status.value = "Send test done."
    }

    private fun log(store: Store, title: String, detail: String, outcome: String, recipient: String, phone: String, error: String?) {
        store.addLog(LogEntry(System.currentTimeMillis(), title, detail, outcome == "sent", outcome, recipient, phone, error))
    }

    /** The strings of [array], or null when it is absent or empty. */
    private fun strings(array: JSONArray?): List<String>? =
        array?.let { a -> (0 until a.length()).map { a.optString(it) } }?.takeIf { it.isNotEmpty() }

    private fun notification(): Notification {
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL, "Bundle sending", NotificationManager.IMPORTANCE_LOW),
        )
        return NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setContentTitle("Haso is sending bundles")
            .setContentText(status.value)
            .setOngoing(true)
            .build()
    }

    companion object {
        private const val CHANNEL = "sending"
        private const val NOTIFICATION_ID = 1
        private const val EXTRA_TEST = "test"

        private val status = MutableStateFlow("Not running.")
        val statusText: StateFlow<String> = status.asStateFlow()

        /** Starts the service, or wakes it, so it acts on the stored settings; [test] asks for a send test. */
        fun poke(context: Context, test: Boolean = false) {
            // Started even when already running; onStartCommand then wakes the existing loop
            // rather than launching another.
            ContextCompat.startForegroundService(
                context,
                Intent(context, AgentService::class.java).putExtra(EXTRA_TEST, test),
            )
        }
    }
}
