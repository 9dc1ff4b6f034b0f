package com.zaldelor.app

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.zaldelor.app.data.Store
import com.zaldelor.app.ui.MainActivity
import com.zaldelor.stubs.HasoServer
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The app as a user meets it: a fresh phone whose stored server is the Haso server stand-in. */
@RunWith(RobolectricTestRunner::class)
// Taller than the default screen; a width in the qualifiers would freeze text fields in dialogs.
@Config(qualifiers = "h800dp")
abstract class AppTest {
    /**
     * Runs what the Compose rule posted to the main looper as it closed, before Robolectric empties
     * the looper for the next test: a dropped post would leave Compose's UI dispatcher waiting for
     * it ever after, and the next tests' state changes would never show.
     */
    @get:Rule(order = 0) val idleAfterCompose = object : ExternalResource() {
        override fun after() = shadowOf(Looper.getMainLooper()).idle()
    }
    @get:Rule(order = 1) val rule = createEmptyComposeRule()
    lateinit var server: HasoServer
    var scenario: ActivityScenario<MainActivity>? = null
    val app: Application get() = ApplicationProvider.getApplicationContext()
    val store: Store get() = Store.get(app)

    @Before fun startServer() {
        server = HasoServer.start()
        store.reset()
        store.server = server.address
    }

    @After fun stop() {
        scenario?.close()
        server.stop()
    }

    /**
     * Starts the app and waits for the stand-in's newer release to show above it, so that nothing
     * moves under a click. A blank server offers no release.
     */
    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also {
        scenario = it
        if (store.server.isNotEmpty()) waitFor("is available")
    }

    /** Waits until a node matching [matcher] shows, scrolling the screen's list to it. */
    private fun waitFor(matcher: SemanticsMatcher, timeout: Long) = rule.waitUntil(timeout) {
        runCatching { rule.onNode(hasScrollAction()).performScrollToNode(matcher) }.isSuccess ||
            rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
    }

    fun waitFor(text: String, timeout: Long = 10_000) = waitFor(hasText(text, substring = true), timeout)

    fun type(label: String, text: String) = rule.onNodeWithText(label).performTextReplacement(text)

    /** Clicks the one clickable node with this text (a tab, chip or button) once it shows. */
    fun press(text: String) {
        val matcher = hasText(text) and hasClickAction()
        waitFor(matcher, 10_000)
        rule.onNode(matcher).performClick()
    }

    fun signIn(email: String, password: String) {
        launch()
        type("Email", email)
        type("Password", password)
        press("Sign in")
    }
}
