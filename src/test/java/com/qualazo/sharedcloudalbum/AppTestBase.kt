package com.qualazo.sharedcloudalbum

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.qualazo.sharedcloudalbum.core.ApiUser
import com.qualazo.sharedcloudalbum.core.CloudAlbumService
import com.qualazo.sharedcloudalbum.core.SessionStore
import com.qualazo.sharedcloudalbum.stubs.BackendStub
import com.qualazo.sharedcloudalbum.stubs.GalleryStub
import com.qualazo.sharedcloudalbum.stubs.WeChatStub
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import kotlin.coroutines.ContinuationInterceptor
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Every app test: the backend stand-in with empty state, no session, the WeChat and gallery
 * stand-ins, then MainActivity started as a user starts it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp-xhdpi")
abstract class AppTestBase {
    val app: Application get() = ApplicationProvider.getApplicationContext()
    val session: SessionStore get() = SessionStore.get(app)

    @get:Rule(order = 0)
    val standIns = object : ExternalResource() {
        override fun before() {
            BackendStub.start()
            BackendStub.reset()
            SessionStore.get(app).signOut()
            WeChatStub.install(app)
            GalleryStub.install()
            // Compose's one AndroidUiDispatcher.Main per JVM posts its callback to the main looper once
            // and waits for it to run. Robolectric drops the looper's queue after each test, so a post
            // made later than the test's last idle would leave it waiting for good and no later test
            // would get idle. Posting that callback again here runs whatever waits and clears its flags.
            val ui = AndroidUiDispatcher.Main[ContinuationInterceptor]!!
            Handler(Looper.getMainLooper()).post(ui.javaClass.getDeclaredField("dispatchCallback").apply { isAccessible = true }.get(ui) as Runnable)
        }
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /** A user that exists on the backend: send_code, then login_by_code with the code it sent. */
    fun newUser(phone: String): ApiUser = runBlocking {
        CloudAlbumService.sendCode(phone)
        CloudAlbumService.login(phone, BackendStub.lastCode(phone)!!)
    }

    /** Signs [phone] in to the app's one session, as the login screen does. */
    fun signIn(phone: String = "13800000001"): ApiUser {
        val user = newUser(phone)
        compose.runOnUiThread { session.signIn(user) }
        compose.waitForIdle()
        return user
    }

    fun <T> call(f: suspend CloudAlbumService.() -> T): T = runBlocking { CloudAlbumService.f() }
    fun back() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
    // ActivityScenario finds its activity by the launch intent, which onNewIntent's setIntent replaces.
    fun openLink(link: String) = compose.runOnUiThread {
        val launch = compose.activity.intent
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(compose.activity, Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        compose.activity.intent = launch
    }
    /** A 4x4 PNG whose first pixel is [shade], so each shade has its own md5. */
    fun png(shade: Int): ByteArray = ByteArrayOutputStream().also {
        ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB).apply { setRGB(0, 0, shade) }, "png", it)
    }.toByteArray()
    fun photo(u: ApiUser, code: String, shade: Int, name: String = "p$shade.png"): Int {
        val file = File.createTempFile("photo", ".png").apply { writeBytes(png(shade)) }
        return call { uploadMedia(u.token, code, name, "image/png", file, file.length()) }.imgId
    }

    fun waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 10_000) =
        compose.waitUntil(timeoutMs) {
            compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
        }
}
