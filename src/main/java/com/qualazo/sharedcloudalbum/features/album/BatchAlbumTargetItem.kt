/*
 * Renders one row of a batch album target list by taking the album at the given index and passing
 * AlbumCard a click action that selects it and closes the panel.
 */
package com.qualazo.sharedcloudalbum.features.album

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.qualazo.sharedcloudalbum.core.ApiAlbumListItem

/**
 * 批量操作的目标相册列表项。
 *
 * 点击后先回调 [onSelect] 选中该相册，再调用 [onDismiss] 关闭面板。
 */
internal class BatchAlbumTargetItem(
    private val targets: List<ApiAlbumListItem>,
    private val onSelect: (ApiAlbumListItem) -> Unit,
    private val onDismiss: () -> Unit,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // The index must lie within targets, or the list lookup throws.
        val album = targets[index]
        // The click lambda is kept across recompositions and rebuilt only when the album or either
        // callback changes.
        val onClick = remember(onSelect, album, onDismiss) {
            {
                onSelect(album)
                onDismiss()
            }
        }
        AlbumCard(
            album,
            onClick,
        )
    }
}
