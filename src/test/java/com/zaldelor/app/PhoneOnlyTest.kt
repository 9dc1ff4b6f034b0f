/*
 * Checks the signed-out mode that keeps the app on this phone: its screens can be reached, and the
 * settings screen trims and bounds what is typed before saving it to store.
 */
package com.zaldelor.app

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Test

class PhoneOnlyTest : AppTest() {
    @Test fun phoneOnlyOpensThisPhoneAndSettingsThenSignInReturns() {
        launch()
        press("Use this phone only")
        waitFor("-app QR code from onboarding")
        press("Settings")
        waitFor("Airtime balance code")
        press("Sign in")
        waitFor("Sign in to Haso")
    }

    @Test fun settingsAreSavedBoundedAndShownBack() {
        launch()
        press("Use this phone only")
        press("Settings")
        // Each field is found by the text it holds now, so the first argument must be its current
        // value: 15, 8, the balance code, and the prefixes one per line.
        fun set(value: String, text: String) = rule.onNodeWithText(value).performTextReplacement(text)
        set("15", "1")
        set("8", "500")
        set("*144#", " *100# ")
        set(store.allowedPrefixes.joinToString("\n"), " *180 \n\n *555 ")
        waitFor("Save")
        press("Save")
        waitFor("Saved.")
        // 1 was raised to 5 and 500 was cut to 120, while the code and the prefixes lost their
        // spaces and the blank line.
        assertEquals(5, store.pollSeconds)
        assertEquals(120, store.pauseSeconds)
        assertEquals("*100#", store.balanceCode)
        assertEquals(listOf("*180", "*555"), store.allowedPrefixes)
        assertEquals(1, rule.onAllNodesWithText("*180\n*555").fetchSemanticsNodes().size)
    }
}
