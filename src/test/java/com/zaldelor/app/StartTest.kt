/*
 * Checks that the signed-out first screen shows sign-in, the update notice and the phone-only
 * choice.
 */
package com.zaldelor.app

import org.junit.Test

class StartTest : AppTest() {
    @Test fun signedOutShowsSignInWithUpdateBanner() {
        launch()
        waitFor("Haso 1.1.0 is available")
        waitFor("Sends bundles on both SIMs in turn.")
        waitFor("Use this phone only")
    }
}
