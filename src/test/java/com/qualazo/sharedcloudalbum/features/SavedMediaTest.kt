/*
 * UI tests for the 收藏 and 下载 tabs, which list the photos a user collected or downloaded. photos()
 * uploads distinct files to a new album, and the tests then collect or record them on the backend.
 * The screens are updated through AppEvents posts, an activity resume or a change of account.
 * Every wait goes through until(), so a check that needs a reload keeps re-sending it until the
 * expected cell count shows.
 */
package com.qualazo.sharedcloudalbum.features

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.lifecycle.Lifecycle
import com.qualazo.sharedcloudalbum.AppTestBase
import com.qualazo.sharedcloudalbum.core.AppEvents
import com.qualazo.sharedcloudalbum.core.CloudAlbumService
import com.qualazo.sharedcloudalbum.features.album.PhotoViewerPayloadHolder
import com.qualazo.sharedcloudalbum.features.album.PhotoViewerPayloadHolder.SourceType
import com.qualazo.sharedcloudalbum.stubs.BackendStub
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class SavedMediaTest : AppTestBase() {
    /**
     * Matches clickable nodes inside the scrollable list; cells() counts them as the photos on
     * screen.
     */
    private val cell = hasClickAction() and hasAnyAncestor(hasScrollToIndexAction())

    /** [count] photos uploaded to a new album of [token]; returns the album code and the photo ids. */
    private fun photos(token: String, count: Int) = runBlocking {
        val code = CloudAlbumService.createAlbum(token, "相册")
        code to (1..count).map { i ->
            val file = File.createTempFile("photo$i", ".jpg").apply { writeBytes(ByteArray(64) { (it * i).toByte() } + "p$i".toByteArray()) }
            CloudAlbumService.uploadMedia(token, code, "p$i.jpg", "image/jpeg", file, file.length()).imgId
        }
    }

    private fun openTab(tab: String) = compose.onNodeWithText(tab, useUnmergedTree = true).performClick()

    private fun cells() = compose.onAllNodes(cell).fetchSemanticsNodes().size

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** Waits for [done], repeating [nudge]: a refresh that a load still running would drop. */
    private fun until(nudge: () -> Unit = {}, done: () -> Boolean) = compose.waitUntil(10_000) { nudge(); done() }

    /**
     * Asks the favourites screen to reload, passed to until() as the nudge.
     */
    private val refreshFavourites = { AppEvents.post(AppEvents.Event.FavoriteListNeedsRefresh) }

    /** Scrolls to the footer, waits for the next page, then opens the last photo in the viewer. */
    private fun loadMoreAndOpenLast(source: SourceType) {
        until { cells() > 0 }
        // The same index 48 is used twice: here to bring the footer into view, and after loading
        // to bring the 49th photo, the last one, on screen.
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(48)
        // The nudge taps 加载更多 whenever it is shown, because a tap can be lost while a load runs.
        // Done requires both the button gone and no indeterminate progress bar, so the second page
        // has fully arrived.
        until({ if (shown("加载更多")) compose.onNodeWithText("加载更多").performClick() }) { !shown("加载更多") && !isLoadingMore() }
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(48)
        compose.onAllNodes(cell).onLast().performClick()
        // The viewer is handed its data through PhotoViewerPayloadHolder, so the test reads that
        // handover instead of the viewer's UI.
        val payload = PhotoViewerPayloadHolder.payload!!
        // The viewer must get all 49 items from both pages, tagged with the tab that opened it.
        assertEquals(source to 49, payload.sourceType to payload.media.size)
    }

    /**
     * An indeterminate progress bar on screen means a page load is still running.
     */
    private fun isLoadingMore() =
        compose.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun bothTabsListLoadMoreAndOpenTheViewer() {
        val user = signIn()
        val (code, ids) = photos(user.token, 49)
        runBlocking {
            CloudAlbumService.collectMedia(user.token, code, ids)
            // Every photo is both collected and downloaded, so both tabs list the same 49 items.
            ids.forEach { CloudAlbumService.recordDownload(user.token, code, it) }
        }
        openTab("收藏")
        loadMoreAndOpenLast(SourceType.FAVORITES)
        // Back closes the viewer before the tab switch.
        compose.activity.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        openTab("下载")
        loadMoreAndOpenLast(SourceType.DOWNLOADS)
    }

    @Test
    fun favouritesRefreshOnEventsResumeAndAccountSwitch() {
        val user = signIn()
        val (code, ids) = photos(user.token, 3)
        runBlocking { CloudAlbumService.collectMedia(user.token, code, ids.take(1)) }
        openTab("收藏")
        until { cells() == 1 }
        runBlocking { CloudAlbumService.collectMedia(user.token, code, ids.subList(1, 2)) }
        // The collect happened on the backend alone, so only the refresh event makes the second
        // cell appear.
        until(refreshFavourites) { cells() == 2 }
        runBlocking { CloudAlbumService.uncollectMedia(user.token, ids[0]) }
        // Posting FavoriteItemRemoved with the id is what must take the first cell away.
        AppEvents.post(AppEvents.Event.FavoriteItemRemoved(ids[0]))
        until { cells() == 1 }
        runBlocking { CloudAlbumService.collectMedia(user.token, code, ids.subList(2, 3)) }
        // STARTED then RESUMED runs the screen's on-resume reload, repeated until the third photo
        // shows as the second cell.
        until({ compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED) }) { cells() == 2 }
        compose.runOnUiThread { session.signOut() }
        // The new account has no favourites, so after the switch the list must empty.
        signIn("13800000009")
        until(refreshFavourites) { shown("还没有收藏的照片") }
    }

    @Test
    fun downloadsRefreshOnEvents() {
        val user = signIn()
        val (code, ids) = photos(user.token, 2)
        runBlocking { CloudAlbumService.recordDownload(user.token, code, ids[0]) }
        openTab("下载")
        until { cells() == 1 }
        runBlocking { CloudAlbumService.deleteDownloadRecord(user.token, ids[0]) }
        // Posted again while waiting: a refresh sent before the delete may still bring the item back.
        until({ AppEvents.post(AppEvents.Event.DownloadItemRemoved(ids[0])) }) { shown("还没有下载记录") }
        runBlocking { CloudAlbumService.recordDownload(user.token, code, ids[1]) }
        until({ AppEvents.post(AppEvents.Event.DownloadListNeedsRefresh) }) { cells() == 1 }
    }

    @Test
    fun expiredSessionShowsTheLoginPrompt() {
        signIn()
        openTab("收藏")
        waitForText("还没有收藏的照片")
        // The refresh after BackendStub.reset() must end in the logged-out prompt, the path taken
        // when the session expires.
        BackendStub.reset()
        until(refreshFavourites) { shown("登录后查看你的收藏") }
        compose.onNodeWithText("去登录").performClick()
        waitForText("微信登录")
    }
}
