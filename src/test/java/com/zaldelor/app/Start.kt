/*
 * Launches the app once, prints every text on its first screen and saves a picture of it. It is
 * for looking at the screen, not for asserting anything.
 */
package com.zaldelor.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import java.io.File
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app the way it runs here (`mvn -q test -Dtest=Start`): the Haso server stand-in on
 * 127.0.0.1, then MainActivity under Robolectric. Prints the texts of the first screen and saves
 * it as target/start.png.
 */
@Config(qualifiers = "w411dp-h891dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start : AppTest() {
    @Test fun start() {
        println("Haso server stand-in at ${server.address}")
        val scenario = launch()
        // The unmerged tree gives each text node on its own, and flatMap unpacks the list of texts
        // each node may hold.
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { it.config[SemanticsProperties.Text] }.forEach { println("  $it") }
        scenario.onActivity { activity ->
            val root = activity.window.decorView
            // Sized from the decor view. The @Config screen is 411 by 891 dp at xhdpi, two pixels
            // per dp, so about 822 by 1782 pixels. NATIVE graphics mode is what makes draw paint
            // real pixels.
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val file = File("target/start.png")
            // PNG is lossless, so the quality of 100 is ignored.
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("First screen saved as ${file.absolutePath}")
        }
    }
}
