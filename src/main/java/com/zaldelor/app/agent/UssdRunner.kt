/*
 * Runs carrier USSD codes on a chosen SIM slot and returns the last reply text. run checks
 * permissions, maps the 1-based slot to a subscription id, then under one timeout takes one of two
 * paths. A lone code with the accessibility service off goes through
 * TelephonyManager.sendUssdRequest. Otherwise the first code is dialed as a call on that SIM's
 * phone account, and the runner waits on a CompletableDeferred handed to UssdSession.start with
 * the remaining steps. The session is started before the call is placed, and on timeout it is
 * finished with null.
 */
package com.zaldelor.app.agent

import android.Manifest
import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import kotlin.coroutines.resume

/**
 * Drives carrier USSD menus: place the first code as a real call on the
 * chosen SIM, then answer each menu level through [UssdSession] and
 * [UssdAccessibilityService].
 */
class UssdRunner(private val context: Context) {

    /**
     * Every failure that run reports uses this type, with the message as the text to show; a
     * timeout is turned into one too.
     */
    class UssdException(message: String) : Exception(message)

    fun hasPhonePermissions(): Boolean =
        listOf(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE)
            .all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }

    fun isAccessibilityEnabled(): Boolean {
        // Enabled services are stored as one colon-separated string of flattened component names;
        // a missing setting becomes empty, so the check returns false.
        val enabled = Settings.Secure.getString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
            ?: ""
        val ours = ComponentName(context, UssdAccessibilityService::class.java).flattenToString()
        return enabled.split(':').any { it.equals(ours, ignoreCase = true) }
    }

    /** 1-based SIM slots that currently have a subscription. */
    fun activeSlots(): List<Int> {
        // Missing permissions give an empty list instead of an exception.
        if (!hasPhonePermissions()) {
            return emptyList()
        }
        val subs = context.getSystemService(SubscriptionManager::class.java)?.activeSubscriptionInfoList
            ?: emptyList()
        // simSlotIndex is 0-based, so index 0 becomes slot 1; a dual-SIM phone yields [1, 2].
        return subs.map { it.simSlotIndex + 1 }.distinct().sorted()
    }

    /**
     * Execute [steps] (the first is the carrier code, the rest are menu
     * answers) on [simSlot] and return the final reply body. Times out after
     * [timeoutMillis]; on timeout the session is finished and an error thrown.
     */
    suspend fun run(simSlot: Int, steps: List<String>, timeoutMillis: Long = 75_000): String {
        if (steps.isEmpty()) {
            throw UssdException("No USSD steps.")
        }
        if (!hasPhonePermissions()) {
            throw UssdException("The phone permission is not allowed for Haso.")
        }
        // Takes the 1-based slot; null means that slot has no active subscription.
        val subId = subscriptionIdFor(simSlot)
            ?: throw UssdException("No SIM in slot $simSlot.")
        return try {
            withTimeout(timeoutMillis) {
                // Only a single step with accessibility off uses the direct request: ["*144#"]
                // goes to singleStep, while ["*144#"] with the service on, or ["*180#", "1"], goes
                // to menu.
                if (steps.size == 1 && !isAccessibilityEnabled()) {
                    singleStep(subId, steps.first())
                } else {
                    menu(subId, steps)
                }
            }
        } catch (e: TimeoutCancellationException) {
            // The timeout cancels the await in menu or singleStep; the session is ended with null
            // before the timeout becomes a UssdException.
            UssdSession.finish(null)
            throw UssdException("No USSD reply in time.")
        }
    }

    /** Single-shot USSD with a reply, for codes that do not open a menu. */
    @SuppressLint("MissingPermission")
    private suspend fun singleStep(subId: Int, code: String): String =
        suspendCancellableCoroutine { cont ->
            val tm = context.getSystemService(TelephonyManager::class.java)
                .createForSubscriptionId(subId)
            tm.sendUssdRequest(
                code,
                object : TelephonyManager.UssdResponseCallback() {
                    override fun onReceiveUssdResponse(
                        telephonyManager: TelephonyManager,
                        request: String,
                        response: CharSequence,
                    ) {
                        // The isActive check makes a callback that arrives after a timeout
                        // cancellation do nothing.
                        if (cont.isActive) cont.resume(response.toString())
                    }

                    override fun onReceiveUssdResponseFailed(
                        telephonyManager: TelephonyManager,
                        request: String,
                        failureCode: Int,
                    ) {
                        // A failure is returned as reply text, not thrown, so callers judge it
                        // like any reply; it contains "failed", a default failure phrase.
                        if (cont.isActive) cont.resume("USSD failed (code $failureCode)")
                    }
                },
                Handler(Looper.getMainLooper()),
            )
        }

    /** Place the first code on the SIM and answer the menu. */
    private suspend fun menu(subId: Int, steps: List<String>): String {
        // Checked again here because run sends every multi-step list to menu whether or not the
        // service is on.
        if (!isAccessibilityEnabled()) {
            throw UssdException(
                "Turn on \"Haso bundle sending\" in Accessibility settings so menus can be answered.",
            )
        }
        val done = CompletableDeferred<String?>()
        // Only the answers after the dialed code go to the session: ["*180#", "1", "2"] gives
        // ["1", "2"].
        UssdSession.start(steps.drop(1), done)

        val telecom = context.getSystemService(TelecomManager::class.java)
        val extras = Bundle().apply {
            // If no account matches the subscription, extras stay empty and the call is placed
            // without naming an account.
            phoneAccountFor(subId)?.let { putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, it) }
        }
        @SuppressLint("MissingPermission")
        telecom.placeCall(Uri.fromParts("tel", steps.first(), null), extras)

        // A null completion means the menu ended with no reply and becomes an exception.
        return done.await() ?: throw UssdException("The USSD menu closed without a reply.")
    }

    private fun subscriptionIdFor(simSlot: Int): Int? {
        val sm = context.getSystemService(SubscriptionManager::class.java) ?: return null
        // Converts to the 0-based index: slot 1 looks up index 0.
        return sm.getActiveSubscriptionInfoForSimSlotIndex(simSlot - 1)?.subscriptionId
    }

    /** The PhoneAccountHandle bound to a subscription. */
    @SuppressLint("MissingPermission")
    private fun phoneAccountFor(subId: Int): PhoneAccountHandle? {
        val telecom = context.getSystemService(TelecomManager::class.java) ?: return null
        val tm = context.getSystemService(TelephonyManager::class.java)
        // From Android 11 the handle is mapped to its subscription directly; earlier versions
        // accept a handle whose id equals or begins with the subId digits, e.g. subId 3 accepts id
        // "3".
        return telecom.callCapablePhoneAccounts.firstOrNull { handle ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                tm.getSubscriptionId(handle) == subId
            } else {
                handle.id == subId.toString() || handle.id.startsWith(subId.toString())
            }
        }
    }
}
