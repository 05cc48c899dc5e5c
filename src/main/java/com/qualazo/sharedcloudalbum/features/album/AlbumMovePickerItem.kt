package com.qualazo.sharedcloudalbum.features.album

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.qualazo.sharedcloudalbum.core.ApiAlbumListItem

// The root album ("0") is shown as the home page and passed on as an empty code.
@Composable
internal fun AlbumMovePickerItem(
    originalMarkerLazyItemScope: LazyItemScope,
    originalMarkerIndex: Int,
    originalMarkerReady: List<ApiAlbumListItem>,
    originalMarkerCurrentFatherCode: String,
    originalMarkerOnMove: (AlbumMoveTarget) -> Unit,
    originalMarkerDismiss: () -> Unit
) {
                        val originalMarkerAlbum = originalMarkerReady[originalMarkerIndex]
                        // A non-root album with an empty name falls back to its code, so a row
                        // never shows a blank label.
                        val originalMarkerDisplayName = if (originalMarkerAlbum.albumCode == "0") "首页" else originalMarkerAlbum.name.ifEmpty { originalMarkerAlbum.albumCode }
    // Keyed on both callbacks so it is rebuilt when either changes; the move always runs before
    // the picker is dismissed.
    val originalMarkerOnClick = remember(originalMarkerOnMove, originalMarkerDismiss) {
        { originalMarkerTarget: AlbumMoveTarget ->
                            originalMarkerOnMove(originalMarkerTarget)
                            originalMarkerDismiss()
        }
    }
    // The father code gets the same "0"-to-empty mapping as the target, so the root is represented
    // the same way on both sides.
    com.qualazo.sharedcloudalbum.features.album.MoveTargetRow(name = originalMarkerDisplayName, targetAlbumCode = if (originalMarkerAlbum.albumCode == "0") "" else originalMarkerAlbum.albumCode, fatherCode = if (originalMarkerCurrentFatherCode == "0") "" else originalMarkerCurrentFatherCode, onClick = originalMarkerOnClick)
}
