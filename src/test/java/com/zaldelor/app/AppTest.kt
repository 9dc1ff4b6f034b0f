/*
 * Base class for Robolectric UI tests. Before each test it starts a fresh HasoServer, resets the
 * Store and points it at that server; afterwards it closes any launched activity, then stops the
 * server. Subclasses call launch or signIn, then drive the screens with press, type and waitFor.
 * These search the Compose semantics tree and scroll the screen's list to reach items.
 */
package com.zaldelor.app

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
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
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Runnable
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestDispatcher
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The app as a user meets it: a fresh phone whose stored server is the Haso server stand-in. */
@RunWith(RobolectricTestRunner::class)
// Taller than the default screen; a width in the qualifiers would freeze text fields in dialogs.
@Config(qualifiers = "h800dp")
abstract class AppTest {
    /**
     * Effects go on on the main thread, as on a phone. With the rule's default dispatcher, a load
     * went on, and recomposed, on the thread of its network call, beside the main thread.
     */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val rule = createEmptyComposeRule(MainThreadTestDispatcher())
    lateinit var server: HasoServer
    var scenario: ActivityScenario<MainActivity>? = null
    val app: Application get() = ApplicationProvider.getApplicationContext()
    val store: Store get() = Store.get(app)

    @Before fun startServer() {
        server = HasoServer.start()
        // Reset comes before the address is set, so every test starts from a clean Store pointing
        // at this test's server.
        store.reset()
        store.server = server.address
    }

    @After fun stop() {
        // The activity closes first, while the server can still answer its calls.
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
        // performScrollToNode throws when there is no scrollable node or no match, so runCatching
        // turns that into false and the plain node search is tried.
        runCatching { rule.onNode(hasScrollAction()).performScrollToNode(matcher) }.isSuccess ||
            rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
    }

    fun waitFor(text: String, timeout: Long = 10_000) = waitFor(hasText(text, substring = true), timeout)

    /**
     * Finds the field by its label text and replaces whatever it held.
     */
    fun type(label: String, text: String) = rule.onNodeWithText(label).performTextReplacement(text)

    /** Clicks the one clickable node with this text (a tab, chip or button) once it shows. */
    fun press(text: String, substring: Boolean = false) {
        // Requiring a click action skips plain text with the same words; onNode then fails if more
        // than one clickable node matches.
        val matcher = hasText(text, substring) and hasClickAction()
        waitFor(matcher, 10_000)
        rule.onNode(matcher).performClick()
    }

    fun signIn(email: String, password: String) {
        // Launches the app itself, so a test calls either signIn or launch, not both.
        launch()
        type("Email", email)
        type("Password", password)
        press("Sign in")
    }
}

/**
 * Effects for the compose rule: on the main thread they go on at once, as with the rule's own
 * dispatcher; from another thread, such as a network call's, they wait for the rule's clock, which
 * runs them on the main thread. The rule takes only a TestDispatcher, whose constructor its library
 * keeps internal, hence the suppression.
 */
@Suppress("INVISIBLE_REFERENCE")
private class MainThreadTestDispatcher : TestDispatcher() {
    /**
     * The inner dispatcher only queues work; sharing its scheduler lets the rule's clock run that
     * queue.
     */
    private val queue = StandardTestDispatcher()
    override val scheduler get() = queue.scheduler
    /**
     * On the main looper no dispatch is needed, so the block runs inline there; any other thread
     * queues it.
     */
    override fun isDispatchNeeded(context: CoroutineContext) = Looper.myLooper() != Looper.getMainLooper()
    override fun dispatch(context: CoroutineContext, block: Runnable) = queue.dispatch(context, block)
}
