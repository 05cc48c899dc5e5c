/*
 * Renders the footer of an album's paged media list. When the loaded response reports more pages,
 * it shows a spinner and requests the next page. Otherwise it shows an end-of-list caption, but
 * only if items exist. The shared state holders go straight to loadMoreAlbumPage, and this
 * composable keeps no state of its own.
 */
package com.qualazo.sharedcloudalbum.features.album

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.qualazo.sharedcloudalbum.core.AlbumMediaItem
import com.qualazo.sharedcloudalbum.core.AlbumViewResponse
import com.qualazo.sharedcloudalbum.core.SessionStore
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumColor
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumFont
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumSpacing
import com.qualazo.sharedcloudalbum.designsystem.LoadState

@Composable
fun LazyItemScope.AlbumDetailLoadMoreFooter(
    isCollection: Boolean,
    session: SessionStore,
    albumCode: String,
    shareCode: String,
    currentPassword: MutableState<String?>,
    mediaItems: List<AlbumMediaItem>,
    state: MutableState<LoadState<AlbumViewResponse>>,
    isLoadingMore: MutableState<Boolean>,
    collectedIDs: MutableState<Set<Int>>,
    toast: MutableState<String?>,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(CloudAlbumSpacing.lg),
        contentAlignment = Alignment.Center,
    ) {
        // Page info exists only in the Loaded state. While loading or after an error it is null,
        // so the spinner branch is skipped.
        val pageInfo = (state.value as? LoadState.Loaded<AlbumViewResponse>)?.value?.pageInfo
        if (pageInfo?.hasMore == true) {
            // Showing the footer for a new page triggers loading the next one.
            LaunchedEffect(pageInfo.page) {
                // The effect is keyed on the page number, so this runs once per page while the
                // footer stays composed and runs again only after the loaded page changes.
                loadMoreAlbumPage(
                    isCollection = isCollection,
                    session = session,
                    code = albumCode,
                    shareCode = shareCode,
                    state = state,
                    isLoadingMore = isLoadingMore,
                    currentPassword = currentPassword,
                    collectedIDs = collectedIDs,
                    toast = toast,
                )
            }
            CircularProgressIndicator(color = CloudAlbumColor.primary)
        } else if (mediaItems.isNotEmpty()) {
            // Reached when no further page is reported or the state is not Loaded. With no items,
            // as in an empty album, the box stays empty.
            Text(
                text = "没有更多了",
                color = CloudAlbumColor.textSecondary,
                style = CloudAlbumFont.caption,
            )
        }
    }
}
