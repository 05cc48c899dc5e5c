/*
 * Loads the photos behind a temporary share id and shows them as a three-column grid, or as a
 * loading, error or empty view. A keyed effect fills a LoadState. Retry on the error view bumps a
 * counter, which restarts that effect. The loaded photo list is mapped once per result into
 * AlbumMediaItem values. That list feeds the grid and, by index, the full-screen MediaViewer drawn
 * on top.
 */
package com.qualazo.sharedcloudalbum.features.album

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.qualazo.sharedcloudalbum.components.EmptyStateView
import com.qualazo.sharedcloudalbum.components.MediaViewer
import com.qualazo.sharedcloudalbum.components.ThumbnailGrid
import com.qualazo.sharedcloudalbum.components.ThumbnailGridCornerStyle
import com.qualazo.sharedcloudalbum.components.ThumbnailGridItem
import com.qualazo.sharedcloudalbum.components.ThumbnailGridLayout
import com.qualazo.sharedcloudalbum.core.AlbumMediaItem
import com.qualazo.sharedcloudalbum.core.CloudAlbumService
import com.qualazo.sharedcloudalbum.core.apiMessage
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumColor
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumScreen
import com.qualazo.sharedcloudalbum.designsystem.ErrorStateView
import com.qualazo.sharedcloudalbum.designsystem.LoadState
import com.qualazo.sharedcloudalbum.designsystem.LoadingStateView
import com.qualazo.sharedcloudalbum.designsystem.plainClickable
import kotlinx.coroutines.CancellationException

// Photos shared by a temporary link; no login needed. A tap opens the full-screen pager.
@Composable
fun PhotoTempShareScreen(navController: NavHostController, uniqueId: String) {
    var state by remember { mutableStateOf<LoadState<CloudAlbumService.PhotoTempShareResult>>(LoadState.Loading) }
    var reload by remember { mutableIntStateOf(0) }
    var fullScreenIndex by remember { mutableStateOf<Int?>(null) }
    // Keyed on both the id and the retry counter, so a new id or each reload++ cancels any running
    // load and starts again from Loading.
    LaunchedEffect(uniqueId, reload) {
        state = LoadState.Loading
        // A blank id fails at once, with no network call.
        state = if (uniqueId.isBlank()) LoadState.Failed("链接无效") else try {
            LoadState.Loaded(CloudAlbumService.photoTempShare(uniqueId))
        } catch (e: Exception) {
            // A cancelled load, from a key change or from leaving the screen, is rethrown rather
            // than shown as a failure.
            if (e is CancellationException) throw e
            LoadState.Failed(e.apiMessage("分享不存在或已失效"))
        }
    }
    val result = (state as? LoadState.Loaded)?.value
    // Recomputed only when the result object changes, so recompositions caused by opening or
    // closing the pager do not remap the list; before the load finishes it is empty.
    val media = remember(result) { result?.photoList.orEmpty().map(::AlbumMediaItem) }

    Box(Modifier.fillMaxSize()) {
        CloudAlbumScreen(
            title = if (result != null) "分享的照片（${result.total}）" else "分享的照片",
            horizontalPadding = 0.dp,
            leading = {
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, "返回", Modifier.size(28.dp).plainClickable { navController.popBackStack() }, tint = CloudAlbumColor.textPrimary)
            },
        ) {
            // While the state is Loading, the spinner stands in for the grid. A tap in the grid
            // maps the tapped item back to its position in media by id, and that position becomes
            // the pager's start index.
            when (val s = state) {
                is LoadState.Failed -> ErrorStateView("加载失败", s.message) { reload++ }
                is LoadState.Loaded -> if (media.isEmpty()) EmptyStateView("暂无照片") else ThumbnailGrid(
                    items = media.map {
                        // Videos carry their duration text, or an empty string when it is absent;
                        // images carry none.
                        ThumbnailGridItem(it.id, it.thumbnailUrl, if (it.isVideo) ThumbnailGridItem.MediaType.Video(it.duration.orEmpty()) else ThumbnailGridItem.MediaType.Image, it.resourceMd5)
                    },
                    layout = ThumbnailGridLayout.THREE,
                    cornerStyle = ThumbnailGridCornerStyle.Rounded(),
                    allowsSelection = false,
                    onTapItem = { tapped -> fullScreenIndex = media.indexOfFirst { it.id == tapped.id } },
                )
                else -> LoadingStateView()
            }
        }
        // Drawn after the screen inside the same Box so it covers it; closing sets the index back
        // to null, which removes it.
        fullScreenIndex?.let { index -> MediaViewer(media.map { it.toMediaViewerItem() }, index) { fullScreenIndex = null } }
    }
}
