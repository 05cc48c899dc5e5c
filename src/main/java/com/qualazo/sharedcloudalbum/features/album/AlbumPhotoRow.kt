/*
 * Renders one media row of the photo viewer and holds the suspend actions a row can trigger. The
 * composable keeps per-row MutableState holders (busy flags, favourite and pin state, note text,
 * download progress) and hands them to actions launched in its coroutine scope, so the actions can
 * update the UI as they run. Each action checks its permission, then wraps one or more
 * CloudAlbumService calls in a busy flag through whileBusy or its own try/finally. On success it
 * posts AppEvents so other lists refresh and reports the result through callbacks and onNotice.
 * InlineVideo plays a video in place with ExoPlayer and shows a buffering speed label.
 */
package com.qualazo.sharedcloudalbum.features.album

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.TextureView
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.upstream.BandwidthMeter
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import coil.compose.AsyncImage
import com.qualazo.sharedcloudalbum.R
import com.qualazo.sharedcloudalbum.components.CachedMediaImage
import com.qualazo.sharedcloudalbum.components.LargeMediaItem
import com.qualazo.sharedcloudalbum.core.AlbumMediaItem
import com.qualazo.sharedcloudalbum.core.AlbumRole
import com.qualazo.sharedcloudalbum.core.AppEvents
import com.qualazo.sharedcloudalbum.core.CloudAlbumService
import com.qualazo.sharedcloudalbum.core.MediaDiskCache
import com.qualazo.sharedcloudalbum.core.SessionStore
import com.qualazo.sharedcloudalbum.core.apiMessage
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumColor
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumFont
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumSpacing
import com.qualazo.sharedcloudalbum.designsystem.plainClickable
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

// One media item of the viewer list: the media, "查看原图", the info line and, in action mode, the actions.
@Composable
internal fun AlbumPhotoRow(
    session: SessionStore,
    item: AlbumMediaItem,
    isCollected: Boolean,
    actionMode: Boolean,
    canManage: Boolean,
    canDownload: Boolean,
    canFavorite: Boolean,
    showFilename: Boolean,
    shareCode: String,
    accessPassword: String,
    sourceType: PhotoViewerPayloadHolder.SourceType,
    originalState: OriginalPreviewState,
    onViewOriginal: () -> Unit,
    onOriginalLoaded: () -> Unit,
    onOriginalFailed: () -> Unit,
    onFavoriteChange: (Boolean) -> Unit,
    onDeleted: () -> Unit,
    onDescriptionChange: (String) -> Unit,
    onRemoved: () -> Unit,
    onRankChange: (Int, Boolean) -> Unit,
    onNotice: (String) -> Unit,
    onOpenMedia: () -> Unit = {},
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val isFavoriting = remember { mutableStateOf(false) }
    // Seeded again when the item or the incoming isCollected changes; in between, taps flip it
    // locally without waiting for the parent.
    val collected = remember(item.id, isCollected) { mutableStateOf(isCollected) }
    val isDownloading = remember { mutableStateOf(false) }
    val downloadStage = remember { mutableStateOf("") }
    val downloadProgress = remember { mutableIntStateOf(0) }
    val isCopyingDownloadLink = remember { mutableStateOf(false) }
    val isDeleting = remember { mutableStateOf(false) }
    val showMoreMenu = remember { mutableStateOf(false) }
    val isDeletingSource = remember { mutableStateOf(false) }
    val isSavingNote = remember { mutableStateOf(false) }
    // Keyed only on item.id, so an unsaved edit survives recomposition of the same item but is
    // dropped when the row shows another item.
    val noteText = remember(item.id) { mutableStateOf(item.imgDesc) }
    val showNoteEditor = remember { mutableStateOf(false) }
    val isPinning = remember { mutableStateOf(false) }
    // Follows both the item and its server-side pin flag, so a refreshed item resets any local
    // toggle.
    val isPinned = remember(item.id, item.isPinned) { mutableStateOf(item.isPinned) }
    // Keyed on item.id, so a reused row never starts playing the next item's video.
    val playVideo = remember(item.id) { mutableStateOf(false) }
    // The ratio is width divided by height, e.g. 4000×3000 gives 1.333. A height of 0 passes 0f
    // instead of dividing by zero.
    val ratio = LargeMediaItem(item.id, item.thumbnailUrl, if (item.height > 0) item.width.toFloat() / item.height else 0f).resolvedAspectRatio
    val white = Color.White.copy(alpha = 0.72f)

    Column(Modifier.fillMaxWidth().padding(bottom = CloudAlbumSpacing.lg)) {
        Box(Modifier.fillMaxWidth().aspectRatio(ratio)) {
            val videoUrl = item.originalDownloadUrl
            // Inline playback needs all three conditions: a video, a tap on the play icon, and a
            // non-null originalDownloadUrl. Otherwise the thumbnail branch is shown.
            if (item.isVideo && playVideo.value && videoUrl != null) {
                InlineVideo(videoUrl, Modifier.fillMaxSize())
            } else {
                item.thumbnailUrl?.let {
                    CachedMediaImage(it, MediaDiskCache.key(item.resourceMd5, it, "cover400"), Modifier.fillMaxSize().plainClickable(onClick = onOpenMedia), ContentScale.Fit)
                }
                // Declared after the thumbnail, so the loaded original is drawn on top of it in
                // the Box. The local URL is parsed as a URI and only its path is opened as a File.
                originalState.localUrl?.let {
                    AsyncImage(
                        model = File(android.net.Uri.parse(it).path.orEmpty()),
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize().plainClickable(onClick = onOpenMedia),
                        contentScale = ContentScale.Fit,
                        onSuccess = { if (!originalState.isLoaded) onOriginalLoaded() },
                        onError = { onOriginalFailed() },
                    )
                }
                if (item.isVideo) {
                    // Tapping sets playVideo, which switches the Box to the InlineVideo branch on
                    // the next recomposition.
                    Image(painterResource(R.drawable.video_play_icon), "播放", Modifier.align(Alignment.Center).size(56.dp).plainClickable { playVideo.value = true })
                }
            }
        }
        Column(Modifier.padding(horizontal = CloudAlbumSpacing.md, vertical = CloudAlbumSpacing.xs), verticalArrangement = Arrangement.spacedBy(CloudAlbumSpacing.xxs)) {
            // Shown only for images whose original is not yet loaded. While loading it reads, for
            // example, "原图加载中 42% 310KB/s", with the speed dropped when it is 0, and the tap is
            // disabled.
            if (!item.isVideo && !originalState.isLoaded) {
                Text(
                    text = if (originalState.isLoading) "原图加载中 ${originalState.progress}%" + (if (originalState.speedKbps > 0) " ${originalState.speedKbps}KB/s" else "") else "查看原图",
                    style = CloudAlbumFont.caption,
                    color = Color.White,
                    modifier = Modifier.plainClickable(enabled = !originalState.isLoading, onClick = onViewOriginal),
                )
            }
            // createdAt is treated as seconds and multiplied by 1000 for Date, so 60 becomes 60000
            // ms. A value of 0 or less gives an empty string, which the filter below removes.
            val date = if (item.createdAt > 0) SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date(item.createdAt * 1000L)) else ""
            // The filename appears only when showFilename is set, and the role label only when a
            // role is present. Nulls and empty strings are dropped and the rest are joined by two
            // spaces, e.g. uploader and size alone give "name  12MB".
            Text(
                text = listOfNotNull(item.filename.takeIf { showFilename }, item.uploaderName, item.uploaderRole.takeIf { it.isNotEmpty() }?.let(AlbumRole::label), date, item.sizeText)
                    .filter { it.isNotEmpty() }.joinToString("  "),
                style = CloudAlbumFont.caption,
                color = white,
            )
            if (item.imgDesc.isNotEmpty()) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(CloudAlbumSpacing.xxs)) {
                    Image(painterResource(R.drawable.photo_note), null, Modifier.size(14.dp))
                    Text(item.imgDesc, style = CloudAlbumFont.caption, color = white)
                }
            }
            if (isDownloading.value) {
                // The stage text and percent are written by the download action as it moves from
                // preparing to downloading to saving.
                Text("${downloadStage.value} ${downloadProgress.intValue}%", style = CloudAlbumFont.caption, color = white)
            }
            // Actions appear only in action mode. Favourite and download depend on their
            // permissions, while note, pin and delete also require an album source.
            if (actionMode) {
                Row(horizontalArrangement = Arrangement.spacedBy(CloudAlbumSpacing.lg), verticalAlignment = Alignment.CenterVertically) {
                    if (canFavorite) {
                        RowAction(if (collected.value) R.drawable.photo_favorited else R.drawable.photo_unfavorited, if (collected.value) "取消收藏" else "收藏") {
                            scope.launch { session.albumPhotoRowFavoriteAction(canFavorite, onNotice, item, onFavoriteChange, isFavoriting, collected) }
                        }
                    }
                    if (canDownload) {
                        RowAction(R.drawable.photo_download, "下载") {
                            scope.launch { albumPhotoRowDownloadOriginal(canDownload, onNotice, context, session, item, shareCode, accessPassword, isDownloading, downloadStage, downloadProgress) }
                        }
                    }
                    if (canManage && sourceType == PhotoViewerPayloadHolder.SourceType.ALBUM) {
                        // Resets the draft to the saved description each time the editor opens,
                        // discarding a draft that was cancelled earlier.
                        RowAction(R.drawable.photo_note, "备注") { noteText.value = item.imgDesc; showNoteEditor.value = true }
                    }
                    // The Box anchors the dropdown to the "更多" button.
                    Box {
                        RowAction(R.drawable.photo_more, "更多") { showMoreMenu.value = true }
                        DropdownMenu(expanded = showMoreMenu.value, onDismissRequest = { showMoreMenu.value = false }) {
                            if (canDownload) {
                                DropdownMenuItem(text = { Text(if (isCopyingDownloadLink.value) "复制中…" else "复制下载链接") }, onClick = {
                                    showMoreMenu.value = false
                                    scope.launch { albumPhotoRowCopyDownloadLink(canDownload, item, onNotice, session, shareCode, accessPassword, context, isCopyingDownloadLink) }
                                })
                            }
                            if (canManage && sourceType == PhotoViewerPayloadHolder.SourceType.ALBUM) {
                                DropdownMenuItem(text = { Text(if (isPinned.value) "取消置顶" else "置顶") }, enabled = !isPinning.value, onClick = {
                                    showMoreMenu.value = false
                                    scope.launch { albumPhotoRowTogglePin(canManage, session, item, onRankChange, onNotice, isPinning, isPinned) }
                                })
                                // Unlike the other entries, this one does not close the menu on
                                // click. The menu stays open showing "删除中…", and showMoreMenu is
                                // handed to the action.
                                DropdownMenuItem(text = { Text(if (isDeleting.value) "删除中…" else "删除", color = CloudAlbumColor.danger) }, enabled = !isDeleting.value, onClick = {
                                    scope.launch { session.albumPhotoRowDeleteAction(canManage, item, onDeleted, onNotice, isDeleting, showMoreMenu) }
                                })
                            }
                            // Rows opened from favourites or downloads get one removal entry
                            // instead: FAVORITES shows "移出收藏" and any other non-album source shows
                            // "删除下载记录".
                            if (sourceType != PhotoViewerPayloadHolder.SourceType.ALBUM) {
                                val label = if (sourceType == PhotoViewerPayloadHolder.SourceType.FAVORITES) "移出收藏" else "删除下载记录"
                                DropdownMenuItem(text = { Text(label, color = CloudAlbumColor.danger) }, enabled = !isDeletingSource.value, onClick = {
                                    showMoreMenu.value = false
                                    scope.launch { albumPhotoRowDeleteSource(sourceType, session, item, onRemoved, onNotice, isDeletingSource) }
                                })
                            }
                        }
                    }
                }
            }
        }
    }

    // Saving is disabled while a save is in flight. The dialog is closed by the save action
    // through showNoteEditor, while cancel only hides it.
    if (showNoteEditor.value) {
        AlertDialog(
            onDismissRequest = { showNoteEditor.value = false },
            title = { Text("备注") },
            text = { OutlinedTextField(value = noteText.value, onValueChange = { noteText.value = it }, placeholder = { Text("添加备注") }) },
            confirmButton = {
                TextButton(enabled = !isSavingNote.value, onClick = {
                    scope.launch { albumPhotoRowSaveNote(canManage, session, item, onDescriptionChange, onNotice, isSavingNote, noteText, showNoteEditor) }
                }) { Text("保存") }
            },
            dismissButton = { TextButton(onClick = { showNoteEditor.value = false }) { Text("取消") } },
        )
    }
}

@Composable
private fun RowAction(icon: Int, label: String, onClick: () -> Unit) {
    // The label doubles as the icon's content description.
    Image(painterResource(icon), label, Modifier.size(28.dp).plainClickable(onClick = onClick))
}

// Plays the video in place; the listener and the meter feed the buffering label, the disposer releases the player.
@Composable
private fun InlineVideo(url: String, modifier: Modifier) {
    val context = LocalContext.current
    val isReady = remember { mutableStateOf(false) }
    val hasStarted = remember { mutableStateOf(false) }
    val isBuffering = remember { mutableStateOf(false) }
    val speedKbps = remember { mutableIntStateOf(0) }
    // The meter is a process-wide singleton shared by every player, so each player adds and
    // removes only its own listener.
    val bandwidthMeter = remember { DefaultBandwidthMeter.getSingletonInstance(context) }
    // A new player is built when the URL changes; playWhenReady plus prepare starts playback
    // without a further call.
    val player = remember(url) {
        ExoPlayer.Builder(context).setBandwidthMeter(bandwidthMeter).build().apply {
            setMediaItem(MediaItem.fromUri(url))
            playWhenReady = true
            prepare()
        }
    }
    // Keyed on the player, so each new player gets fresh listeners and the returned disposer runs
    // for the previous one.
    DisposableEffect(player) {
        val listener = InlineVideoPlayerListener(isReady, hasStarted, isBuffering)
        // Bytes per millisecond is used directly as the KB/s figure, e.g. 512000 bytes over 1000
        // ms shows 512. Zero elapsed time is skipped to avoid dividing by zero.
        val bandwidthListener = BandwidthMeter.EventListener { elapsedMs, bytes, _ -> if (elapsedMs > 0) speedKbps.intValue = (bytes / elapsedMs).toInt() }
        player.addListener(listener)
        // A main-looper Handler makes the callback write Compose state on the main thread.
        bandwidthMeter.addEventListener(Handler(Looper.getMainLooper()), bandwidthListener)
        InlineVideoPlayerDisposer(player, listener, bandwidthMeter, bandwidthListener)
    }
    // hasStarted latches true the first time isReady becomes true and is never cleared here.
    LaunchedEffect(isReady.value) { if (isReady.value) hasStarted.value = true }
    Box(modifier) {
        // The TextureView is created once by the factory and attached to the player as its video
        // surface.
        AndroidView(factory = { TextureView(it).also(player::setVideoTextureView) }, modifier = Modifier.fillMaxSize())
        // The spinner and speed cover both the wait before the first frame and any later
        // rebuffering.
        if (!isReady.value || isBuffering.value) {
            Row(Modifier.align(Alignment.Center), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                CircularProgressIndicator(modifier = Modifier.size(16.dp), color = Color.White, strokeWidth = 2.dp)
                Text("${speedKbps.intValue}KB/s", style = CloudAlbumFont.caption, color = Color.White)
            }
        }
    }
}

internal suspend fun albumPhotoRowToggleFavorite(
    canFavorite: Boolean,
    session: SessionStore,
    onNotice: (String) -> Unit,
    item: AlbumMediaItem,
    onFavoriteChanged: (Boolean) -> Unit,
    isFavoriting: MutableState<Boolean>,
    isCollected: MutableState<Boolean>,
) {
    // A missing permission or a request already in flight returns silently; a guest only gets a
    // login notice.
    if (!canFavorite || isFavoriting.value) return
    if (!session.isLoggedIn) return onNotice("请先登录")
    whileBusy(isFavoriting, onNotice, "操作失败") {
        // The branch follows the current local state. A collected item is uncollected by id alone,
        // while collecting also sends its album code.
        if (isCollected.value) {
            CloudAlbumService.uncollectMedia(session.token, item.id)
            AppEvents.post(AppEvents.Event.FavoriteItemRemoved(item.id))
        } else {
            CloudAlbumService.collectMedia(session.token, item.albumCode, listOf(item.id))
            AppEvents.post(AppEvents.Event.FavoriteItemCollected(item.id))
        }
        // The local state flips only after the server call and event post succeed, e.g. true
        // becomes false and false is passed to onFavoriteChanged. A failure leaves it unchanged
        // and shows "操作失败" or the server message.
        isCollected.value = !isCollected.value
        onFavoriteChanged(isCollected.value)
    }
}

// Runs [block] with [busy] set; a second tap while it runs does nothing, a failure is told through onNotice.
private suspend fun whileBusy(busy: MutableState<Boolean>, onNotice: (String) -> Unit, fallback: String, block: suspend () -> Unit) {
    if (busy.value) return
    busy.value = true
    try {
        block()
    } catch (e: Exception) {
        // Cancellation is rethrown so a closed screen is not reported as a failure; finally still
        // clears the busy flag in that case.
        if (e is CancellationException) throw e
        onNotice(e.apiMessage(fallback))
    } finally {
        busy.value = false
    }
}

// Allocates the original, fetches it through the media cache, saves it to the gallery, then reports and records it.
internal suspend fun downloadOriginal(
    canDownload: Boolean,
    onNotice: (String) -> Unit,
    context: Context,
    session: SessionStore,
    item: AlbumMediaItem,
    shareCode: String,
    accessPassword: String,
    isDownloading: MutableState<Boolean>,
    downloadStage: MutableState<String>,
    downloadProgress: MutableIntState,
) {
    // A missing permission is explained to the user, while a download already in progress is
    // ignored silently.
    if (!canDownload) return onNotice("该相册不允许下载")
    if (isDownloading.value) return
    isDownloading.value = true
    downloadStage.value = "准备下载"
    downloadProgress.intValue = 0
    val started = System.currentTimeMillis()
    // Filled only once allocation succeeds; the failure report below sends whatever it holds at
    // that point.
    var requestId = ""
    try {
        // Empty share code and password are sent as null.
        val allocation = CloudAlbumService.requestOriginalDownload(item.resourceMd5, session.token, item.id, item.albumCode, shareCode.ifEmpty { null }, accessPassword.ifEmpty { null })
        requestId = allocation.requestId
        downloadStage.value = "下载中"
        // The cache key combines the md5, URL and an "origin" tag, and each progress callback
        // writes the percent shown under the row.
        val file = MediaDiskCache.getOrDownload(context, allocation.url, MediaDiskCache.key(item.resourceMd5, allocation.url, "origin"), "") { _, progress ->
            downloadProgress.intValue = progress
        }
        downloadStage.value = "保存中"
        saveToGallery(context, file, item)
        // The success report carries the file size and the elapsed milliseconds since the action
        // started.
        CloudAlbumService.reportOriginalDownload(requestId, "success", session.token, bytesReceived = file.length(), durationMS = System.currentTimeMillis() - started)
        // The download is recorded only for logged-in users, but the report above is sent either
        // way.
        if (session.isLoggedIn) CloudAlbumService.recordDownload(session.token, item.albumCode, item.id)
        AppEvents.post(AppEvents.Event.DownloadListNeedsRefresh)
        onNotice("已保存到系统相册")
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        // runCatching keeps a failing report from replacing the original error, which is still
        // shown to the user next.
        runCatching { CloudAlbumService.reportOriginalDownload(requestId, "failed", session.token, e.message, durationMS = System.currentTimeMillis() - started) }
        onNotice(e.apiMessage("下载失败"))
    } finally {
        isDownloading.value = false
    }
}

/**
 * Requests a download allocation marked for link copying and puts its URL on the clipboard instead
 * of fetching the file.
 */
internal suspend fun copyDownloadLink(
    canDownload: Boolean,
    item: AlbumMediaItem,
    onNotice: (String) -> Unit,
    session: SessionStore,
    shareCode: String,
    accessPassword: String,
    context: Context,
    isCopyingDownloadLink: MutableState<Boolean>,
) {
    // The permission check runs before whileBusy, so a denied request produces a notice rather
    // than a busy state.
    if (!canDownload) return onNotice("该相册不允许下载")
    whileBusy(isCopyingDownloadLink, onNotice, "复制失败") {
        val allocation = CloudAlbumService.requestOriginalDownload(item.resourceMd5, session.token, item.id, item.albumCode, shareCode.ifEmpty { null }, accessPassword.ifEmpty { null }, purpose = "copy_link")
        (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("下载链接", allocation.url))
        onNotice("下载链接已复制")
    }
}

/**
 * Trims the draft before saving, e.g. "  hi " is sent and reported as "hi". The editor closes only
 * after the server accepts, so a failed save keeps the dialog and the text.
 */
internal suspend fun saveNote(
    canManage: Boolean,
    session: SessionStore,
    item: AlbumMediaItem,
    onDescriptionChanged: (String) -> Unit,
    onNotice: (String) -> Unit,
    isSavingNote: MutableState<Boolean>,
    noteText: MutableState<String>,
    showNoteEditor: MutableState<Boolean>,
) {
    if (!canManage) return
    whileBusy(isSavingNote, onNotice, "保存失败") {
        val text = noteText.value.trim()
        CloudAlbumService.editMediaDescription(session.token, item.albumCode, item.id, text)
        onDescriptionChanged(text)
        showNoteEditor.value = false
        onNotice("备注已保存")
    }
}

/**
 * Requests the opposite of the local pin state, then adopts the server's answer for both the flag
 * and the rank passed to onPinned. For example, unpinned requests true, and the returned albumRank
 * is passed on.
 */
internal suspend fun togglePin(
    canManage: Boolean,
    session: SessionStore,
    item: AlbumMediaItem,
    onPinned: (Int, Boolean) -> Unit,
    onNotice: (String) -> Unit,
    isPinning: MutableState<Boolean>,
    isPinned: MutableState<Boolean>,
) {
    if (!canManage) return
    whileBusy(isPinning, onNotice, "操作失败") {
        val result = CloudAlbumService.pinMedia(session.token, item.albumCode, item.id, !isPinned.value)
        isPinned.value = result.isPinned
        onPinned(result.albumRank, result.isPinned)
        onNotice(if (result.isPinned) "已置顶" else "已取消置顶")
    }
}

/**
 * Removes the media from its album. The menu closes and onDeleted runs only after the server call
 * succeeds; on failure both are left as they were.
 */
internal suspend fun albumPhotoRowDeleteItem(
    canManage: Boolean,
    session: SessionStore,
    item: AlbumMediaItem,
    onDeleted: () -> Unit,
    onNotice: (String) -> Unit,
    isDeleting: MutableState<Boolean>,
    showMoreMenu: MutableState<Boolean>,
) {
    if (!canManage) return
    whileBusy(isDeleting, onNotice, "删除失败") {
        CloudAlbumService.removeMedia(session.token, item.albumCode, item.id)
        showMoreMenu.value = false
        onDeleted()
    }
}

// Removes the item from the list it was opened from: favourites (uncollect) or downloads (record).
internal suspend fun deleteSourceItem(
    sourceType: PhotoViewerPayloadHolder.SourceType,
    session: SessionStore,
    item: AlbumMediaItem,
    onSourceDeleted: () -> Unit,
    onNotice: (String) -> Unit,
    isDeletingSource: MutableState<Boolean>,
) {
    // Album rows have no source list to leave, so this action returns without doing anything for
    // them.
    if (sourceType == PhotoViewerPayloadHolder.SourceType.ALBUM) return
    whileBusy(isDeletingSource, onNotice, "删除失败") {
        if (sourceType == PhotoViewerPayloadHolder.SourceType.FAVORITES) {
            CloudAlbumService.uncollectMedia(session.token, item.id)
            AppEvents.post(AppEvents.Event.FavoriteItemRemoved(item.id))
        } else {
            CloudAlbumService.deleteDownloadRecord(session.token, item.id)
            AppEvents.post(AppEvents.Event.DownloadItemRemoved(item.id))
        }
        // onSourceDeleted runs only after the server call and event post succeed.
        onSourceDeleted()
        onNotice(if (sourceType == PhotoViewerPayloadHolder.SourceType.FAVORITES) "已移出收藏" else "已删除下载记录")
    }
}

/**
 * Delegates with unchanged arguments to deleteSourceItem.
 */
internal suspend fun albumPhotoRowDeleteSourceItem(
    sourceType: PhotoViewerPayloadHolder.SourceType,
    session: SessionStore,
    item: AlbumMediaItem,
    onSourceDeleted: () -> Unit,
    onNotice: (String) -> Unit,
    isDeletingSource: MutableState<Boolean>,
) = deleteSourceItem(sourceType, session, item, onSourceDeleted, onNotice, isDeletingSource)
