/*
 * ShellTestBase holds the wait-then-act helpers shared by ProfileTest, ShellTest and LoginTest;
 * gone, until and answerWeChat wait up to 10 seconds. ShellTest covers app-wide behaviour: the
 * unread badge driven by the server and by NoticeUnreadChanged events, deep links opened with
 * openLink, and scan login. LoginTest runs the phone-code and WeChat logins from the 我的 tab. It
 * reads codes from BackendStub.lastCode and answers WeChat through WeChatStub or
 * WeChatAuthManager.
 */
package com.qualazo.sharedcloudalbum.features

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.qualazo.sharedcloudalbum.AppTestBase
import com.qualazo.sharedcloudalbum.core.AppEvents
import com.qualazo.sharedcloudalbum.core.CloudAlbumService
import com.qualazo.sharedcloudalbum.core.WeChatAuthManager
import com.qualazo.sharedcloudalbum.stubs.BackendStub
import com.qualazo.sharedcloudalbum.stubs.WeChatStub
import com.tencent.mm.opensdk.modelbase.BaseResp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

abstract class ShellTestBase : AppTestBase() {
    /**
     * Waits for the text first so the tap does not run before the screen shows it; onNodeWithText
     * fails if the text is on more than one node.
     */
    fun click(text: String) { waitForText(text); compose.onNodeWithText(text).performClick() }
    fun gone(text: String) = compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }
    fun until(check: () -> Boolean) = compose.waitUntil(10_000, check)
    /**
     * index picks among text fields in tree order; for example, 1 is the second field.
     */
    fun type(text: String, index: Int = 0) = compose.onAllNodes(hasSetTextAction())[index].performTextInput(text)
    /**
     * deliverPending runs on the idle UI thread and is retried until it returns true.
     */
    fun answerWeChat() = until { compose.runOnIdle { WeChatStub.deliverPending() } }
}

class ShellTest : ShellTestBase() {
    @Test
    fun badgeFollowsServerAndEvents() {
        val owner = newUser("13800000001")
        val album = runBlocking { CloudAlbumService.createAlbum(owner.token, "家庭") }
        // approve "1" turns the join into a request under review, which gives the owner one unread
        // notice.
        val share = runBlocking { CloudAlbumService.shareAlbum(owner.token, album, joinSwitch = "1", approve = "1") }
        runBlocking { CloudAlbumService.applyJoin(newUser("13800000002").token, album, share.shareCode) }
        click("我的")
        // Signing in while the tab is already open makes the badge load the server count, 1.
        compose.runOnUiThread { session.signIn(owner) }
        waitForText("1")
        // An event count replaces the server value; an event carrying null brings the badge back
        // to the server's count, 1.
        AppEvents.post(AppEvents.Event.NoticeUnreadChanged(5))
        waitForText("5")
        AppEvents.post(AppEvents.Event.NoticeUnreadChanged(null))
        waitForText("1")
    }

    @Test
    fun albumLinksOpenTheAlbum() {
        val user = signIn()
        val code = runBlocking { CloudAlbumService.createAlbum(user.token, "旅行") }
        val empty = "还没有照片，快来上传吧"
        // The first link form names the album by albumCode and carries its name and type.
        openLink("sharedcloudalbum://album.detail?albumCode=$code&name=%E6%97%85%E8%A1%8C&type=2")
        waitForText(empty)
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        // gone confirms that back left the album screen before the second link opens it again.
        gone(empty)
        val id = runBlocking { CloudAlbumService.myAlbumPage(user.token, 1, 10) }.list.first().numericId
        // The second form carries only the numeric album_id, so the screen must get the name
        // itself, which the wait for 旅行 checks.
        openLink("sharedcloudalbum://album.detail?album_id=$id")
        waitForText(empty)
        waitForText("旅行")
    }

    @Test
    fun tempShareLinkOpensItsScreen() {
        // A uniqueId the backend does not know leads to the 分享已失效 message.
        openLink("sharedcloudalbum://album.photo.temp-share?uniqueId=missing")
        waitForText("分享已失效", substring = true)
    }

    @Test
    fun scanLoginAsksThenConfirms() {
        signIn()
        openLink("sharedcloudalbum://scan-login?code=WEB1")
        click("确认登录")
        waitForText("已确认登录")
    }
}

class LoginTest : ShellTestBase() {
    private fun openLogin() {
        click("我的")
        click("去登录")
    }

    private fun requestCode(phone: String) {
        openLogin()
        // The phone-login entry is an icon, found by its content description.
        compose.onNodeWithContentDescription("手机号登录").performClick()
        type(phone)
        click("获取验证码")
        // 获取验证码 brings up a 同意并继续 step that must be accepted before the code screen opens.
        click("同意并继续")
        waitForText("输入验证码")
    }

    @Test
    fun phoneLogin() {
        requestCode("13800000003")
        // BackendStub keeps the last code it issued for each phone, so the test types the real
        // one.
        type(BackendStub.lastCode("13800000003")!!)
        click("登录")
        waitForText("用户0003")
        assertEquals("13800000003", session.user?.phone)
    }

    @Test
    fun wrongCodeStaysLoggedOut() {
        requestCode("13800000004")
        // Picks whichever of the two codes differs from the issued one, so the code is always
        // wrong.
        type(if (BackendStub.lastCode("13800000004") == "000000") "111111" else "000000")
        click("登录")
        waitForText("验证码错误")
        assertFalse(session.isLoggedIn)
    }

    @Test
    fun wechatLogin() {
        openLogin()
        click("微信登录")
        click("同意并继续")
        answerWeChat()
        until { session.isLoggedIn }
        assertEquals(WeChatStub.openid, session.user?.openid)
    }

    @Test
    fun cancelledWechatAuthSaysSo() {
        openLogin()
        click("微信登录")
        click("同意并继续")
        // Calls the WeChat callback directly with the user-cancel code, as if the user backed out
        // inside WeChat.
        compose.runOnIdle { WeChatAuthManager.handleAuthResponse(BaseResp.ErrCode.ERR_USER_CANCEL, null, null, null) }
        waitForText("已取消微信登录")
        assertFalse(session.isLoggedIn)
    }
}
