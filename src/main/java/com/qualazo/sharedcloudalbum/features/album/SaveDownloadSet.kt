/*
 * Sends an album's download setting to the server as 1 when checked and 0 otherwise. The caller's
 * downloadSet state is written only on failure, reset to previous so the shown toggle reverts. On
 * success, a refresh event goes out and the callback runs.
 */
package com.qualazo.sharedcloudalbum.features.album

import androidx.compose.runtime.MutableState
import com.qualazo.sharedcloudalbum.core.AppEvents
import com.qualazo.sharedcloudalbum.core.CloudAlbumService
import com.qualazo.sharedcloudalbum.core.SessionStore
import com.qualazo.sharedcloudalbum.core.apiMessage
import com.qualazo.sharedcloudalbum.designsystem.ToastState

internal suspend fun saveDownloadSet(
    session: SessionStore,
    albumCode: String,
    checked: Boolean,
    onChanged: () -> Unit,
    previous: Boolean,
    toast: ToastState,
    downloadSet: MutableState<Boolean>,
) {
    try {
        CloudAlbumService.editAlbum(session.token, albumCode, downloadSet = if (checked) 1 else 0)
        // Posted before onChanged. Neither runs when editAlbum throws.
        AppEvents.post(AppEvents.Event.AlbumListNeedsRefresh)
        onChanged()
    } catch (e: Exception) {
        // Rolls back the toggle the caller already flipped, then reports the error or the fallback
        // text.
        downloadSet.value = previous
        toast.show(e.apiMessage("保存失败"))
    }
}
