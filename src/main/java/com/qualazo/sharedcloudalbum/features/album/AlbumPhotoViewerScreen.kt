/*
 * Shows an album's media as a vertical feed over a black background, with a back button, a mode
 * toggle, short notices and a full-screen viewer on top. State is remembered here and handed down
 * to AlbumPhotoViewerItem and LoadingItem: the visible list, the collected ids, the mode, per-item
 * original downloads and the paging fields. loadMore fetches the next page from whichever source
 * the viewer was opened from, drops items it already has and appends the rest. viewOriginal
 * streams an original into the cache directory and records its progress in originalStates.
 * showNotice gives each notice a new id, and a keyed effect clears it 1.5 seconds later.
 */
package com.qualazo.sharedcloudalbum.features.album

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.qualazo.sharedcloudalbum.R
import com.qualazo.sharedcloudalbum.components.MediaViewer
import com.qualazo.sharedcloudalbum.components.MediaViewerContent
import com.qualazo.sharedcloudalbum.components.MediaViewerItem
import com.qualazo.sharedcloudalbum.core.AlbumMediaItem
import com.qualazo.sharedcloudalbum.core.CloudAlbumService
import com.qualazo.sharedcloudalbum.core.SessionStore
import com.qualazo.sharedcloudalbum.core.apiMessage
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumFont
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumSpacing
import com.qualazo.sharedcloudalbum.designsystem.darkCapsuleGlassBackground
import com.qualazo.sharedcloudalbum.designsystem.darkCircleGlassBackground
import com.qualazo.sharedcloudalbum.designsystem.plainClickable
import java.io.File
import java.net.URL
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun AlbumPhotoViewerScreen(
    navController: NavHostController,
    session: SessionStore,
    photos: List<AlbumMediaItem>,
    startId: Int,
    collectedIds: Set<Int>,
    canManage: Boolean,
    canDownload: Boolean,
    canFavorite: Boolean,
    showFilename: Boolean,
    sourceType: PhotoViewerPayloadHolder.SourceType,
    initialPage: Int,
    pageSize: Int,
    initialHasMore: Boolean,
    shareCode: String,
    accessPassword: String,
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val visibleMediaState = remember { mutableStateOf(photos) }
    val visibleCollectedIdsState = remember { mutableStateOf(collectedIds) }
    val modeState = remember { mutableStateOf(ViewerMode.BROWSE) }
    val originalStates = remember { mutableStateMapOf<Int, OriginalPreviewState>() }
    val currentPage = remember { mutableIntStateOf(initialPage) }
    val isLoadingMore = remember { mutableStateOf(false) }
    val hasMore = remember { mutableStateOf(initialHasMore) }
    val noticeCounter = remember { mutableIntStateOf(0) }
    val notice = remember { mutableStateOf<ViewerNotice?>(null) }
    var fullScreenId by remember { mutableStateOf<Int?>(null) }
    // Opens the feed at the photo with startId; if that id is absent, indexOfFirst gives -1, which
    // is coerced to the first row.
    val listState = rememberLazyListState(photos.indexOfFirst { it.id == startId }.coerceAtLeast(0))
    // Remembered once, so the items receive the same callback object on every recomposition.
    val onNotice = remember { showNoticeReference(noticeCounter, notice) }
    val showFavoriteToast = remember { { showNotice(noticeCounter, notice, "已收藏，可在收藏中查看") } }
    // Each tap starts its own coroutine in the screen scope; viewOriginal returns at once if that
    // item is already loading.
    val viewOriginal: (AlbumMediaItem) -> Unit = { item ->
        scope.launch { viewOriginal(context, session, item, shareCode, accessPassword, originalStates, onNotice) }
    }
    // OriginalStatesDisposer is the effect's result, so it runs a single time, when the screen
    // leaves composition.
    DisposableEffect(Unit) { OriginalStatesDisposer(originalStates) }
    // Keyed on the notice id, so every new notice restarts the timer; two notices with equal text
    // still get different ids from the counter.
    LaunchedEffect(notice.value?.id) {
        val id = notice.value?.id ?: return@LaunchedEffect
        delay(1500)
        // Clears the notice only if no newer one replaced it during the wait.
        if (notice.value?.id == id) notice.value = null
    }
    val visibleMedia = visibleMediaState.value

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        if (visibleMedia.isEmpty()) {
            Text("没有可查看的照片", Modifier.align(Alignment.Center), style = CloudAlbumFont.body, color = Color.White.copy(alpha = 0.62f))
        }
        LazyColumn(Modifier.fillMaxSize().statusBarsPadding(), state = listState, contentPadding = PaddingValues(top = 72.dp)) {
            // Rows are keyed by media id; loadMore skips ids that are already listed, so the keys
            // stay unique as pages are added.
            items(visibleMedia.size, key = { visibleMedia[it].id }) {
                AlbumPhotoViewerItem(
                    it, originalStates, session, canManage, canDownload, canFavorite, showFilename, shareCode,
                    accessPassword, sourceType, scope, context, visibleCollectedIdsState, visibleMediaState, modeState,
                    viewOriginal, onNotice, showFavoriteToast, { media -> fullScreenId = media.id },
                )
            }
            // The trailing loading row exists only while the source still reports more pages;
            // loadMore sets hasMore false at the end or after a failure, which removes it.
            if (hasMore.value) {
                item {
                    LoadingItem(
                        session, sourceType, visibleMediaState, photos, pageSize, shareCode, accessPassword,
                        visibleCollectedIdsState, currentPage, isLoadingMore, hasMore, noticeCounter, notice,
                    )
                }
            }
        }
        Row(
            Modifier.fillMaxWidth().statusBarsPadding().padding(CloudAlbumSpacing.md),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.size(40.dp).darkCircleGlassBackground().plainClickable { navController.popBackStack() }, contentAlignment = Alignment.Center) {
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, "返回", tint = Color.White)
            }
            Row(
                Modifier.darkCapsuleGlassBackground().plainClickable {
                    // Each tap flips between BROWSE and ACTION, and the capsule shows the title of
                    // the current mode.
                    modeState.value = if (modeState.value == ViewerMode.BROWSE) ViewerMode.ACTION else ViewerMode.BROWSE
                }.padding(horizontal = CloudAlbumSpacing.sm, vertical = CloudAlbumSpacing.xs),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(CloudAlbumSpacing.xxs),
            ) {
                Image(painterResource(R.drawable.photo_toggle), null, Modifier.size(16.dp))
                Text(modeState.value.toggleTitle, style = CloudAlbumFont.caption, color = Color.White)
            }
        }
        notice.value?.let {
            Text(
                it.text,
                Modifier.align(Alignment.BottomCenter).padding(bottom = CloudAlbumSpacing.xl).darkCapsuleGlassBackground()
                    .padding(horizontal = CloudAlbumSpacing.md, vertical = CloudAlbumSpacing.sm),
                style = CloudAlbumFont.bodyMedium,
                color = Color.White,
            )
        }
        // The full-screen viewer receives the whole visible list and opens at the chosen id; if
        // that id is no longer in the list, it opens at index 0. Closing it clears fullScreenId.
        fullScreenId?.let { id ->
            MediaViewer(visibleMedia.map { it.toMediaViewerItem() }, visibleMedia.indexOfFirst { it.id == id }.coerceAtLeast(0)) { fullScreenId = null }
        }
    }
}

/**
 * Empty filename or description becomes null. Videos play from the original download URL with the
 * thumbnail as a poster, and images use the thumbnail URL.
 */
internal fun AlbumMediaItem.toMediaViewerItem() = MediaViewerItem(
    id = id,
    title = filename.ifEmpty { null },
    subtitle = imgDesc.ifEmpty { null },
    content = if (isVideo) MediaViewerContent.Video(originalDownloadUrl.orEmpty(), thumbnailUrl, resourceMd5)
    else MediaViewerContent.Image(thumbnailUrl.orEmpty(), resourceMd5),
)

internal fun showNotice(noticeCounter: MutableIntState, notice: MutableState<ViewerNotice?>, message: String) {
    // The counter is increased before the notice is built, so each notice carries a new id even
    // when its text repeats.
    noticeCounter.intValue += 1
    notice.value = ViewerNotice(noticeCounter.intValue, message)
}

// Deletes the file behind a file:// URI or a plain path; null does nothing.
internal fun deleteLocalUri(uri: String?) {
    val path = uri?.let { Uri.parse(it).path } ?: return
    File(path).delete()
}

// Fetches the next page from the viewer's source and appends the new items.
internal suspend fun loadMore(
    session: SessionStore,
    sourceType: PhotoViewerPayloadHolder.SourceType,
    visibleMedia: MutableState<List<AlbumMediaItem>>,
    media: List<AlbumMediaItem>,
    pageSize: Int,
    shareCode: String,
    accessPassword: String,
    visibleCollectedIDs: MutableState<Set<Int>>,
    currentPage: MutableIntState,
    isLoadingMore: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    noticeCounter: MutableIntState,
    notice: MutableState<ViewerNotice?>,
) {
    // Returns when a load is already running or there are no more pages, so repeated triggers
    // cannot fetch the same page twice.
    if (isLoadingMore.value || !hasMore.value) return
    isLoadingMore.value = true
    try {
        // The next page is only stored in currentPage after it succeeds; a failed request leaves
        // the page number unchanged.
        val next = currentPage.intValue + 1
        val result = when (sourceType) {
            // The album source takes the album code from the first item of the initial list; an
            // empty share code or password is sent as null.
            PhotoViewerPayloadHolder.SourceType.ALBUM -> CloudAlbumService.albumContentPage(
                session.token, media.first().albumCode, next, pageSize, shareCode.ifEmpty { null }, accessPassword.ifEmpty { null },
            )
            PhotoViewerPayloadHolder.SourceType.FAVORITES -> CloudAlbumService.collectPage(session.token, next, pageSize)
            PhotoViewerPayloadHolder.SourceType.DOWNLOADS -> CloudAlbumService.downloadPage(session.token, next, pageSize)
        }
        val known = visibleMedia.value.map { it.id }.toSet()
        // Removes items whose ids are already shown, so a page that overlaps earlier data adds
        // nothing twice.
        val added = result.list.map(::AlbumMediaItem).filter { it.id !in known }
        val ids = added.map { it.id }
        // In the favorites source every new item is collected by definition; a logged-in user gets
        // its status from the server, and a guest gets none.
        val collected = when {
            sourceType == PhotoViewerPayloadHolder.SourceType.FAVORITES -> ids.toSet()
            session.isLoggedIn -> CloudAlbumService.collectStatus(session.token, ids)
            else -> emptySet()
        }
        visibleMedia.value = visibleMedia.value + added
        visibleCollectedIDs.value = visibleCollectedIDs.value + collected
        currentPage.intValue = next
        // An empty page also ends paging. Otherwise a server that kept reporting hasMore with no
        // items would cause endless requests.
        hasMore.value = result.pageInfo.hasMore && result.list.isNotEmpty()
    } catch (e: Exception) {
        // Cancellation is rethrown so that leaving the screen is not reported as a load failure.
        if (e is CancellationException) throw e
        // After a failure paging stops for good and the loading row goes away.
        hasMore.value = false
        showNotice(noticeCounter, notice, e.apiMessage("加载失败"))
    } finally {
        isLoadingMore.value = false
    }
}

// Downloads the original into a private temp file with progress; the viewer deletes it on leave.
internal suspend fun viewOriginal(
    context: Context,
    session: SessionStore,
    item: AlbumMediaItem,
    shareCode: String,
    accessPassword: String,
    originalStates: SnapshotStateMap<Int, OriginalPreviewState>,
    onNotice: (String) -> Unit,
) {
    // Only one download per item runs at a time; a finished or never-started item may be fetched
    // again.
    if (originalStates[item.id]?.isLoading == true) return
    originalStates[item.id] = OriginalPreviewState(isLoading = true)
    val updater = OriginalPreviewUpdater(originalStates, item)
    // The nanoTime suffix gives each attempt its own file, so a retry never writes into an earlier
    // file.
    val file = File(context.cacheDir, "original-${item.id}-${System.nanoTime()}")
    val started = System.currentTimeMillis()
    // Stays empty if the allocation request fails, and the failure report then goes out without an
    // id.
    var requestId = ""
    try {
        val allocation = CloudAlbumService.requestOriginalDownload(
            item.resourceMd5, session.token, item.id, item.albumCode, shareCode.ifEmpty { null }, accessPassword.ifEmpty { null }, purpose = "view",
        )
        requestId = allocation.requestId
        // The connection and the copy block, so they run on the IO dispatcher.
        withContext(Dispatchers.IO) {
            val connection = URL(allocation.url).openConnection()
            // This is -1 when the server sends no length, and progress then stays at 0 until
            // completion.
            val total = connection.contentLengthLong
            var received = 0L
            var shown = -1
            connection.getInputStream().use { input ->
                file.outputStream().use { output ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        received += read
                        // Whole percent of the known size, e.g. 3,000,000 of 12,000,000 bytes
                        // gives 25.
                        val progress = if (total > 0) (received * 100 / total).toInt() else 0
                        // Updates only when the percent changes, so a large file produces about
                        // 101 state writes, not one per buffer.
                        if (progress != shown) {
                            shown = progress
                            // Speed is bytes per elapsed millisecond, with at least 1 ms; 500,000
                            // bytes after 250 ms gives 2000.
                            updater.update((received / (System.currentTimeMillis() - started).coerceAtLeast(1)).toInt(), progress)
                        }
                    }
                }
            }
        }
        CloudAlbumService.reportOriginalDownload(requestId, "success", session.token, bytesReceived = file.length(), durationMS = System.currentTimeMillis() - started)
        // copy keeps whatever other fields the updater wrote and adds the local file URI and 100
        // percent.
        originalStates[item.id] = (originalStates[item.id] ?: OriginalPreviewState()).copy(localUrl = Uri.fromFile(file).toString(), progress = 100)
    } catch (e: Exception) {
        // The partial file is deleted before the cancellation check, so an abandoned download
        // leaves no file behind.
        file.delete()
        if (e is CancellationException) throw e
        // A failing report is swallowed, so the user still sees the notice and the state is still
        // cleared.
        runCatching { CloudAlbumService.reportOriginalDownload(requestId, "failed", session.token, e.message) }
        // Removing the entry ends the loading state, so the user can try again.
        originalStates.remove(item.id)
        onNotice(e.apiMessage("原图加载失败，请重试"))
    }
}
