/*
 * Tests the platform admin's screens against the test server's data: dashboard totals, switching
 * into a partner's scope and back, token payments with Arabic labels, and gateway lists at both
 * scopes.
 */
package com.zaldelor.app

import org.junit.Before
import org.junit.Test

/** Signed in as the platform admin. */
class AdminTest : AppTest() {
    /**
     * Each test starts signed in, with the Arabic dashboard heading already shown.
     */
    @Before fun signInAsAdmin() {
        signIn("admin@haso.test", "admin-pass")
        waitFor("نظرة عامة")
    }

    /** Figures from the stand-in's data: one paid token payment, one paid swap (2,000 paid out as 1,700). */
    @Test fun platformDashboardShowsItsFigures() {
        waitFor("6,500")
        waitFor("1,700")
        waitFor("300")
        waitFor("23,650.5")
        waitFor("تحتاج اهتماما")
    }

    @Test fun partnerOpensInPartnerScopeAndBackReturns() {
        press("Partners")
        press("Nairobi Data")
        waitFor("Viewing as admin")
        press("Bundles")
        waitFor("Send to: Wanjiru K.")
        press("← Back")
        waitFor("نظرة عامة")
    }

    @Test fun tokenPaymentsShowInArabicLabels() {
        press("Payments")
        waitFor("TP-00001")
        // The method and status appear as the Arabic words translateValue gives for mpesa and
        // paid.
        waitFor("إم-بيسا")
        waitFor("مدفوع")
        waitFor("6,500")
    }

    @Test fun gatewaysAtPlatformAndPartnerScope() {
        press("Gateways")
        waitFor("Mombasa counter phone")
        press("Partners")
        press("Kisumu Net")
        press("Gateways")
        waitFor("لا توجد بوابات مسجلة")
    }
}
