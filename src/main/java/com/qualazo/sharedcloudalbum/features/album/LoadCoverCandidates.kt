/*
 * Fetches an album's cover candidates, drops videos, wraps each remaining item as an
 * AlbumMediaItem and opens the cover picker. The three MutableState parameters are the caller's UI
 * state. isWorking marks the request as busy, coverCandidates receives the list, and
 * showCoverPicker is raised only after the list is stored.
 */
package com.qualazo.sharedcloudalbum.features.album

import androidx.compose.runtime.MutableState
import com.qualazo.sharedcloudalbum.core.AlbumMediaItem
import com.qualazo.sharedcloudalbum.core.CloudAlbumService
import com.qualazo.sharedcloudalbum.core.SessionStore
import com.qualazo.sharedcloudalbum.core.apiMessage
import com.qualazo.sharedcloudalbum.designsystem.ToastState

internal suspend fun loadCoverCandidates(
    session: SessionStore,
    albumCode: String,
    toast: ToastState,
    isWorking: MutableState<Boolean>,
    coverCandidates: MutableState<List<AlbumMediaItem>>,
    showCoverPicker: MutableState<Boolean>,
) {
    try {
        isWorking.value = true
        // If the call throws, coverCandidates and showCoverPicker keep their old values and a
        // toast shows the error's message or the fallback text.
        coverCandidates.value = CloudAlbumService.coverCandidates(session.token, albumCode)
            .filter { !it.isVideo }
            .map { AlbumMediaItem(it) }
        showCoverPicker.value = true
    } catch (e: Exception) {
        toast.show(e.apiMessage("获取封面候选失败"))
    } finally {
        // Runs however the request ends, so the busy flag never stays set.
        isWorking.value = false
    }
}
