/*
 * Opens photos from an album grid, the favourites and downloads tabs, and a temporary share link.
 * Each viewer action is then checked on the server, in the gallery or on the clipboard. Nodes are
 * matched by semantics rather than text: grid cells have both click and long-click actions, and
 * list cells sit under a node that can scroll to an index. album() uploads the photos before
 * signing in, so the home list already holds the album when a test starts.
 */
package com.qualazo.sharedcloudalbum.features.album

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextReplacement
import com.qualazo.sharedcloudalbum.AppTestBase
import com.qualazo.sharedcloudalbum.core.ApiUser
import com.qualazo.sharedcloudalbum.stubs.GalleryStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

// A dialog with a text field never idles under Robolectric at the base's 400dp width.
@Config(qualifiers = "w320dp-h900dp-xhdpi")
class PhotoViewerTest : AppTestBase() {
    /**
     * Having both click and long-click actions is what tells a grid cell apart.
     */
    private val gridCell = hasClickAction() and SemanticsMatcher.keyIsDefined(SemanticsActions.OnLongClick)
    private val tabCell = hasClickAction() and hasAnyAncestor(hasScrollToIndexAction())
    /**
     * Among the pager's cells, the photo is the one without text of its own.
     */
    private val viewerPhoto = tabCell and SemanticsMatcher("no text") { SemanticsProperties.Text !in it.config }
    private fun until(check: () -> Boolean) = compose.waitUntil(10_000) { check() }
    /**
     * Waits for at least one match, then clicks the first.
     */
    private fun first(m: SemanticsMatcher) = until { compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }.let { compose.onAllNodes(m).onFirst().performClick() }
    private fun tap(text: String) = waitForText(text).let { compose.onAllNodesWithText(text).onFirst().performClick() }
    private fun action(desc: String) = compose.onAllNodesWithContentDescription(desc).onFirst().performClick()

    /** A user with an album "旅行" of [count] small PNG photos, then signed in; returns the album code and photo ids. */
    private fun album(u: ApiUser, count: Int): Pair<String, List<Int>> {
        val code = call { createAlbum(u.token, "旅行") }
        return (code to (1..count).map { i -> photo(u, code, i) }).also { compose.runOnUiThread { session.signIn(u) } }
    }

    private fun openViewer(action: Boolean = true) {
        tap("旅行")
        first(gridCell)
        // With action false the test only waits for 操作模式 and leaves the viewer in its plain mode.
        if (action) tap("操作模式") else waitForText("操作模式")
    }

    @Test
    fun viewerPagesOnAndViewsTheOriginal() {
        val u = newUser("13800000001")
        // 49 photos at 48 per page leave exactly one on page 2. BackendStub lists an album newest
        // first, so that photo is the first upload.
        val (code, _) = album(u, 49)
        val onPageTwo = call { albumContentPage(u.token, code, 2, 48) }.list.first().id
        call { editMediaDescription(u.token, code, onPageTwo, "第二页") }
        openViewer(action = false)
        // Index 48 is the 49th photo, the one given a caption above.
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(48)
        waitForText("第二页")
        tap("查看原图")
        // Originals are cached as original-* files. One must appear after 查看原图, and all must be
        // gone after leaving the viewer.
        val originals = { app.cacheDir.listFiles().orEmpty().filter { it.name.startsWith("original-") } }
        until { originals().size == 1 && compose.onAllNodesWithText("原图加载中", substring = true).fetchSemanticsNodes().isEmpty() }
        back()
        until { originals().isEmpty() }
    }

    @Test
    fun rowActionsReachTheServer() {
        val u = newUser("13800000001")
        val (code, ids) = album(u, 2)
        // Listed newest first, so with two uploads first is the second one.
        val first = call { albumContentPage(u.token, code, 1, 48) }.list.first().id
        openViewer()
        action("收藏"); waitForText("已收藏，可在收藏中查看")
        assertEquals(setOf(first), call { collectStatus(u.token, ids) })
        action("取消收藏"); waitForText("已取消收藏")
        assertEquals(emptySet<Int>(), call { collectStatus(u.token, ids) })
        action("下载"); waitForText("已保存到系统相册")
        assertEquals(listOf(first), call { downloadPage(u.token, 1, 20) }.list.map { it.id })
        // ids.indexOf(first) is 1, so the saved display name is expected to be p2.png.
        assertEquals("p${ids.indexOf(first) + 1}.png", GalleryStub.saved().single().displayName)
        action("更多"); tap("复制下载链接"); waitForText("下载链接已复制")
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text
        // BackendStub serves every download link under /media/.
        assertTrue(clip.contains("/media/"))
        action("备注"); compose.onNode(hasSetTextAction()).performTextReplacement("海边日落"); tap("保存")
        waitForText("备注已保存"); waitForText("海边日落")
        action("更多"); tap("置顶"); waitForText("已置顶")
        val media = { call { albumContentPage(u.token, code, 1, 48) }.list }
        assertEquals("海边日落" to true, media().first { it.id == first }.let { it.imgDesc to it.isPinned })
        action("更多"); tap("删除"); waitForText("已删除")
        assertEquals(ids - first, media().map { it.id })
    }

    @Test
    fun removeFromFavouritesAndFromDownloads() {
        val u = newUser("13800000001")
        val (code, ids) = album(u, 2)
        // Both photos are favourited and downloaded, so each tab starts with two.
        call { collectMedia(u.token, code, ids); ids.forEach { recordDownload(u.token, code, it) } }
        for ((tab, label) in listOf("收藏" to "移出收藏", "下载" to "删除下载记录")) {
            // Searching the unmerged tree finds the tab's own label even where its text is merged
            // into a parent.
            compose.onAllNodesWithText(tab, useUnmergedTree = true).onFirst().performClick()
            first(tabCell)
            tap("操作模式"); action("更多"); tap(label); waitForText(if (tab == "收藏") "已移出收藏" else "已删除下载记录")
            back()
        }
        // One removal per tab leaves one item in each list.
        assertEquals(1 to 1, call { collectPage(u.token).list.size to downloadPage(u.token).list.size })
    }

    @Test
    fun fullScreenPager() {
        album(newUser("13800000001"), 2)
        openViewer(action = false)
        first(viewerPhoto)
        waitForText("1/2")
        back()
        until { compose.onAllNodesWithText("1/2").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun tempShareOpensByItsLink() {
        val u = newUser("13800000001")
        val (code, ids) = album(u, 2)
        openLink(call { createPhotoTempShare(u.token, code, ids) }.shareUrl)
        waitForText("分享的照片（2）")
        first(gridCell)
        waitForText("1/2")
        // BackendStub never issued this id and answers it with 分享已失效.
        openLink("sharedcloudalbum://album.photo.temp-share?uniqueId=unknown")
        waitForText("分享已失效")
    }
}
