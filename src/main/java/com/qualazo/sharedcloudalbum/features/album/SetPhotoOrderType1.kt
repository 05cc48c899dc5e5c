/*
 * Saves photo order type 1 for an album. On success it posts an album-list refresh event, runs
 * onChanged and shows a toast.
 */
package com.qualazo.sharedcloudalbum.features.album

import androidx.compose.runtime.MutableState
import com.qualazo.sharedcloudalbum.core.AppEvents
import com.qualazo.sharedcloudalbum.core.CloudAlbumService
import com.qualazo.sharedcloudalbum.core.SessionStore
import com.qualazo.sharedcloudalbum.core.apiMessage
import com.qualazo.sharedcloudalbum.designsystem.ToastState

internal suspend fun setPhotoOrderType1(
    session: SessionStore,
    albumCode: String,
    onChanged: () -> Unit,
    toast: ToastState,
    previous: Int,
    photoOrderType: MutableState<Int>,
    photoOrderSaving: MutableState<Boolean>
) {
    try {
        CloudAlbumService.editAlbum(
            token = session.token,
            albumCode = albumCode,
            orderType = 1
        )
        AppEvents.post(AppEvents.Event.AlbumListNeedsRefresh)
        onChanged()
        toast.show("照片排序已更新")
    } catch (e: Exception) {
        // Any exception in the try block, including one from post or onChanged, reverts the order
        // type to previous and shows the API message or the fallback text.
        photoOrderType.value = previous
        toast.show(e.apiMessage("照片排序保存失败"))
    } finally {
        // Clears the saving flag on every exit path, success or failure.
        photoOrderSaving.value = false
    }
}
