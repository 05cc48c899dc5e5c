/*
 * Renders one page of the album photo viewer. It reads the item at a position from the shared
 * visible-media list and passes it, with per-item callbacks, to AlbumPhotoRow. The page shares
 * state with the rest of the viewer through the MutableState holders and the originalStates map
 * keyed by media id, and the callbacks write back into them. Callbacks are remembered against the
 * current item, so they are rebuilt whenever the item at this index changes.
 */
package com.qualazo.sharedcloudalbum.features.album

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.qualazo.sharedcloudalbum.core.AlbumMediaItem
import com.qualazo.sharedcloudalbum.core.AppEvents
import com.qualazo.sharedcloudalbum.core.SessionStore
import kotlinx.coroutines.CoroutineScope

/**
 * One page of the photo viewer list: renders [AlbumPhotoRow] for the visible media item at [index]
 * and wires its callbacks to the viewer's shared state.
 */
@Composable
internal fun LazyItemScope.AlbumPhotoViewerItem(
    index: Int,
    originalStates: SnapshotStateMap<Int, OriginalPreviewState>,
    session: SessionStore,
    canManage: Boolean,
    canDownload: Boolean,
    canFavorite: Boolean,
    showFilename: Boolean,
    shareCode: String,
    accessPassword: String,
    sourceType: PhotoViewerPayloadHolder.SourceType,
    scope: CoroutineScope,
    context: Context,
    visibleCollectedIdsState: MutableState<Set<Int>>,
    visibleMediaState: MutableState<List<AlbumMediaItem>>,
    modeState: MutableState<ViewerMode>,
    viewOriginal: (AlbumMediaItem) -> Unit,
    showNotice: (String) -> Unit,
    showFavoriteToast: () -> Unit,
    onOpenMedia: (AlbumMediaItem) -> Unit = {},
) {
    // Delegated vars read and write the shared holders, so assignments inside callbacks update
    // every page that reads them.
    var visibleMedia by visibleMediaState
    var visibleCollectedIds by visibleCollectedIdsState
    val mode by modeState

    // The index must be within the current visible list; callbacks that filter the list shrink it,
    // and the list recomposes with the new size.
    val current = visibleMedia[index]
    // A missing entry falls back to a fresh default state for rendering only; nothing is stored in
    // the map here.
    val originalState = originalStates[current.id] ?: OriginalPreviewState()
    val collected = current.id in visibleCollectedIds
    val actionMode = mode == ViewerMode.ACTION

    val onViewOriginal: () -> Unit = remember(scope, session, shareCode, accessPassword, context, current) {
        { viewOriginal(current) }
    }
    // The original finished loading: keep its local file and mark it as fully loaded.
    val onOriginalLoaded: () -> Unit = remember(current) {
        {
            // The state is re-read at call time; if the entry was removed meanwhile (for example
            // by a delete), the update is skipped.
            val latest = originalStates[current.id]
            if (latest != null) {
                originalStates[current.id] = latest.copy(latest.localUrl, false, true, 0, 100)
            }
        }
    }
    // The original failed: drop any partial local file and reset the preview state.
    val onOriginalFailed: () -> Unit = remember(current) {
        {
            deleteLocalUri(originalStates[current.id]?.localUrl)
            originalStates[current.id] = OriginalPreviewState()
            showNotice("原图加载失败，请重试")
        }
    }
    // The set is read through the delegate when the callback runs, so it works on the latest ids.
    // For example, {3, 5} with id 7 favorited becomes {3, 5, 7}; adding an id already present
    // leaves the set unchanged.
    val onFavoriteChange: (Boolean) -> Unit = remember(visibleCollectedIdsState, current) {
        { favorite: Boolean ->
            visibleCollectedIds = if (favorite) {
                visibleCollectedIds + current.id
            } else {
                visibleCollectedIds - current.id
            }
            if (favorite) {
                showFavoriteToast()
            } else {
                showNotice("已取消收藏")
            }
        }
    }
    val onDeleted: () -> Unit = remember(visibleMediaState, current) {
        {
            visibleMedia = visibleMedia.filter { it.id != current.id }
            // remove returns the dropped state, which supplies the local file to delete; if there
            // was no entry, null is passed on.
            val removed = originalStates.remove(current.id)
            deleteLocalUri(removed?.localUrl)
            AppEvents.post(AppEvents.Event.AlbumMediaNeedsRefresh(current.albumCode))
            showNotice("已删除")
        }
    }
    // Only the matching item is replaced, so list order and the other items stay as they are.
    val onDescriptionChange: (String) -> Unit = remember(visibleMediaState, current) {
        { value: String ->
            visibleMedia = visibleMedia.map {
                if (it.id == current.id) it.copy(imgDesc = value) else it
            }
        }
    }
    // Unlike onDeleted, this also drops the id from the collected set, and it posts no refresh
    // event or notice.
    val onRemoved: () -> Unit = remember(visibleMediaState, current, visibleCollectedIdsState) {
        {
            visibleMedia = visibleMedia.filter { it.id != current.id }
            visibleCollectedIds = visibleCollectedIds - current.id
            val removed = originalStates.remove(current.id)
            deleteLocalUri(removed?.localUrl)
        }
    }
    // A rank or pin change triggers an album refresh, but a note change does not.
    val onRankChange: (Int, Boolean) -> Unit = remember(visibleMediaState, current) {
        { rank: Int, pinned: Boolean ->
            visibleMedia = visibleMedia.map {
                if (it.id == current.id) it.copy(albumRank = rank, isPinned = pinned) else it
            }
            AppEvents.post(AppEvents.Event.AlbumMediaNeedsRefresh(current.albumCode))
        }
    }
    val onNotice: (String) -> Unit = remember { showNotice }

    // Arguments are positional, so their order must match AlbumPhotoRow's parameter list exactly.
    AlbumPhotoRow(
        session,
        current,
        collected,
        actionMode,
        canManage,
        canDownload,
        canFavorite,
        showFilename,
        shareCode,
        accessPassword,
        sourceType,
        originalState,
        onViewOriginal,
        onOriginalLoaded,
        onOriginalFailed,
        onFavoriteChange,
        onDeleted,
        onDescriptionChange,
        onRemoved,
        onRankChange,
        onNotice,
        { onOpenMedia(current) },
    )
}
