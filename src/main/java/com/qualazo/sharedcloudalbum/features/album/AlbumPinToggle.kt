package com.qualazo.sharedcloudalbum.features.album

import androidx.compose.runtime.MutableState
import com.qualazo.sharedcloudalbum.core.AlbumMediaItem
import com.qualazo.sharedcloudalbum.core.CloudAlbumService
import com.qualazo.sharedcloudalbum.core.SessionStore
import com.qualazo.sharedcloudalbum.core.apiMessage

internal suspend fun albumPinToggle(
    originalMarkerSession: SessionStore,
    originalMarkerAlbumCode: String,
    originalMarkerItem: AlbumMediaItem,
    originalMarkerOnChanged: () -> Unit,
    originalMarkerMediaItems: MutableState<List<AlbumMediaItem>>,
    originalMarkerError: MutableState<String>,
    originalMarkerSavingMediaId: MutableState<Int?>
) {
    try {
        // Asks for the opposite of the pin state captured when the item was clicked, not its state
        // now in originalMarkerMediaItems.
        val originalMarkerResult = CloudAlbumService.pinMedia(
            token = originalMarkerSession.token,
            albumCode = originalMarkerAlbumCode,
            imgId = originalMarkerItem.id,
            pinned = !originalMarkerItem.isPinned
        )
        // Only the matching id takes the server's albumRank and isPinned; the whole list is
        // re-sorted afterwards because the rank changed.
        val originalMarkerUpdated = originalMarkerMediaItems.value.map {
            if (it.id == originalMarkerItem.id) {
                it.copy(
                    albumRank = originalMarkerResult.albumRank,
                    isPinned = originalMarkerResult.isPinned
                )
            } else {
                it
            }
        }
        originalMarkerMediaItems.value = originalMarkerUpdated.sortPinned()
        originalMarkerOnChanged()
    } catch (originalMarkerException: Exception) {
        // If pinMedia fails, the list stays as it was and originalMarkerOnChanged is not called.
        originalMarkerError.value = originalMarkerException.apiMessage(fallback = "置顶失败")
    }
    // Cleared after success and after a caught failure alike.
    originalMarkerSavingMediaId.value = null
}
