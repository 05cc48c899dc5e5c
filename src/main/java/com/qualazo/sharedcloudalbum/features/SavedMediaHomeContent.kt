/*
 * Lays out a saved-media tab: a title bar, a body chosen from the login and load state, an
 * optional notice strip and a toast on top. The body is a three-column grid of square thumbnails
 * that opens items by id. Its footer row asks for the next page when it is shown, while hasMore is
 * true. All state is owned by the caller: this only renders the values passed in and reports
 * login, retry, load-more, item and notice actions through the callbacks.
 */
package com.qualazo.sharedcloudalbum.features

import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.qualazo.sharedcloudalbum.components.CachedMediaImage
import com.qualazo.sharedcloudalbum.components.EmptyStateView
import com.qualazo.sharedcloudalbum.core.AlbumMediaItem
import com.qualazo.sharedcloudalbum.core.ApiMedia
import com.qualazo.sharedcloudalbum.core.MediaDiskCache
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumColor
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumFont
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumRadius
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumSpacing
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumToast
import com.qualazo.sharedcloudalbum.designsystem.ErrorStateView
import com.qualazo.sharedcloudalbum.designsystem.LoadState
import com.qualazo.sharedcloudalbum.designsystem.LoadingStateView
import com.qualazo.sharedcloudalbum.designsystem.plainClickable

// The favourites and downloads tabs: title, login prompt, load states, the thumbnail grid with
// load-more, an optional dismissible notice and the toast.
@Composable
fun SavedMediaHomeContent(
    title: String,
    isLoggedIn: Boolean,
    loadState: LoadState<List<ApiMedia>>,
    items: List<AlbumMediaItem>,
    gridState: LazyGridState,
    isLoadingMore: Boolean,
    hasMore: Boolean,
    @DrawableRes emptyIcon: Int,
    loggedOutHint: String,
    emptyHint: String,
    toastMessage: String?,
    onLogin: () -> Unit,
    onRetry: () -> Unit,
    onLoadMore: () -> Unit,
    onClickItem: (mediaId: Int) -> Unit,
    trailingNotice: String? = null,
    onDismissNotice: () -> Unit = {},
) {
    // The outer Box lets the toast float over the whole screen, including the notice strip.
    Box(modifier = Modifier.fillMaxSize().background(CloudAlbumColor.background)) {
        Column(modifier = Modifier.fillMaxSize()) {
            Row(modifier = Modifier.fillMaxWidth().height(44.dp).padding(horizontal = CloudAlbumSpacing.md), verticalAlignment = Alignment.CenterVertically) {
                Text(text = title, color = CloudAlbumColor.textPrimary, style = CloudAlbumFont.title)
            }
            // The body takes the height left over after the title bar and any notice strip.
            Box(modifier = Modifier.weight(1f)) {
                // The order decides which state wins. Logged out comes before any load state, a
                // failure comes before everything else, and Idle or Loading both show the spinner.
                when {
                    !isLoggedIn -> Column(modifier = Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
                        EmptyStateView(loggedOutHint, emptyIcon)
                        Box(modifier = Modifier.padding(top = CloudAlbumSpacing.md).size(128.dp, 44.dp).clip(RoundedCornerShape(CloudAlbumRadius.control)).background(CloudAlbumColor.primary).plainClickable(onClick = onLogin), contentAlignment = Alignment.Center) {
                            Text("去登录", color = CloudAlbumColor.textPrimary, style = CloudAlbumFont.bodyStrong)
                        }
                    }
                    // The failure message from loadState is shown, and retry is left to the
                    // caller.
                    loadState is LoadState.Failed -> ErrorStateView("加载失败", loadState.message, onRetry = onRetry)
                    loadState !is LoadState.Loaded -> LoadingStateView()
                    // The grid draws from items, not from the loaded value, so an empty items list
                    // shows the empty hint even when loading succeeded.
                    items.isEmpty() -> EmptyStateView(emptyHint, emptyIcon)
                    else -> LazyVerticalGrid(
                        columns = GridCells.Fixed(3),
                        state = gridState,
                        modifier = Modifier.fillMaxSize(),
                        horizontalArrangement = Arrangement.spacedBy(2.dp),
                        verticalArrangement = Arrangement.spacedBy(2.dp)
                    ) {
                        // Item ids are the lazy keys and must be unique within the list, or the
                        // grid throws.
                        items(items.size, key = { items[it].id }) { index ->
                            val item = items[index]
                            // Each cell is square, at a third of the width minus the 2 dp gaps,
                            // with a grey background that shows while the thumbnail loads or when
                            // there is none.
                            Box(modifier = Modifier.aspectRatio(1f).background(CloudAlbumColor.gray100).plainClickable { onClickItem(item.id) }) {
                                // Items without a thumbnail URL stay a plain grey cell.
                                item.thumbnailUrl?.let { url ->
                                    CachedMediaImage(url = url, cacheKey = MediaDiskCache.key(item.resourceMd5, url, "cover400"), modifier = Modifier.fillMaxSize())
                                }
                                // The duration text is drawn only when the item has one, in the
                                // cell's bottom-right corner.
                                item.duration?.let {
                                    Text(it, modifier = Modifier.align(Alignment.BottomEnd).padding(4.dp), color = Color.White, style = CloudAlbumFont.caption11)
                                }
                            }
                        }
                        // Showing the footer asks for the next page; it stays while more pages remain.
                        if (hasMore) {
                            // The footer spans the full row, so it sits on its own line below the
                            // last cell.
                            item(span = { GridItemSpan(maxLineSpan) }) {
                                // This fires when the footer is first composed and again each time
                                // items.size changes while it stays on screen. For example, going
                                // from 30 to 60 items with the footer still visible asks for
                                // another page. The effect does not check isLoadingMore.
                                LaunchedEffect(items.size) { onLoadMore() }
                                Box(modifier = Modifier.fillMaxWidth().padding(CloudAlbumSpacing.md), contentAlignment = Alignment.Center) {
                                    // While a page loads, a small spinner replaces the tappable
                                    // load-more text.
                                    if (isLoadingMore) CircularProgressIndicator(modifier = Modifier.size(20.dp), color = CloudAlbumColor.primary, strokeWidth = 2.dp)
                                    else Text("加载更多", modifier = Modifier.plainClickable(onClick = onLoadMore), color = CloudAlbumColor.textSecondary, style = CloudAlbumFont.caption)
                                }
                            }
                        }
                    }
                }
            }
            // The notice is shown only to logged-in users and only when the caller passes one.
            // Closing it is left to onDismissNotice.
            if (isLoggedIn && trailingNotice != null) {
                Row(modifier = Modifier.fillMaxWidth().background(CloudAlbumColor.surface).padding(CloudAlbumSpacing.md), verticalAlignment = Alignment.CenterVertically) {
                    Text(trailingNotice, modifier = Modifier.weight(1f), color = CloudAlbumColor.textSecondary, style = CloudAlbumFont.caption)
                    Icon(Icons.Default.Close, contentDescription = "关闭", modifier = Modifier.size(18.dp).plainClickable(onClick = onDismissNotice), tint = CloudAlbumColor.textTertiary)
                }
            }
        }
        // The toast is drawn last, so it sits above the grid and the notice strip.
        Box(modifier = Modifier.align(Alignment.BottomCenter)) {
            CloudAlbumToast(toastMessage)
        }
    }
}
