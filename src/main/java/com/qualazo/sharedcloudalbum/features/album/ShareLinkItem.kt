/*
 * Renders one row of an album's share-link list. It builds remembered callbacks for sharing to
 * WeChat, editing and deleting the row's share, and passes them to ShareLinkRow.
 */
package com.qualazo.sharedcloudalbum.features.album

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.qualazo.sharedcloudalbum.core.ApiShareListItem
import com.qualazo.sharedcloudalbum.designsystem.LoadState
import com.qualazo.sharedcloudalbum.designsystem.ToastState
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun LazyItemScope.ShareLinkItem(
    index: Int,
    state: LoadState<List<ApiShareListItem>>,
    albumType: Int,
    albumCode: String,
    albumName: String,
    scope: CoroutineScope,
    coverImageUrl: String,
    context: Context,
    toast: ToastState,
    editing: MutableState<ApiShareListItem?>,
    pendingDelete: MutableState<ApiShareListItem?>,
) {
    // Call this only while state is Loaded and index is within the list; otherwise the cast or the
    // lookup throws.
    val share = (state as LoadState.Loaded).value[index]
    // The keys list every value the lambda captures, so the lambda is rebuilt only when one of
    // them changes.
    val onShare = remember(albumType, albumCode, albumName, scope, coverImageUrl, context, toast, share) {
        { shareToWechat(albumType, albumCode, albumName, scope, coverImageUrl, context, toast, share) }
    }
    // Edit and delete only store this share in the hoisted state. Whatever observes editing or
    // pendingDelete performs the actual action.
    val onEdit = remember(share) { { editing.value = share } }
    val onDelete = remember(share) { { pendingDelete.value = share } }
    ShareLinkRow(share, onShare, onEdit, onDelete)
}
