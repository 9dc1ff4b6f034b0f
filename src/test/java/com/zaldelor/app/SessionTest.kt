/*
 * Covers signing in and out: which home each account lands on, which errors the sign-in screen
 * shows, and that a stored token the server refuses is dropped at launch.
 */
package com.zaldelor.app

import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SessionTest : AppTest() {
    @Test fun ownerSignsInToPartnerHomeAndSignsOut() {
        signIn("owner@haso.test", "owner-pass")
        waitFor("Nairobi Data")
        assertEquals("nairobi-data", store.selectedPartner)
        press("Sign out")
        waitFor("Sign in to Haso")
        assertNull(store.token)
    }

    @Test fun adminSignsInToPlatformScope() {
        signIn("admin@haso.test", "admin-pass")
        waitFor("Haso Admin")
        waitFor("نظرة عامة")
    }

    @Test fun wrongPasswordAndEmptyEmailShowTheServersMessage() {
        signIn("owner@haso.test", "wrong")
        waitFor("These credentials do not match our records.")
        // The email field is found by the text it holds and emptied, so the second try is sent
        // without an email.
        rule.onNodeWithText("owner@haso.test").performTextClearance()
        press("Sign in")
        waitFor("The email field is required.")
    }

    @Test fun blankServerShowsTheError() {
        store.server = ""
        signIn("owner@haso.test", "owner-pass")
        // An empty server address gives this message instead of a sign-in.
        waitFor("Enter your Haso address first.")
    }

    @Test fun aSessionTheServerRefusesEndsOnStart() {
        store.token = "revoked"
        // A stored session whose token the server does not accept. Launching must clear it and
        // show sign-in rather than the partner home.
        store.userJson = """{"name":"Otieno Partner","partners":[{"slug":"nairobi-data","name":"Nairobi Data","role":"owner"}]}"""
        launch()
        waitFor("Sign in to Haso")
        assertNull(store.token)
    }
}
