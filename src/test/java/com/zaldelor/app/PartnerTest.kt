/*
 * Drives the partner owner's screens: each test starts signed in on the home screen, taps through
 * the bundle, swap and token tabs, and checks what the server's seeded data makes them show. When
 * a filter is switched, the test first calls gone on text from the previous list and only then
 * waits for the new text. This keeps a match from coming from rows that were still on screen.
 */
package com.zaldelor.app

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test

/** Signed in as the owner of Nairobi Data. */
class PartnerTest : AppTest() {
    /**
     * Waiting for the home screen's text makes every test start from a loaded home, not from the
     * sign-in screen.
     */
    @Before fun signInAsOwner() {
        signIn("owner@haso.test", "owner-pass")
        waitFor("Today")
    }

    /**
     * Matches only a node inside a dialog. With hasText alone, labels like "Pay" or "Reject" would
     * match both the list's button and the dialog's, and onNode fails when more than one node
     * matches.
     */
    private fun confirm(label: String) = rule.onNode(hasText(label) and hasAnyAncestor(isDialog())).performClick()

    /**
     * Uses a substring match, so any node still holding the text, such as a whole "Send to: ..."
     * line, keeps the wait going. After 10 seconds waitUntil throws and the test fails.
     */
    private fun gone(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty()
    }

    @Test fun homeShowsTodayWaitingAndAlerts() {
        // Exact match, so "1 · KES 99" does not match "1 · KES 999", and each line is found on its
        // own.
        rule.onNodeWithText("1 · KES 99").assertExists()
        rule.onNodeWithText("1 · KES 999").assertExists()
        waitFor("1 bundle order(s) need a decision.")
        waitFor("Only 40 tokens left")
    }

    @Test fun switcherChangesPartner() {
        press("Switch partner  \u25BE")
        press("Mombasa Bundles")
        gone("Nairobi Data")
        waitFor("Mombasa Bundles")
        assertEquals("mombasa-bundles", store.selectedPartner)
    }

    @Test fun bundlesFilterAndMarkSent() {
        press("Bundles")
        waitFor("Send to: Wanjiru K.")
        press("Needs decision")
        gone("Wanjiru K.")
        // Needs decision holds the order whose typed number differs from the one sent to. To send
        // holds the other order, which Mark as sent then moves to Sent.
        waitFor("typed \"0799 88 77\"")
        press("To send")
        waitFor("Wanjiru K.")
        press("Mark as sent")
        waitFor("No bundle orders here.")
        press("Sent")
        waitFor("Send to: Wanjiru K.")
        press("Refunding")
        waitFor("Achieng M.")
    }

    @Test fun couldNotSendStartsTheRefund() {
        press("Bundles")
        press("Needs decision")
        gone("Wanjiru K.")
        press("Couldn't send")
        // The reason field is found by its default text and replaced. The All filter later shows
        // the new reason on the refunded order.
        rule.onNodeWithText("Could not send the bundle").performTextReplacement("The customer's line is barred")
        confirm("Refund by M-PESA")
        waitFor("No bundle orders here.")
        press("All")
        waitFor("The customer's line is barred")
    }

    @Test fun notMyBundleSendsAnotherToTheTypedNumber() {
        press("Bundles")
        press("Needs decision")
        gone("Wanjiru K.")
        press("That's not my bundle")
        waitFor("10GB · 30 days (KES 999)")
        press("10GB · 30 days (KES 999)")
        // The field holds the number the customer typed, and it is replaced with a full number
        // before the bundle is sent.
        rule.onNodeWithText("0799 88 77").performTextReplacement("0799887700")
        confirm("Send bundle")
        waitFor("No bundle orders here.")
        press("To send")
        waitFor("10GB · 30 days")
    }

    @Test fun swapsFilterPayAndReject() {
        press("Swaps")
        waitFor("KES 2,000")
        press("Held")
        gone("KES 2,000")
        press("Pay")
        // A blank amount must be refused. At the next step the field is found by its label,
        // because its old value "850" is gone.
        rule.onNodeWithText("850").performTextReplacement(" ")
        confirm("Pay")
        waitFor("Enter the amount in KES.")
        rule.onNodeWithText("Pay the customer (KES)").performTextReplacement("800")
        confirm("Pay")
        waitFor("No swaps here.")
        press("Payout failed")
        waitFor("M-PESA refused the payout.")
        press("Reject")
        rule.onNode(hasText("Why?") and hasAnyAncestor(isDialog())).performTextReplacement("Paid in cash at the shop")
        confirm("Reject")
        waitFor("No swaps here.")
        press("Paid")
        waitFor("KES 1,000")
        press("Waiting")
        waitFor("KES 300")
    }

    @Test fun tokensShowBalancePackagesHistoryAndBuy() {
        press("Tokens")
        waitFor("Balance: 40")
        waitFor("KES 2,250")
        waitFor("Bought 100 tokens")
        waitFor("100 tokens")
        // Only clickable nodes whose text is exactly "Buy" count, and [0] takes the first
        // package's button.
        rule.onAllNodes(hasText("Buy") and hasClickAction())[0].performClick()
        rule.onNode(hasText("M-PESA number") and hasAnyAncestor(isDialog())).performTextReplacement("0711000111")
        confirm("Send prompt")
        waitFor("Check your phone and enter your M-PESA PIN.")
    }

    @Test fun aFailedLoadShowsItsErrorAndTryAgain() {
        // With the server stopped, the retry fails the same way, so the error shows again.
        server.stop()
        press("Tokens")
        waitFor("Could not reach Haso.")
        press("Try again")
        waitFor("Could not reach Haso.")
    }
}
