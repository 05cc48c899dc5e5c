/*
 * Lets a manager change order inside an album: in MEDIA mode by pinning photos, in ALBUMS mode by
 * moving child albums up and down. albumPinManagerScreenLoad fills either the media list or the
 * child album list and records loading and error text in shared state. The screen renders rows
 * through PinManagerRow, allows one save or reorder at a time and reports changes through
 * onChanged. sortPinned puts pinned photos first in a fixed order and keeps the rest as they came.
 */
package com.qualazo.sharedcloudalbum.features.album

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.qualazo.sharedcloudalbum.components.CachedMediaImage
import com.qualazo.sharedcloudalbum.components.EmptyStateView
import com.qualazo.sharedcloudalbum.core.AlbumMediaItem
import com.qualazo.sharedcloudalbum.core.ApiAlbumListItem
import com.qualazo.sharedcloudalbum.core.ApiMedia
import com.qualazo.sharedcloudalbum.core.CloudAlbumService
import com.qualazo.sharedcloudalbum.core.MediaDiskCache
import com.qualazo.sharedcloudalbum.core.SessionStore
import com.qualazo.sharedcloudalbum.core.apiMessage
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumColor
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumFont
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumRadius
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumScreen
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumSpacing
import com.qualazo.sharedcloudalbum.designsystem.LoadingStateView
import com.qualazo.sharedcloudalbum.designsystem.plainClickable
import kotlinx.coroutines.launch

// Pinned first by albumRank, createdAt and id, all descending, as sortPinnedApiMedia does.
internal fun List<AlbumMediaItem>.sortPinned(): List<AlbumMediaItem> =
    filter { it.isPinned }.sortedWith(compareByDescending<AlbumMediaItem> { it.albumRank }.thenByDescending { it.createdAt }.thenByDescending { it.id }) + filterNot { it.isPinned }

/**
 * Loads the data the selected mode needs into the given states; loading is true for the whole call
 * and the error is cleared first.
 */
internal suspend fun albumPinManagerScreenLoad(
    mode: AlbumPinManagerMode,
    session: SessionStore,
    albumCode: String,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    albumItems: MutableState<List<ApiAlbumListItem>>,
    mediaItems: MutableState<List<AlbumMediaItem>>,
) {
    loading.value = true
    error.value = ""
    try {
        if (mode == AlbumPinManagerMode.MEDIA) {
            // Every page is read, so any photo of the album can be pinned.
            val all = mutableListOf<ApiMedia>()
            // Pages start at 1 and hold 100 items; for example, 250 photos take three requests.
            var page = 1
            do {
                val result = CloudAlbumService.albumContentPage(session.token, albumCode, page++, 100)
                all += result.list
            } while (result.list.isNotEmpty() && result.pageInfo.hasMore)
            mediaItems.value = all.map(::AlbumMediaItem).sortPinned()
        } else {
            // Only the first 48 child albums are requested.
            albumItems.value = CloudAlbumService.albumView(session.token, albumCode, 1, 48).childAlbumList
        }
    } catch (e: Exception) {
        // On failure the lists keep their previous contents, and the error text appears above
        // them.
        error.value = e.apiMessage("加载失败")
    } finally {
        loading.value = false
    }
}

@Composable
internal fun AlbumPinManagerScreen(
    session: SessionStore,
    albumCode: String,
    mode: AlbumPinManagerMode,
    onChanged: () -> Unit,
    onDismiss: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf("") }
    val albumItems = remember { mutableStateOf<List<ApiAlbumListItem>>(emptyList()) }
    val mediaItems = remember { mutableStateOf<List<AlbumMediaItem>>(emptyList()) }
    val savingMediaId = remember { mutableStateOf<Int?>(null) }
    val rankingAlbum = remember { mutableStateOf(false) }
    // Loads again whenever mode or album code changes.
    LaunchedEffect(mode, albumCode) { albumPinManagerLoad(mode, session, albumCode, loading, error, albumItems, mediaItems) }
    BackHandler(onBack = onDismiss)

    // Child albums move one step up or down; the server answers with the reordered siblings.
    fun rank(child: ApiAlbumListItem, action: String) {
        // One reorder at a time; while one runs, the up and down links are also disabled.
        if (rankingAlbum.value) return
        rankingAlbum.value = true
        scope.launch {
            try {
                // The reordered list from adjustAlbumRank is passed to the listener built from
                // onChanged and albumItems; a failure only sets the error text.
                AlbumPinAlbumsListener(onChanged, albumItems)(CloudAlbumService.adjustAlbumRank(session.token, child.albumCode, fatherCode = albumCode, action = action))
            } catch (e: Exception) {
                AlbumPinErrorListener(error)(e.apiMessage("排序失败"))
            } finally {
                rankingAlbum.value = false
            }
        }
    }

    CloudAlbumScreen(
        title = if (mode == AlbumPinManagerMode.MEDIA) "置顶管理" else "相册排序",
        backgroundColor = CloudAlbumColor.settingsBackground,
        leading = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回", modifier = Modifier.size(24.dp).plainClickable(onClick = onDismiss)) },
    ) {
        if (error.value.isNotEmpty()) Text(error.value, color = CloudAlbumColor.danger, style = CloudAlbumFont.caption)
        val empty = if (mode == AlbumPinManagerMode.MEDIA) mediaItems.value.isEmpty() else albumItems.value.isEmpty()
        when {
            // The spinner appears only while nothing is listed yet, so a reload keeps the old rows
            // visible.
            loading.value && empty -> LoadingStateView()
            empty -> EmptyStateView(if (mode == AlbumPinManagerMode.MEDIA) "暂无照片" else "暂无相册")
            mode == AlbumPinManagerMode.MEDIA -> mediaItems.value.forEach { item ->
                PinManagerRow(
                    title = item.filename.ifEmpty { "照片" },
                    subtitle = if (item.isPinned) "已置顶" else "未置顶",
                    thumbnailUrl = item.thumbnailUrl,
                    cacheKey = MediaDiskCache.key(item.resourceMd5, item.thumbnailUrl, "thumb"),
                    onClick = AlbumPinToggleClick(item, scope, savingMediaId, session, albumCode, onChanged, mediaItems, error),
                    enabled = savingMediaId.value == null,
                ) {
                    // The row being saved shows a spinner in place of its pin icon.
                    if (savingMediaId.value == item.id) CircularProgressIndicator(modifier = Modifier.size(20.dp), color = CloudAlbumColor.textPrimary) else PinIcon(item)
                }
            }
            else -> albumItems.value.forEachIndexed { index, child ->
                PinManagerRow(title = child.name, subtitle = "${child.imgNum + child.videoNum} 影像", thumbnailUrl = null, cacheKey = "", onClick = {}, enabled = false) {
                    // The first child has no up link.
                    if (index > 0) Text("上移", modifier = Modifier.plainClickable(!rankingAlbum.value) { rank(child, "up") }, color = CloudAlbumColor.interactive, style = CloudAlbumFont.bodyStrong)
                    // The last child has no down link.
                    if (index < albumItems.value.lastIndex) Text("下移", modifier = Modifier.plainClickable(!rankingAlbum.value) { rank(child, "down") }, color = CloudAlbumColor.interactive, style = CloudAlbumFont.bodyStrong)
                }
            }
        }
    }
}

/**
 * A card row with an optional 48 dp thumbnail, a title limited to one line, a subtitle and a
 * trailing slot; the weighted text column pushes the trailing content to the end.
 */
@Composable
private fun PinManagerRow(title: String, subtitle: String, thumbnailUrl: String?, cacheKey: String, onClick: () -> Unit, enabled: Boolean, trailing: @Composable () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(CloudAlbumRadius.card)).background(CloudAlbumColor.surface)
            .plainClickable(enabled, onClick).padding(CloudAlbumSpacing.md),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(CloudAlbumSpacing.sm),
    ) {
        if (thumbnailUrl != null) CachedMediaImage(thumbnailUrl, cacheKey, Modifier.size(48.dp).clip(RoundedCornerShape(CloudAlbumRadius.thumb)))
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = CloudAlbumColor.textPrimary, style = CloudAlbumFont.bodyStrong, maxLines = 1)
            Text(subtitle, color = CloudAlbumColor.textSecondary, style = CloudAlbumFont.caption)
        }
        trailing()
    }
}
