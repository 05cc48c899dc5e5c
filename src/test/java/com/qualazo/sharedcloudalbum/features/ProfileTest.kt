/*
 * UI tests for the 我的 tab and the profile editor, built on ShellTestBase's click, type, until and
 * answerWeChat helpers. Each test signs in and makes a change through the screen. It then checks
 * the session and, where it can, the backend through CloudAlbumService.access, so the change is
 * known to be saved and not only shown.
 */
package com.qualazo.sharedcloudalbum.features

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextReplacement
import com.qualazo.sharedcloudalbum.core.CloudAlbumService
import com.qualazo.sharedcloudalbum.stubs.BackendStub
import com.qualazo.sharedcloudalbum.stubs.GalleryStub
import com.qualazo.sharedcloudalbum.stubs.WeChatStub
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ProfileTest : ShellTestBase() {
    /**
     * The editor is reached by tapping the account's shown name, so callers pass the name the
     * account currently displays.
     */
    private fun openEditor(name: String) {
        click("我的")
        click(name)
        waitForText("个人资料")
    }

    @Test
    fun homeShowsTheAccountAndDesktopHelp() {
        val user = signIn("13800000001")
        click("我的")
        waitForText("用户0001")
        waitForText("ID：${user.id}")
        // The phone number is masked, keeping only its first three and last four digits.
        waitForText("手机号：138****0001")
        waitForText("未开通会员")
        waitForText("照片 0 · 视频 0")
        click("电脑端登录")
        waitForText("在电脑上使用云相册")
    }

    @Test
    fun renameSavesAndShows() {
        signIn()
        openEditor("用户0001")
        click("昵称")
        // onNode fails on more than one match, so this relies on the name dialog having the only
        // text field.
        compose.onNode(hasSetTextAction()).performTextReplacement("小王")
        click("保存")
        waitForText("小王")
        assertEquals("小王", runBlocking { CloudAlbumService.access(session.token) }.name)
    }

    @Test
    fun avatarFromPickerIsUploaded() {
        signIn()
        openEditor("用户0001")
        click("头像")
        // A real 600×400 JPEG, so the avatar path gets an image it can decode.
        val jpeg = ByteArrayOutputStream().also { Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val uri = GalleryStub.addPhoto(jpeg.toByteArray(), "me.jpg")
        compose.runOnIdle {
            val shadow = shadowOf(compose.activity)
            // Answers the activity the editor started for a result with the gallery URI, as a
            // system picker would.
            shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        // Waits for the upload to fill the session's headImg, then checks that the server reports
        // the same value.
        until { session.headImg.isNotEmpty() }
        assertEquals(session.headImg, runBlocking { CloudAlbumService.access(session.token) }.headImg)
    }

    @Test
    fun bindAndUnbindPhone() {
        // A WeChat login gives an account with no phone, so the 手机号 row offers binding.
        val user = runBlocking { CloudAlbumService.wechatLoginByCode(BackendStub.wechatCode("wx-phone")) }
        compose.runOnUiThread { session.signIn(user) }
        openEditor(session.displayName)
        click("手机号")
        waitForText("绑定手机号")
        type("13800000009")
        click("获取验证码")
        until { BackendStub.lastCode("13800000009") != null }
        // The code goes into the second text field, index 1, after the phone number field.
        type(BackendStub.lastCode("13800000009")!!, 1)
        click("绑定")
        waitForText("138****0009")
        gone("绑定手机号")
        click("手机号")
        click("解绑")
        gone("138****0009")
        assertFalse(session.hasPhone)
    }

    @Test
    fun bindAndUnbindWechat() {
        signIn()
        openEditor("用户0001")
        click("微信")
        // Delivers the pending WeChat authorization reply to the app.
        answerWeChat()
        waitForText("已绑定")
        assertEquals(WeChatStub.openid, session.user?.openid)
        click("微信")
        click("解绑")
        gone("已绑定")
        assertFalse(session.hasWechat)
    }

    @Test
    fun logoutSignsOutAndGoesBack() {
        val user = signIn()
        openEditor("用户0001")
        click("退出登录")
        click("退出")
        waitForText("去登录")
        assertFalse(session.isLoggedIn)
        // After logout the old token no longer works on the server.
        assertTrue(runCatching { runBlocking { CloudAlbumService.access(user.token) } }.isFailure)
    }

    @Test
    fun unpaidPurchaseIsReported() {
        signIn()
        click("我的")
        click("未开通会员")
        click("立即开通 ¥")
        // The WeChat reply to the payment request leaves it unpaid, so the screen reports failure
        // and membership stays off.
        answerWeChat()
        waitForText("支付未完成，会员未开通")
        assertFalse(session.isMember)
    }
}
