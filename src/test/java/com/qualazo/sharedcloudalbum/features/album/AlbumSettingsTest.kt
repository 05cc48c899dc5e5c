/*
 * Drives the album settings, members and share screens through the UI and checks each change by
 * reading the backend back with direct API calls. Each test first creates its users and albums
 * over the API, then signs one user in and opens an album from the home list by tapping a header
 * button. UI actions reach the server asynchronously, so later steps poll with until instead of
 * asserting at once. Dialog buttons are clicked with last = true because the confirm button shares
 * its label with the row that opened it.
 */
package com.qualazo.sharedcloudalbum.features.album

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.qualazo.sharedcloudalbum.AppTestBase
import com.qualazo.sharedcloudalbum.core.ApiUser
import com.qualazo.sharedcloudalbum.stubs.GalleryStub
import com.qualazo.sharedcloudalbum.stubs.WeChatStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/** A narrow window: wider ones make a dialog with a text field never idle (Robolectric #8460). */
@Config(qualifiers = "w320dp-h900dp-xhdpi")
class AlbumSettingsTest : AppTestBase() {
    /**
     * Waits up to 10 s for check to hold and re-evaluates it on each poll; a timeout fails the
     * test.
     */
    private fun until(check: () -> Boolean) = compose.waitUntil(10_000) { check() }
    /**
     * The !! fails the test with a null-pointer error if the reply carries no album info.
     */
    private fun info(u: ApiUser, code: String) = call { albumInfo(u.token, code).albumInfo!! }

    /** [member] joins [owner]'s album [code] as [role] through a share without approval or password. */
    private fun join(owner: ApiUser, code: String, member: ApiUser, role: String, alias: String? = null) {
        // BackendStub's join_album refuses a share that needs approval, has a password that isn't
        // given, or has joining switched off. This combination is what lets the direct join on the
        // next line succeed.
        val share = call { shareAlbum(owner.token, code, joinSwitch = "1", approve = "0", role = role, passwordSwitch = "0") }
        call { joinAlbum(member.token, code, share.shareCode, alias = alias) }
    }

    /** Clicks the first node with [text], or the last one (a dialog's button over its row). */
    private fun click(text: String, last: Boolean = false) {
        waitForText(text)
        // performScrollTo can throw when the node has no scrollable parent. Its failure is
        // ignored, so a node that is already in view is still clicked.
        compose.onAllNodesWithText(text).let { if (last) it.onLast() else it.onFirst() }.apply { runCatching { performScrollTo() } }.performClick()
        // Lets the click's recomposition and any dialog it opens settle before the next lookup.
        compose.waitForIdle()
    }

    /**
     * Taps [text], then waits for [done] without drawing: the sheet's lists change off the main
     * thread under the test rule, and a frame drawn meanwhile could read one half changed.
     */
    private fun tapAndWait(text: String, last: Boolean = false, done: () -> Boolean) {
        waitForText(text)
        compose.onAllNodesWithText(text).let { if (last) it.onLast() else it.onFirst() }.performClick()
        // Polls done every 20 ms for at most 10 s and returns either way, so a step that never
        // finishes is caught by a later check, not here. The fixed 300 ms afterwards leaves a
        // margin before the next lookup draws.
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) Thread.sleep(20)
        Thread.sleep(300)
    }

    /**
     * onNode needs exactly one editable text node, so this is only used while a single text field
     * is on screen.
     */
    private fun type(text: String) = compose.onNode(hasSetTextAction()).performTextReplacement(text)

    /** Signs [u] in, opens [album] from the home list and taps its header [button]. */
    private fun open(u: ApiUser, album: String, button: String) {
        // click waits for the album's row, so the signed-in home list has to load before the album
        // is tapped.
        compose.runOnUiThread { session.signIn(u) }
        click(album)
        click(button)
    }

    @Test
    fun settingsRowsSaveToTheServer() {
        val u = newUser("13800000001")
        val code = call { createAlbum(u.token, "旅行") }
        photo(u, code, 1, "a.png")
        open(u, "旅行", "设置")
        waitForText("相册设置")
        // Each UI edit is followed by a poll of the server, so a change that only shows locally
        // fails here.
        click("修改"); type("海边"); click("保存", last = true)
        until { info(u, code).name == "海边" }
        click("编辑"); type("请按时上传"); click("保存", last = true)
        until { info(u, code).albumNotice == "请按时上传" }
        // BackendStub creates albums with order type 1, so the switch is expected to store 2.
        click("切换")
        until { info(u, code).orderType == 2 }
        // BackendStub's defaults are downloadSet 1, shareSet 0 and filenameMode 0. One tap on each
        // row must flip them to 0, 1 and 1.
        click("允许下载"); until { info(u, code).downloadSet == 0 }
        click("允许成员分享"); until { info(u, code).shareSet == 1 }
        click("显示文件名"); until { info(u, code).filenameMode == 1 }
        click("封面"); waitForText("选择封面")
        // Clicks the first clickable node inside the container whose child carries the 选择封面 title.
        compose.onAllNodes(hasClickAction() and hasAnyAncestor(hasAnyChild(hasText("选择封面")))).onFirst().performClick()
        // The toast first: it shows for 1.8 s only, which the server polls could outlast.
        waitForText("封面已更新")
        until { info(u, code).coverImg.isNotEmpty() }
    }

    @Test
    fun moveIntoASetThenRankChildrenAndPinAPhoto() {
        val u = newUser("13800000001")
        // Type 1 makes a set in BackendStub's create_album. 山行 is created inside it, so once 旅行
        // moves in the set has two children to reorder.
        val set = call { createAlbum(u.token, "合集", 1) }
        val code = call { createAlbum(u.token, "旅行") }
        call { createAlbum(u.token, "山行", 2, set) }
        val first = photo(u, code, 1, "a.png")
        photo(u, code, 2, "b.png")
        open(u, "旅行", "设置")
        click("移动到…"); click("合集")
        until { info(u, code).fatherCode == set }
        click("置顶管理"); click("a.png")
        waitForText("已置顶")
        // BackendStub's pin_media marks the photo pinned and ranks it one above the album's
        // highest rank.
        until { call { albumContentPage(u.token, code) }.list.first { it.id == first }.isPinned }
        // Pin manager, settings, then the album itself, each gone before the next back: on the home list.
        for (shown in listOf("a.png", "相册设置", "上传照片/视频")) {
            // Presses back through the activity's dispatcher, then waits for the named text to
            // vanish so the next press acts on the screen beneath.
            compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.waitUntil(10_000) { compose.onAllNodesWithText(shown).fetchSemanticsNodes().isEmpty() }
        }
        open(u, "合集", "设置")
        click("相册排序")
        // The set's child album names, in the order the server returns them on page 1 with 48 per
        // page.
        val order = { call { albumView(u.token, set, 1, 48) }.childAlbumList.map { it.name } }
        val before = order()
        // With two children, a single 下移 swaps them, so the expected order is the first reading
        // reversed.
        click("下移")
        until { order() == before.reversed() }
    }

    @Test
    fun memberLeavesAndOwnerDeletes() {
        val owner = newUser("13800000001")
        val member = newUser("13800000002")
        val code = call { createAlbum(owner.token, "旅行") }
        // A direct join as upload_member, so the album is already on the member's home list at
        // sign-in.
        join(owner, code, member, "upload_member")
        open(member, "旅行", "详情")
        click("退出相册"); click("退出", last = true)
        // Checked as the owner, since a member who has left can no longer list the album's
        // members.
        until { call { memberList(owner.token, code) }.none { it.userId == member.id } }
        // Back on the member's refreshed home list before the owner signs in.
        waitForText("还没有相册，点击右上角新建")
        open(owner, "旅行", "设置")
        click("删除相册"); click("删除", last = true)
        // BackendStub lets only the owner delete, and removes the album's children, media and
        // shares with it.
        until { call { myAlbumList(owner.token) }.isEmpty() }
    }

    @Test
    fun membersRoleRemarkRemoveAndJoinRequests() {
        val owner = newUser("13800000001")
        val (a, b, c) = listOf("13800000002", "13800000003", "13800000004").map(::newUser)
        val code = call { createAlbum(owner.token, "旅行") }
        join(owner, code, a, "upload_member", alias = "小甲")
        // Approval "1" makes apply_join store a pending request instead of a membership, keeping
        // each applicant's alias and description on it.
        val review = call { shareAlbum(owner.token, code, joinSwitch = "1", approve = "1", role = "view_member", passwordSwitch = "0") }
        call { applyJoin(b.token, code, review.shareCode, alias = "小乙", description = "我是乙") }
        call { applyJoin(c.token, code, review.shareCode, alias = "小丙", description = "我是丙") }
        open(owner, "旅行", "成员")
        waitForText("我是丙")
        // Approving one applicant gives three members: the owner, 小甲 and the approved one.
        tapAndWait("通过") { call { memberList(owner.token, code) }.size == 3 }
        // The members are read again after an approval; the buttons wait for that.
        waitForText("成员 3")
        // Rejecting the remaining applicant empties the pending list without adding anyone, as the
        // count below confirms.
        tapAndWait("拒绝") { call { joinRequestList(owner.token, code) }.isEmpty() }
        assertEquals(3, call { memberList(owner.token, code) }.size)
        click("成员 3")
        click("小甲"); click("浏览成员", last = true); type("老同学"); click("保存", last = true)
        until { call { memberList(owner.token, code) }.any { it.userId == a.id && it.role == "view_member" && it.managerRemark == "老同学" } }
        // After saving, the row shows the remark 老同学, so the member is found by it. This 移出 opens
        // the dialog whose own 移出 follows.
        click("老同学"); click("移出", last = true)
        tapAndWait("移出", last = true) { call { memberList(owner.token, code) }.none { it.userId == a.id } }
    }

    @Test
    fun shareLinkCopiedSentToWechatEditedAndDeleted() {
        val u = newUser("13800000001")
        val code = call { createAlbum(u.token, "旅行") }
        // No password switch is sent, so the share starts without a password; 设置密码 must add one
        // before the link is copied.
        call { shareAlbum(u.token, code, role = "upload_member") }
        open(u, "旅行", "分享")
        click("设置密码"); click("复制链接")
        waitForText("链接已复制")
        val made = call { shareList(u.token, code) }.first()
        // BackendStub generates a four-digit password when the switch is turned on.
        assertTrue(made.password.isNotEmpty())
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()
        // The expected link holds the album code, the name percent-encoded as UTF-8, type 2, and
        // the share's code and password, in the order BackendStub's shareLink builds it.
        assertEquals("sharedcloudalbum://album.detail?albumCode=$code&name=%E6%97%85%E8%A1%8C&type=2&share=${made.shareCode}&password=${made.password}", clip)
        click("微信好友")
        until { WeChatStub.deliverPending() }
        // Sending to WeChat adds a second share next to the one created above.
        assertEquals(2, call { shareList(u.token, code) }.size)
        click("管理分享链接")
        click("编辑"); click("浏览成员", last = true); click("保存", last = true)
        // BackendStub lists shares newest first; the role edit is expected on that first one.
        until { call { shareList(u.token, code) }.first().joinRole == "view_member" }
        click("删除"); click("删除", last = true)
        // Each share had its own 编辑, so a single remaining 编辑 means one share was deleted.
        until { compose.onAllNodesWithText("编辑").fetchSemanticsNodes().size == 1 }
        click("全部删除"); click("删除", last = true)
        waitForText("暂无分享链接")
        assertTrue(call { shareList(u.token, code) }.isEmpty())
    }

    @Test
    fun qrPosterIsSavedToTheGallery() {
        // Installed before the poster is saved, so the write can be read back through saved().
        GalleryStub.install()
        val u = newUser("13800000001")
        call { createAlbum(u.token, "旅行") }
        open(u, "旅行", "分享")
        click("二维码海报")
        compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription("分享海报")).fetchSemanticsNodes().isNotEmpty() }
        click("保存到相册")
        waitForText("已保存到相册")
        // Exactly one file must have been saved, and as JPEG.
        assertEquals("image/jpeg", GalleryStub.saved().single().mime)
    }

    @Test
    fun refusedChangeShowsItsMessageAndReverts() {
        val owner = newUser("13800000001")
        val admin = newUser("13800000002")
        val code = call { createAlbum(owner.token, "旅行") }
        join(owner, code, admin, "admin")
        open(admin, "旅行", "设置")
        waitForText("相册设置")
        // The admin is demoted through the API after the screen is open, so the screen still
        // offers the toggle but the server refuses it.
        call { updateMemberRole(owner.token, code, admin.id, "view_member") }
        click("允许下载")
        // This is the message BackendStub's managed check throws for anyone who is not owner or
        // admin.
        waitForText("无权限，仅创建人或管理员可操作")
        // The owner still reads the default 1, so the refused toggle never changed the server.
        assertEquals(1, info(owner, code).downloadSet)
    }
}
