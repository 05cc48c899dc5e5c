/*
 * Deletes an album's shares one at a time, stopping at the first failure. On success it sets the
 * list to empty, reports a count of zero and shows a success toast. On failure it reloads through
 * loadShares and shows the error. isWorking stops a second run while one is in progress and is
 * reset in finally.
 */
package com.qualazo.sharedcloudalbum.features.album

import androidx.compose.runtime.MutableState
import com.qualazo.sharedcloudalbum.core.ApiShareListItem
import com.qualazo.sharedcloudalbum.core.CloudAlbumService
import com.qualazo.sharedcloudalbum.core.SessionStore
import com.qualazo.sharedcloudalbum.core.apiMessage
import com.qualazo.sharedcloudalbum.designsystem.LoadState
import com.qualazo.sharedcloudalbum.designsystem.ToastState

internal suspend fun deleteAllShares(
    shares: List<ApiShareListItem>,
    session: SessionStore,
    albumCode: String,
    onCountChange: (Int) -> Unit,
    onMutated: () -> Unit,
    toast: ToastState,
    isWorking: MutableState<Boolean>,
    state: MutableState<LoadState<List<ApiShareListItem>>>,
) {
    // Returns before setting isWorking, so an ignored call leaves the flag unchanged.
    if (isWorking.value || shares.isEmpty()) return

    isWorking.value = true

    try {
        var sharesMutated = false

        try {
            shares.forEach { share ->
                CloudAlbumService.deleteShare(session.token, albumCode, share.shareCode)
                // Set only after a delete returns, so a failure on the first share keeps it false.
                sharesMutated = true
            }

            state.value = LoadState.Loaded(emptyList())
            onCountChange(0)
            onMutated()
            toast.show("已删除全部分享")
        } catch (error: Exception) {
            // Some shares may already be gone; notify and reload the actual list.
            if (sharesMutated) {
                // With three shares where the second delete throws, one is already gone, so
                // onMutated runs once before the reload.
                onMutated()
            }

            loadShares(
                session = session,
                albumCode = albumCode,
                onCountChange = onCountChange,
                toast = toast,
                state = state
            )
            toast.show(error.apiMessage("全部删除失败"))
        }
    } finally {
        isWorking.value = false
    }
}
