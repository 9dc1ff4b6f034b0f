/*
 * Runs the phone side under Robolectric. A test readies the phone, pairs it by scanning or as the
 * owner, starts the agent service by hand and reads the sending log on screen. Dialled codes reach
 * the carrier shadows, which answer through the accessibility service that readyPhone enables, so
 * tests that dial must call readyPhone before the service runs. The started service is kept in
 * service so that stopService destroys it after each test.
 */
package com.zaldelor.app

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.PowerManager
import android.provider.Settings
import android.telecom.TelecomManager
import android.telephony.SubscriptionManager
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import com.google.zxing.client.android.Intents
import com.zaldelor.app.agent.AgentService
import com.zaldelor.app.agent.Pairing
import com.zaldelor.app.agent.UssdAccessibilityService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

class PhoneTest : AppTest() {
    private var service: ServiceController<AgentService>? = null

    @After fun stopService() {
        service?.destroy()
    }

    /** Both SIMs in, the permissions granted, the accessibility service on and the battery exemption given. */
    private fun readyPhone() {
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS)
        // Subscriptions 11 and 12 sit in slots 0 and 1, which the checklist shows as slot 1 and
        // slot 2.
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(
            SubscriptionInfoBuilder.newBuilder().setId(11).setSimSlotIndex(0).buildSubscriptionInfo(),
            SubscriptionInfoBuilder.newBuilder().setId(12).setSimSlotIndex(1).buildSubscriptionInfo(),
        )
        // Enables the app's accessibility service by name. The shadowed placeCall reads this same
        // setting to pick which services get the USSD dialog.
        Settings.Secure.putString(
            app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            ComponentName(app, UssdAccessibilityService::class.java).flattenToString(),
        )
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
    }

    /** This phone, paired with the Nairobi shop gateway, opened without signing in. */
    private fun pairedPhoneOnly() = launch().also {
        // The pairing is stored before the button is pressed, so the screen it opens already sees
        // it. The function returns the launched scenario.
        store.pairing = Pairing.parse(server.qrValue(1))
        press("Use this phone only")
    }

    /** Runs the service the app asked the system to start. */
    private fun runStartedService() {
        // Robolectric records a started service's intent without running it, so this takes that
        // intent and drives create and onStartCommand, with flags 0 and start id 1.
        service = Robolectric.buildService(AgentService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
    }

    /**
     * Presses the scan button, then answers the scan activity the app started with RESULT_OK,
     * passing contents as the ZXing scan result.
     */
    private fun scan(contents: String) = press("-app QR", substring = true).also {
        scenario!!.onActivity { activity ->
            val started = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, contents))
        }
    }

    @Test fun scanningAPairingQrConnectsAndAnythingElseIsRefused() {
        launch()
        press("Use this phone only")
        // A Wi-Fi QR code is not a pairing packet, so it is refused with a message about the
        // gateway code.
        scan("WIFI:S:shop;T:WPA;P:secret;;")
        waitFor(" gateway code.")
        scan(server.qrValue(1))
        waitFor("Connected to Nairobi shop phone.")
        // The stored apiBase is the server's address followed by the gateway path for gateway 1.
        assertEquals("${server.address}/api/gateway/v1/1", store.pairing!!.apiBase)
    }

    @Test fun ownerUsesThisPhoneForAnOwnedGateway() {
        signIn("owner@haso.test", "owner-pass")
        press("This phone")
        press("Use this phone")
        waitFor("Connected to Nairobi shop phone.")
        assertEquals(Pairing.parse(server.qrValue(1)), store.pairing)
    }

    @Test fun checklistReflectsThePhone() {
        val scenario = pairedPhoneOnly()
        waitFor("•  Phone permissions")
        waitFor("No active SIM slots")
        readyPhone()
        // Dropping to STARTED and back to RESUMED pauses and resumes the activity, so the
        // checklist is read again after readyPhone.
        scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        for (done in listOf("Phone permissions", "Notification permission", "Accessibility service", "Background send permission")) {
            waitFor("✓  $done")
        }
        waitFor("Active SIM slots: slot 1, slot 2")
    }

    @Test fun sendingSendsAWaitingOrderThroughTheUssdMenu() {
        readyPhone()
        signIn("owner@haso.test", "owner-pass")
        press("This phone")
        press("Use this phone")
        waitFor("Connected to Nairobi shop phone.")
        // Turning sending on makes the app ask for the service, which runStartedService then runs.
        rule.onNode(isToggleable()).performClick()
        runStartedService()
        // Allows up to 30 seconds for the service to fetch the order, dial it and read the
        // carrier's answer.
        waitFor("✓ Wanjiru K. · 0712345678", 30_000)
        waitFor("Paired gateway: Tecno Spark 10")
        press("Bundles")
        press("Sent")
        waitFor("Line: Nairobi shop phone · SIM 1")
    }

    @Test fun anOrderWhoseCodeFailsThePrefixCheckIsNotDialled() {
        readyPhone()
        // Only *144 is allowed, so the seeded order's *180*1# must be refused before any call is
        // placed.
        store.allowedPrefixes = listOf("*144")
        pairedPhoneOnly()
        rule.onNode(isToggleable()).performClick()
        runStartedService()
        waitFor("✕ Wanjiru K. · The code *180*1# is not an allowed carrier code", 30_000)
        // An empty list of outgoing calls shows that the code was never dialled.
        assertTrue(shadowOf(app.getSystemService(TelecomManager::class.java)).allOutgoingCalls.isEmpty())
    }

    @Test fun sendTestLogsTheBalanceOfEachSim() {
        readyPhone()
        pairedPhoneOnly()
        press("Run a send test")
        runStartedService()
        // The amount after KES is left open; the test only checks that each SIM reported one.
        waitFor("✓ Send test SIM 1 · balance KES ", 30_000)
        waitFor("✓ Send test SIM 2 · balance KES ")
    }

    @Test fun switchToThisPhoneOnlyAndResetDoWhatTheySay() {
        // Sending starts on, so the test can see which action turns it off.
        store.sendingEnabled = true
        pairedPhoneOnly()
        press("Switch to this phone only")
        waitFor("This phone now stays on this device only.")
        assertNull(store.pairing)
        // Switching drops the pairing but leaves sending on. The reset below also turns sending
        // off and clears the server.
        assertTrue(store.sendingEnabled)
        scan(server.qrValue(1))
        press("Reset this phone to this device only")
        waitFor("This phone is back to this-device-only mode.")
        assertNull(store.pairing)
        assertFalse(store.sendingEnabled)
        assertEquals("", store.server)
    }
}
