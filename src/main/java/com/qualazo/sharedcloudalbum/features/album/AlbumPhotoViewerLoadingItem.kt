/*
 * Shows the list footer as a spinner and label, and starts the next-page load as an effect keyed
 * to paging state. Every piece of viewer state is passed in as a mutable holder that the caller
 * also holds, and loadMore receives them all.
 */
package com.qualazo.sharedcloudalbum.features.album

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.qualazo.sharedcloudalbum.core.AlbumMediaItem
import com.qualazo.sharedcloudalbum.core.SessionStore

// Footer item of the viewer list: shows a spinner and loads the next page whenever the page or item count changes.
@Composable
internal fun LazyItemScope.LoadingItem(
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
    notice: MutableState<ViewerNotice?>
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 18.dp),
        contentAlignment = Alignment.Center
    ) {
        // Keyed on the page number and visible item count, so while this item stays composed the
        // load runs once per change. For example, a move from page 2 to page 3 cancels any
        // unfinished call and starts a new one. The effect is also cancelled when the footer
        // scrolls out of composition.
        LaunchedEffect(currentPage.intValue, visibleMedia.value.size) {
            // The media list and pageSize are plain values rather than effect keys, so a new media
            // list alone does not restart the load.
            loadMore(
                session = session,
                sourceType = sourceType,
                visibleMedia = visibleMedia,
                media = media,
                pageSize = pageSize,
                shareCode = shareCode,
                accessPassword = accessPassword,
                visibleCollectedIDs = visibleCollectedIDs,
                currentPage = currentPage,
                isLoadingMore = isLoadingMore,
                hasMore = hasMore,
                noticeCounter = noticeCounter,
                notice = notice
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The spinner is drawn at 0.76 alpha, slightly stronger than the label's 0.62, so both
            // stay muted against the dark viewer.
            CircularProgressIndicator(modifier = Modifier.size(16.dp), color = Color.White.copy(alpha = 0.76f), strokeWidth = 2.dp)
            Text(text = "加载中...", color = Color.White.copy(alpha = 0.62f), fontSize = 12.sp)
        }
    }
}
