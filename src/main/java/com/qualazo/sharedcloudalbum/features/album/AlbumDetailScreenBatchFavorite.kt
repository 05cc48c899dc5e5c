/*
 * A suspend entry point that takes the album's media list, session, album code and a set of
 * Compose MutableState holders, and passes every one of them unchanged to toggleSelectedFavorite.
 */
package com.qualazo.sharedcloudalbum.features.album

import androidx.compose.runtime.MutableState

import com.qualazo.sharedcloudalbum.core.AlbumMediaItem
import com.qualazo.sharedcloudalbum.core.SessionStore

internal suspend fun toggleSelectedFavoriteBatch(
    mediaItems: List<AlbumMediaItem>,
    session: SessionStore,
    albumCode: String,
    isBatchOperating: MutableState<Boolean>,
    selectedMediaIDs: MutableState<Set<Int>>,
    batchError: MutableState<String?>,
    collectedIDs: MutableState<Set<Int>>,
    isBatchMode: MutableState<Boolean>,
    toast: MutableState<String?>,
) {
    // Arguments are passed by name, so a reordered parameter list in toggleSelectedFavorite cannot
    // silently swap the same-typed state holders. The call suspends until toggleSelectedFavorite
    // returns.
    toggleSelectedFavorite(
        mediaItems = mediaItems,
        session = session,
        albumCode = albumCode,
        isBatchOperating = isBatchOperating,
        selectedMediaIDs = selectedMediaIDs,
        batchError = batchError,
        collectedIDs = collectedIDs,
        isBatchMode = isBatchMode,
        toast = toast,
    )
}
