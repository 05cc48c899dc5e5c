/*
 * UI tests for the 通知 tab. Each test first builds notices on the backend through
 * CloudAlbumService: join applications, upload permission requests and a removed album. It then
 * opens the tab and checks the listing, loading more, mark-all-read, tapping through to the right
 * screen, batch delete and the logged-out prompt. The backend data is set up before openTab, so
 * the tab's first load already contains it.
 */
package com.qualazo.sharedcloudalbum.features

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTouchInput
import com.qualazo.sharedcloudalbum.AppTestBase
import com.qualazo.sharedcloudalbum.core.CloudAlbumService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class NotificationTest : AppTestBase() {
    /** An album of [token] with a share that lets others join (after review when [approve] is "1"). */
    private fun album(token: String, name: String, approve: String = "1") = runBlocking {
        val code = CloudAlbumService.createAlbum(token, name)
        // Returns the album code paired with the share code that applyJoin and joinAlbum both
        // need.
        code to CloudAlbumService.shareAlbum(token, code, joinSwitch = "1", approve = approve, role = "view_member").shareCode
    }

    private fun openTab() {
        compose.onNodeWithText("通知", useUnmergedTree = true).performClick()
    }

    private fun tap(text: String, substring: Boolean = false) = compose.onNodeWithText(text, substring = substring).performClick()

    @Test
    fun listLoadMoreAndMarkAllRead() {
        val owner = signIn()
        val other = newUser("13800000002")
        // One join application in each of 21 albums gives the owner 21 unread notices, enough that
        // the oldest, for 相册0, shows only after scrolling.
        repeat(21) { val (code, share) = album(owner.token, "相册$it"); runBlocking { CloudAlbumService.applyJoin(other.token, code, share) } }
        openTab()
        waitForText("21 条未读")
        waitForText("共 21 条通知")
        // Scrolling toward the end must bring the oldest notice, for 相册0, into the list before
        // mark-all-read is tested.
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(19)
        waitForText("「相册0」", substring = true)
        tap("全部已读")
        waitForText("已全部标记为已读")
        // No node may still show 21; useUnmergedTree also finds that text inside merged nodes.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("21", useUnmergedTree = true).fetchSemanticsNodes().isEmpty() }
        // The server count must be zero too, so mark-all-read reached the backend and did not only
        // change the screen.
        assertEquals(0, runBlocking { CloudAlbumService.unreadNoticeCount(owner.token) })
    }

    @Test
    fun opensJoinAndUploadRequestsForManager() {
        val owner = signIn()
        val other = newUser("13800000002")
        // 春游 needs review, so applyJoin leaves a join request; 秋游 takes members directly, and the
        // member then asks it for upload permission.
        val (joinCode, joinShare) = album(owner.token, "春游")
        val (upCode, upShare) = album(owner.token, "秋游", approve = "0")
        runBlocking {
            CloudAlbumService.applyJoin(other.token, joinCode, joinShare)
            CloudAlbumService.joinAlbum(other.token, upCode, upShare)
            CloudAlbumService.requestUploadPermission(other.token, upCode, "想传照片")
        }
        openTab()
        waitForText("申请加入相册「春游」", substring = true)
        // A join request opens the album's member screen, and 完成 closes it before the next notice
        // is tapped.
        tap("申请加入相册「春游」", substring = true)
        waitForText("相册成员")
        tap("完成")
        tap("申请相册「秋游」的上传权限", substring = true)
        waitForText("申请上传权限")
    }

    @Test
    fun memberOpensAlbumAndGetsToastForRemovedAlbum() {
        // Here the signed-in user is the member, and the notices come from the owner approving a
        // request and removing an album.
        val owner = newUser("13800000002")
        val (keptCode, keptShare) = album(owner.token, "旅行", approve = "0")
        val (goneCode, goneShare) = album(owner.token, "旧相册", approve = "0")
        val member = signIn()
        runBlocking {
            CloudAlbumService.joinAlbum(member.token, keptCode, keptShare)
            CloudAlbumService.joinAlbum(member.token, goneCode, goneShare)
            val request = CloudAlbumService.requestUploadPermission(member.token, keptCode, "")
            CloudAlbumService.handleUploadPermissionRequest(owner.token, request, "approved")
            // Removing 旧相册 after the member joined leaves a notice about an album that no longer
            // exists.
            CloudAlbumService.removeAlbum(owner.token, goneCode)
        }
        openTab()
        waitForText("「旧相册」已被", substring = true)
        tap("「旧相册」已被", substring = true)
        // Tapping that notice shows 相册已删除 instead of opening the album.
        waitForText("相册已删除")
        tap("「旅行」的上传权限申请", substring = true)
        // The approved upload request notice opens the album 旅行.
        waitForText("旅行")
    }

    @Test
    fun selectAndDelete() {
        val owner = signIn()
        val other = newUser("13800000002")
        val (code, share) = album(owner.token, "春游")
        runBlocking { CloudAlbumService.applyJoin(other.token, code, share) }
        openTab()
        waitForText("申请加入相册「春游」", substring = true)
        // A long press enters selection mode with this notice selected.
        compose.onNodeWithText("申请加入相册「春游」", substring = true).performTouchInput { longClick() }
        waitForText("已选择 1 条")
        tap("删除")
        // This second 删除 is the confirm button, told apart from the toolbar button by its dialog
        // ancestor.
        compose.onNode(hasText("删除") and hasAnyAncestor(isDialog())).performClick()
        waitForText("已删除 1 条通知")
        waitForText("暂无通知", substring = true)
    }

    @Test
    fun loggedOutShowsPromptAndLogin() {
        // No signIn here, so the tab shows the logged-out prompt.
        openTab()
        waitForText("登录后查看你的通知")
        tap("去登录")
        waitForText("微信登录")
    }
}
