package com.qualazo.sharedcloudalbum.features.album

import androidx.compose.runtime.MutableState
import com.qualazo.sharedcloudalbum.core.AlbumMediaItem
import com.qualazo.sharedcloudalbum.core.CloudAlbumService
import com.qualazo.sharedcloudalbum.core.SessionStore
import com.qualazo.sharedcloudalbum.core.apiMessage

internal suspend fun albumPinToggle(
    session: SessionStore,
    albumCode: String,
    item: AlbumMediaItem,
    onChanged: () -> Unit,
    mediaItems: MutableState<List<AlbumMediaItem>>,
    error: MutableState<String>,
    savingMediaId: MutableState<Int?>
) {
    try {
        // Asks for the opposite of the pin state captured when the item was clicked, not its state
        // now in mediaItems.
        val result = CloudAlbumService.pinMedia(
            token = session.token,
            albumCode = albumCode,
            imgId = item.id,
            pinned = !item.isPinned
        )
        // Only the matching id takes the server's albumRank and isPinned; the whole list is
        // re-sorted afterwards because the rank changed.
        val updated = mediaItems.value.map {
            if (it.id == item.id) {
                it.copy(
                    albumRank = result.albumRank,
                    isPinned = result.isPinned
                )
            } else {
                it
            }
        }
        mediaItems.value = updated.sortPinned()
        onChanged()
    } catch (exception: Exception) {
        // If pinMedia fails, the list stays as it was and onChanged is not called.
        error.value = exception.apiMessage(fallback = "置顶失败")
    }
    // Cleared after success and after a caught failure alike.
    savingMediaId.value = null
}
