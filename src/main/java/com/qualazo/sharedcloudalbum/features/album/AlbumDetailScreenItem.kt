/*
 * Renders an album's media inside a lazy list item as a three-column grid of square thumbnails,
 * and wires the grid's gestures to Compose state owned by the caller. Each AlbumMediaItem becomes
 * a ThumbnailGridItem whose favorite flag comes from collectedIDs. The grid receives the batch
 * mode flag and current selection, plus callbacks that edit selectedMediaIDs and isBatchMode. A
 * tap opens the photo viewer with paging read from loadState.
 */
package com.qualazo.sharedcloudalbum.features.album

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController

import com.qualazo.sharedcloudalbum.components.ThumbnailGrid
import com.qualazo.sharedcloudalbum.components.ThumbnailGridCornerStyle
import com.qualazo.sharedcloudalbum.components.ThumbnailGridItem
import com.qualazo.sharedcloudalbum.components.ThumbnailGridLayout
import com.qualazo.sharedcloudalbum.core.AlbumMediaItem
import com.qualazo.sharedcloudalbum.core.AlbumViewResponse
import com.qualazo.sharedcloudalbum.core.ApiAlbumInfo
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumColor
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumSpacing
import com.qualazo.sharedcloudalbum.designsystem.LoadState

/**
 * The MutableState fields are the caller's own holders, so writes made here show up in the
 * caller's state. Reads always see the caller's latest values.
 */
internal class AlbumDetailScreenItem(
    private val mediaItems: List<AlbumMediaItem>,
    private val canLongSelect: Boolean,
    private val navController: NavHostController,
    private val canManage: Boolean,
    private val canDownload: Boolean,
    private val isMember: Boolean,
    private val info: ApiAlbumInfo?,
    private val shareCode: String?,
    private val currentPassword: MutableState<String?>,
    private val collectedIDs: MutableState<Set<Int>>,
    private val isBatchMode: MutableState<Boolean>,
    private val selectedMediaIDs: MutableState<Set<Int>>,
    private val loadState: MutableState<LoadState<AlbumViewResponse>>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Box(modifier = Modifier.padding(top = CloudAlbumSpacing.ml)) {
            // The list is rebuilt on every recomposition. Because collectedIDs.value is read
            // during composition, a change to the favorites set recomposes this item and updates
            // isFavorite.
            val gridItems =
                mediaItems.map { item ->
                    ThumbnailGridItem(
                        id = item.id,
                        imageUrl = item.thumbnailUrl,
                        mediaType =
                            if (item.isVideo) {
                                // A video with no duration still gets the Video type, with an
                                // empty duration string.
                                ThumbnailGridItem.MediaType.Video(item.duration ?: "")
                            } else {
                                ThumbnailGridItem.MediaType.Image
                            },
                        resourceMd5 = item.resourceMd5,
                        isFavorite = item.id in collectedIDs.value,
                    )
                }
            // onTapItem is rebuilt whenever one of its remember keys changes. collectedIDs,
            // loadState and currentPassword are read through .value at tap time, so the viewer
            // always gets their current values. If loadState is not Loaded or has no pageInfo, the
            // viewer gets page 1, page size 48 and hasMore false. showFilename is true only when
            // info exists and its filenameMode is 1. onToggleSelect flips membership: with {3, 5}
            // selected, toggling 5 leaves {3}.
            ThumbnailGrid(
                items = gridItems,
                layout = ThumbnailGridLayout.THREE,
                cornerStyle = ThumbnailGridCornerStyle.Square,
                allowsSelection = canLongSelect,
                isSelecting = isBatchMode.value,
                selectedIDs = selectedMediaIDs.value,
                selectionColor = CloudAlbumColor.primary,
                onToggleSelect =
                    remember {
                        { gridItem -> selectedMediaIDs.value = if (gridItem.id in selectedMediaIDs.value) selectedMediaIDs.value - gridItem.id else selectedMediaIDs.value + gridItem.id }
                    },
                onEnterSelection =
                    remember {
                        { gridItem ->
                            isBatchMode.value = true
                            // These selection lambdas are remembered without keys and read
                            // selectedMediaIDs.value only when called. Adding to a Set ignores
                            // duplicates: with {3} selected, entering selection on 5 gives {3, 5}.
                            // Entering on 3 keeps {3} and still turns batch mode on.
                            selectedMediaIDs.value = selectedMediaIDs.value + gridItem.id
                        }
                    },
                onTapItem =
                    remember(
                        navController,
                        mediaItems,
                        canManage,
                        canDownload,
                        isMember,
                        info,
                        shareCode,
                        currentPassword,
                    ) {
                        { gridItem ->
                            openPhotoViewer(
                                navController = navController,
                                mediaItems = mediaItems,
                                startMediaID = gridItem.id,
                                collectedIDs = collectedIDs.value,
                                canManage = canManage,
                                canDownload = canDownload,
                                canFavorite = isMember,
                                showFilename = info?.filenameMode == 1,
                                page = (loadState.value as? LoadState.Loaded)?.value?.pageInfo?.page ?: 1,
                                pageSize = (loadState.value as? LoadState.Loaded)?.value?.pageInfo?.size ?: 48,
                                hasMore = (loadState.value as? LoadState.Loaded)?.value?.pageInfo?.hasMore == true,
                                shareCode = shareCode,
                                sharePassword = currentPassword.value,
                            )
                        }
                    },
            )
        }
    }
}
