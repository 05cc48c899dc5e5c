/*
 * Builds one move-target row from the album at index, giving MoveTargetRow a display name,
 * normalized codes and a click handler that runs onMove and then closes the picker.
 */
package com.qualazo.sharedcloudalbum.features.album

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.qualazo.sharedcloudalbum.core.ApiAlbumListItem

// The root album ("0") is shown as the home page and passed on as an empty code.
@Composable
internal fun AlbumMovePickerItem(
    lazyItemScope: LazyItemScope,
    index: Int,
    ready: List<ApiAlbumListItem>,
    currentFatherCode: String,
    onMove: (AlbumMoveTarget) -> Unit,
    dismiss: () -> Unit
) {
                        val album = ready[index]
                        // An album with an empty name falls back to showing its album code.
                        val displayName = if (album.albumCode == "0") "首页" else album.name.ifEmpty { album.albumCode }
    // Keyed on onMove and dismiss, so the row gets a new click lambda only when either callback
    // changes.
    val onClick = remember(onMove, dismiss) {
        { target: AlbumMoveTarget ->
                            onMove(target)
                            dismiss()
        }
    }
    // The parent code is normalized the same way, so a current parent of "0" is passed on as an
    // empty code.
    com.qualazo.sharedcloudalbum.features.album.MoveTargetRow(name = displayName, targetAlbumCode = if (album.albumCode == "0") "" else album.albumCode, fatherCode = if (currentFatherCode == "0") "" else currentFatherCode, onClick = onClick)
}
