package com.zaldelor.app

import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.zaldelor.app.data.Store
import com.zaldelor.app.ui.MainActivity
import com.zaldelor.stubs.HasoServer
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The app as a user meets it: a fresh phone whose stored server is the Haso server stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
abstract class AppTest {
    @get:Rule val rule = createEmptyComposeRule()
    lateinit var server: HasoServer
    val app: Application get() = ApplicationProvider.getApplicationContext()
    val store: Store get() = Store.get(app)

    @Before fun startServer() {
        server = HasoServer.start()
        store.reset()
        store.server = server.address
    }

    @After fun stopServer() = server.stop()

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

    fun waitFor(text: String, timeout: Long = 10_000) = rule.waitUntil(timeout) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    fun type(label: String, text: String) = rule.onNodeWithText(label).performTextInput(text)

    fun click(text: String) = rule.onNodeWithText(text).performClick()

    fun signIn(email: String, password: String) {
        launch()
        type("Email", email)
        type("Password", password)
        click("Sign in")
    }
}
