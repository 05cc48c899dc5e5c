/*
 * Deletes one share link through the cloud service, then reports the change and reloads the list.
 * The isWorking flag stops overlapping runs, and any error is shown as a toast instead of being
 * thrown.
 */
package com.qualazo.sharedcloudalbum.features.album

import androidx.compose.runtime.MutableState
import com.qualazo.sharedcloudalbum.core.ApiShareListItem
import com.qualazo.sharedcloudalbum.core.CloudAlbumService
import com.qualazo.sharedcloudalbum.core.SessionStore
import com.qualazo.sharedcloudalbum.core.apiMessage
import com.qualazo.sharedcloudalbum.designsystem.LoadState
import com.qualazo.sharedcloudalbum.designsystem.ToastState

internal suspend fun deleteShareLink(
    session: SessionStore,
    albumCode: String,
    share: ApiShareListItem,
    onMutated: () -> Unit,
    toast: ToastState,
    isWorking: MutableState<Boolean>,
    onCountChange: (Int) -> Unit,
    state: MutableState<LoadState<List<ApiShareListItem>>>,
) {
    // Ignore the request while another operation is still running
    if (isWorking.value) return
    // The flag is set before the first suspension point, so a second tap during the network call
    // returns early.
    isWorking.value = true
    try {
        try {
            CloudAlbumService.deleteShare(session.token, albumCode, share.shareCode)
            onMutated()
            toast.show("已删除分享链接")
            // The reload happens while isWorking is still true, so the flag also covers the
            // refresh.
            loadShareLinks(session, albumCode, onCountChange, toast, state)
        } catch (e: Exception) {
            // An exception from any step above lands here, and the steps after it are skipped.
            toast.show(apiMessage(e, "删除失败"))
        }
    } finally {
        // The flag is cleared on both success and error, so later operations are not blocked.
        isWorking.value = false
    }
}
