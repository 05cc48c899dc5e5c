/*
 * AlbumFlowTestBase gives the album tests helpers that wait up to 30 seconds and let the UI go
 * idle, plus select() for batch mode and count() for backend checks. AlbumHomeTest checks the
 * album home list. Albums and sets created on the backend appear once a user is entered, albums
 * inside a set stay off the list, and AlbumListNeedsRefresh brings in new ones. Creating an album,
 * a set and a child album through the UI saves them on the backend with the right albumType.
 */
package com.qualazo.sharedcloudalbum.features.album

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import com.qualazo.sharedcloudalbum.AppTestBase
import com.qualazo.sharedcloudalbum.core.ApiUser
import com.qualazo.sharedcloudalbum.core.AppEvents
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/** Narrower than AppTestBase's window: wider ones make a dialog with a text field never idle (Robolectric #8460). */
@Config(qualifiers = "w320dp-h900dp-xhdpi")
abstract class AlbumFlowTestBase : AppTestBase() {
    fun see(text: String, substring: Boolean = false) = waitForText(text, substring, 30_000)
    /**
     * waitForIdle inside the check lets pending UI work run between polls, so backend checks see
     * what the screen did.
     */
    fun until(check: () -> Boolean) = compose.waitUntil(30_000) { compose.waitForIdle(); check() }
    fun click(text: String, last: Boolean = false) {
        see(text)
        // last picks the final match in tree order when a label appears twice, for example a
        // dialog's confirm button.
        compose.onAllNodesWithText(text).let { if (last) it.onLast() else it.onFirst() }.performClick()
        compose.waitForIdle()
    }
    /**
     * Always replaces the text of the last text field in tree order.
     */
    fun type(text: String) = compose.onAllNodes(hasSetTextAction()).onLast().performTextReplacement(text)
    /**
     * Puts the user into the session on the UI thread without going through a login screen.
     */
    fun enter(u: ApiUser) { compose.runOnUiThread { session.signIn(u) }; compose.waitForIdle() }
    /**
     * Reads up to 100 items from the album's first page, more than any of these tests' albums
     * hold.
     */
    fun count(code: String, u: ApiUser) = call { albumContentPage(u.token, code, 1, 100) }.list.size
    /** Long-presses the first grid cell (batch mode), then taps the next [n] - 1. */
    fun select(n: Int) {
        see("上传照片/视频")
        // Grid cells are found as nodes that accept a long click.
        val cells = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.OnLongClick))
        cells[0].performSemanticsAction(SemanticsActions.OnLongClick)
        for (i in 1 until n) cells[i].performClick()
        see("已选择${n}张")
    }
    fun scrollToEnd() = compose.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToIndex(4)
}

class AlbumHomeTest : AlbumFlowTestBase() {
    @Test
    fun homeListsAlbumsAndSetsAndRefreshes() {
        see("登录后查看相册", substring = true)
        val u = newUser("13800000001")
        call { createAlbum(u.token, "旅行") }
        val set = call { createAlbum(u.token, "合集", 1) }
        call { createAlbum(u.token, "子相册", 2, set) }
        enter(u)
        see("旅行")
        see("1 相册")
        // 旅行 has no photos yet and only its owner as a member.
        see("0 影像 · 1 成员")
        // The child album sits inside the set, so it is not listed on the home screen.
        assertTrue(compose.onAllNodesWithText("子相册").fetchSemanticsNodes().isEmpty())
        call { createAlbum(u.token, "新来的") }
        // The album was created on the backend alone, so only the refresh event makes it appear.
        AppEvents.post(AppEvents.Event.AlbumListNeedsRefresh)
        see("新来的")
    }

    @Test
    fun createsAnAlbumASetAndAnAlbumInsideTheSet() {
        val u = signIn()
        click("新建"); type("春游"); click("创建")
        see("还没有照片，快来上传吧")
        back()
        // Choosing 相册集 makes a set, whose screen then offers + 新建相册 for a child album.
        click("新建"); type("合集"); click("相册集"); click("创建")
        click("+ 新建相册"); type("子相册"); click("创建")
        see("还没有照片，快来上传吧")
        val set = call { myAlbumList(u.token) }.first { it.name == "合集" }
        assertEquals(1, set.albumType)
        // The set's view lists exactly the one child album.
        assertEquals(listOf("子相册"), call { albumView(u.token, set.albumCode, 1, 48) }.childAlbumList.map { it.name })
        assertTrue(call { myAlbumList(u.token) }.any { it.name == "春游" && it.albumType == 2 })
    }
}
