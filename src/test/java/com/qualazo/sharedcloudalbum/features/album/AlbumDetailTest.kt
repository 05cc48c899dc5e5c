/*
 * UI tests of the album detail screen, built on AlbumFlowTestBase's helpers. They cover loading
 * more and reporting, album sets, gallery uploads with one batch at a time and duplicate
 * filtering, asking for and granting upload permission, the batch bar and joining through share
 * links. Albums and photos are set up on the backend with call and photo, and users are put into
 * the session with enter. Results are checked on the backend through count() and service calls,
 * not only on screen.
 */
package com.qualazo.sharedcloudalbum.features.album

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.qualazo.sharedcloudalbum.core.UploadManager
import com.qualazo.sharedcloudalbum.stubs.GalleryStub
import java.io.ByteArrayInputStream
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class AlbumDetailTest : AlbumFlowTestBase() {
    @Test
    fun gridLoadsMoreASetShowsItsChildrenAndReport() {
        val u = newUser("13800000001")
        val code = call { createAlbum(u.token, "旅行") }
        // 49 photos, so the grid needs a further load before 没有更多了 shows.
        repeat(49) { photo(u, code, it + 1) }
        val set = call { createAlbum(u.token, "合集", 1) }
        // Type 1 creates a set, and type 2 with the set's code creates an album inside it.
        call { createAlbum(u.token, "子相册", 2, set) }
        enter(u)
        click("旅行")
        see("49 影像", substring = true)
        click("举报"); type("内容违规"); click("提交")
        see("举报已提交")
        scrollToEnd()
        see("没有更多了")
        back()
        click("合集")
        click("子相册")
        see("还没有照片，快来上传吧")
    }

    @Test
    fun uploadsFromTheGalleryOneBatchAtATimeAndFiltersDuplicates() {
        // Permissions are granted up front, so the in-app picker lists the gallery without a
        // prompt.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        val first = GalleryStub.addPhoto(png(1), "a.png", mime = "image/png")
        // The second photo is dated a day earlier, so the picker shows it under 昨天 and the first
        // under 今天.
        GalleryStub.addPhoto(png(2), "b.png", System.currentTimeMillis() - 86_400_000L, "image/png")
        // The first batch's photo can't be read until the test lets it, so that batch keeps running.
        val running = CountDownLatch(1)
        // Reading the first photo blocks on the latch, which keeps the first batch running until
        // countDown.
        shadowOf(app.contentResolver).registerInputStreamSupplier(first) { running.await(); ByteArrayInputStream(png(1)) }
        val u = newUser("13800000001")
        val code = call { createAlbum(u.token, "旅行") }
        // Done means the album holds n items and no upload is still running for it.
        fun uploaded(n: Int) = count(code, u) == n && !UploadManager.isUploading(code)
        enter(u)
        click("旅行")
        click("上传照片/视频")
        see("今天"); see("昨天")
        // The first 全选 selects only the 今天 group, the blocked photo.
        click("全选"); click("上传(1)")
        see("正在上传 1/1")
        click("上传照片/视频")
        // last picks the 昨天 group's 全选, so the second batch is the other photo.
        click("全选", last = true); click("上传(1)")
        // A second batch started while the first runs is refused with this message.
        see("正在上传，请等本次上传完成后再试")
        running.countDown()
        until { uploaded(1) }
        // The picker is still open with the 昨天 photo chosen, so once the first batch ends the same
        // 上传(1) goes through.
        click("上传(1)")
        until { uploaded(2) }
        click("上传照片/视频")
        // Both photos end up selected, as 上传(2) shows, and both are already in the album, so the
        // toast reports 2 duplicates.
        click("全选"); click("全选"); click("上传(2)")
        until { ShadowToast.getTextOfLatestToast()?.contains("2个重复") == true }
    }

    @Test
    fun viewMemberAsksForUploadAndTheOwnerApproves() {
        val owner = newUser("13800000001")
        val code = call { createAlbum(owner.token, "旅行") }
        val share = call { shareAlbum(owner.token, code, joinSwitch = "1") }
        val viewer = newUser("13800000002")
        call { joinAlbum(viewer.token, code, share.shareCode) }
        enter(viewer)
        click("旅行")
        click("申请上传权限"); type("想传照片"); click("提交")
        see("上传权限审核中")
        enter(owner)
        click("去处理")
        click("同意")
        // Checked on the backend: after approval the viewer's role is upload_member.
        until { call { albumInfo(viewer.token, code) }.albumInfo?.role == "upload_member" }
    }

    /** The batch bar scrolls: its later items are off screen until scrolled to. A tap while the last action still runs is ignored, so it taps until [shows] is on screen. */
    private fun barClick(text: String, shows: String) {
        see(text)
        until {
            compose.onAllNodesWithText(text).onFirst().performScrollTo().performClick()
            compose.onAllNodesWithText(shows).fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun batchActions() {
        val u = newUser("13800000001")
        val code = call { createAlbum(u.token, "旅行") }
        val ids = (1..3).map { photo(u, code, it) }
        val target = call { createAlbum(u.token, "目标") }
        enter(u)
        click("旅行")
        see("3 影像", substring = true)
        // select(2) long-presses the first cell and taps the second, so the first two photos are
        // collected.
        select(2); click("收藏"); see("已收藏2项")
        until { call { collectStatus(u.token, ids) }.size == 2 }
        select(1); click("下载"); see("已保存1项到相册")
        until { GalleryStub.saved().size == 1 && call { downloadPage(u.token) }.list.size == 1 }
        // last picks the bar's 分享 when the label also appears elsewhere.
        select(2); click("分享", last = true)
        // Sharing puts a temp-share deep link on the clipboard.
        until { (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip?.getItemAt(0)?.text?.startsWith("sharedcloudalbum://album.photo.temp-share?uniqueId=") == true }
        // Copying adds the photo to 目标 and keeps it in 旅行.
        select(1); barClick("复制", "复制到相册"); click("目标"); see("已复制1项")
        until { count(target, u) == 1 && count(code, u) == 3 }
        // The first photo is in the target already, so moving it only takes it out of this album.
        select(2); barClick("移动", "移到"); click("目标"); see("已移动2项"); see("1 影像", substring = true)
        // One photo stays here and 目标 holds two: the photo already in 目标 is not doubled.
        until { count(code, u) == 1 && count(target, u) == 2 }
        // The last 删除 is the confirm button in the 删除照片 dialog.
        select(1); barClick("删除", "删除照片"); click("删除", last = true)
        until { count(code, u) == 0 }
    }

    @Test
    fun joinsThroughAShareLinkWithItsPassword() {
        val owner = newUser("13800000001")
        val code = call { createAlbum(owner.token, "家庭") }
        // The locked share needs a password and review; the open one is shared with only
        // joinSwitch set.
        val locked = call { shareAlbum(owner.token, code, joinSwitch = "1", approve = "1", passwordSwitch = "1") }
        val open = call { shareAlbum(owner.token, code, joinSwitch = "1") }
        signIn("13800000002")
        openLink("sharedcloudalbum://album.detail?albumCode=$code&name=x&type=2&share=${locked.shareCode}")
        see("请输入访问密码")
        // A wrong password first, to see 密码错误.
        type("0000x"); click("确定")
        see("密码错误")
        type(locked.password); click("确定")
        click("申请加入"); type("我是家人"); click("提交申请")
        // An application under review leaves exactly one join request on the owner's side.
        see("审核中")
        assertEquals(1, call { joinRequestList(owner.token, code) }.size)
        val joiner = newUser("13800000003")
        enter(joiner)
        openLink("sharedcloudalbum://album.detail?albumCode=$code&name=x&type=2&share=${open.shareCode}")
        click("加入")
        // Joining through the open share must put the joiner on the owner's member list.
        until { call { memberList(owner.token, code) }.any { it.userId == joiner.id } }
    }
}
