/*
 * Saves the album's filename mode flag, sending 1 for checked and 0 for unchecked. On success it
 * asks album lists to refresh and then calls onChanged. On failure it restores filenameMode to
 * previous and shows a toast, so the state matches the server again.
 */
package com.qualazo.sharedcloudalbum.features.album

import androidx.compose.runtime.MutableState
import com.qualazo.sharedcloudalbum.core.AppEvents
import com.qualazo.sharedcloudalbum.core.CloudAlbumService
import com.qualazo.sharedcloudalbum.core.SessionStore
import com.qualazo.sharedcloudalbum.core.apiMessage
import com.qualazo.sharedcloudalbum.designsystem.ToastState

internal suspend fun saveFilenameMode(
    session: SessionStore,
    albumCode: String,
    checked: Boolean,
    onChanged: () -> Unit,
    previous: Boolean,
    toast: ToastState,
    filenameMode: MutableState<Boolean>,
) {
    try {
        CloudAlbumService.editAlbum(session.token, albumCode, filenameMode = if (checked) 1 else 0)
        // Reached only if editAlbum returned without throwing.
        AppEvents.post(AppEvents.Event.AlbumListNeedsRefresh)
        onChanged()
    } catch (e: Exception) {
        // Undoes the caller's change to filenameMode.
        filenameMode.value = previous
        toast.show(e.apiMessage("保存失败"))
    }
}
