/*
 * Provides batch delete as a public suspend entry point that forwards every argument unchanged to
 * deleteSelectedMedia.
 */
package com.qualazo.sharedcloudalbum.features.album

import androidx.compose.runtime.MutableState
import com.qualazo.sharedcloudalbum.core.AlbumMediaItem
import com.qualazo.sharedcloudalbum.core.AlbumViewResponse
import com.qualazo.sharedcloudalbum.core.ApiShareInfo
import com.qualazo.sharedcloudalbum.core.SessionStore
import com.qualazo.sharedcloudalbum.designsystem.LoadState

/**
 * Takes the media list, the batch flags and selection, an error holder, and every holder needed to
 * reload the album, all as MutableState so the caller's UI state sees the writes.
 */
suspend fun runDeleteSelectedMedia(
    mediaItems: List<AlbumMediaItem>,
    session: SessionStore,
    albumCode: String,
    isBatchOperating: MutableState<Boolean>,
    selectedMediaIDs: MutableState<Set<Int>>,
    isBatchMode: MutableState<Boolean>,
    shareCode: String,
    state: MutableState<LoadState<AlbumViewResponse>>,
    entryShareInfo: MutableState<ApiShareInfo?>,
    currentPassword: MutableState<String?>,
    sharePasswordInput: MutableState<String>,
    sharePasswordError: MutableState<String?>,
    showSharePassword: MutableState<Boolean>,
    name: MutableState<String>,
    coverThumbUrl: MutableState<String?>,
    collectedIDs: MutableState<Set<Int>>,
    albumSubscribed: MutableState<Boolean>,
    toast: MutableState<String?>,
    batchError: MutableState<String?>
) {
    // The arguments are positional, so their order must match deleteSelectedMedia's parameters
    // exactly. Several share a type, such as the two String codes, so a swap would still compile.
    deleteSelectedMedia(
        mediaItems,
        session,
        albumCode,
        isBatchOperating,
        selectedMediaIDs,
        isBatchMode,
        shareCode,
        state,
        entryShareInfo,
        currentPassword,
        sharePasswordInput,
        sharePasswordError,
        showSharePassword,
        name,
        coverThumbUrl,
        collectedIDs,
        albumSubscribed,
        toast,
        batchError,
    )
}
