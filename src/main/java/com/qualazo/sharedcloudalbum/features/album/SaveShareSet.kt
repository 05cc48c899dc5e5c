/*
 * Stores the album's share setting on the server as 1 or 0 from checked. Success broadcasts
 * AlbumListNeedsRefresh and calls onChanged. Failure resets shareSet to previous and toasts the
 * error, so the switch shows the value the server still has.
 */
package com.qualazo.sharedcloudalbum.features.album

import androidx.compose.runtime.MutableState
import com.qualazo.sharedcloudalbum.core.AppEvents
import com.qualazo.sharedcloudalbum.core.CloudAlbumService
import com.qualazo.sharedcloudalbum.core.SessionStore
import com.qualazo.sharedcloudalbum.core.apiMessage
import com.qualazo.sharedcloudalbum.designsystem.ToastState

internal suspend fun saveShareSet(
    session: SessionStore,
    albumCode: String,
    checked: Boolean,
    onChanged: () -> Unit,
    previous: Boolean,
    toast: ToastState,
    shareSet: MutableState<Boolean>,
) {
    try {
        CloudAlbumService.editAlbum(session.token, albumCode, shareSet = if (checked) 1 else 0)
        // Skipped when the edit fails, so lists refresh only after a confirmed change.
        AppEvents.post(AppEvents.Event.AlbumListNeedsRefresh)
        onChanged()
    } catch (e: Exception) {
        // Reverts the caller's state to previous.
        shareSet.value = previous
        toast.show(e.apiMessage("保存失败"))
    }
}
