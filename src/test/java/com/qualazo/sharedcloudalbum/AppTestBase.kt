package com.qualazo.sharedcloudalbum

import android.app.Application
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import com.qualazo.sharedcloudalbum.core.ApiUser
import com.qualazo.sharedcloudalbum.core.CloudAlbumService
import com.qualazo.sharedcloudalbum.core.SessionStore
import com.qualazo.sharedcloudalbum.stubs.BackendStub
import com.qualazo.sharedcloudalbum.stubs.GalleryStub
import com.qualazo.sharedcloudalbum.stubs.WeChatStub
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

    fun waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 10_000) =
        compose.waitUntil(timeoutMs) {
            compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
        }
}
