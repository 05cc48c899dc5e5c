/*
 * Stand-in for the Android host at start: Robolectric plays the device. Starts the backend
 * stand-in, then SharedCloudAlbumApp and MainActivity as a launcher would, prints the text of the
 * first screen and, with native graphics (x86_64 only), saves it to target/start-screen.png.
 * Run by stubs/start.sh; it is not part of the test run.
 */
package com.qualazo.sharedcloudalbum.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.qualazo.sharedcloudalbum.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp-xhdpi")
class AppStart {
    @get:Rule(order = 0)
    val backend = object : ExternalResource() {
        override fun before() {
            println("backend stand-in: " + BackendStub.start())
        }
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() = show(picture = false)

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun startWithPicture() = show(picture = true)

    private fun show(picture: Boolean) {
        compose.mainClock.advanceTimeBy(2_000)
        compose.waitForIdle()
        val hasText = SemanticsMatcher("has text") { SemanticsProperties.Text in it.config }
        val texts = compose.onAllNodes(hasText, useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { it.config[SemanticsProperties.Text] }.map { it.text }
        println("first screen: " + texts.joinToString(" | "))
        if (!picture) return
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        compose.runOnUiThread { view.draw(Canvas(bitmap)) }
        val out = File("target/start-screen.png").apply { parentFile!!.mkdirs() }
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("picture: " + out.absolutePath)
    }
}
