/*
 * Saves the album notice text on the server, then copies it into the caller's Compose state.
 */
package com.qualazo.sharedcloudalbum.features.album

import androidx.compose.runtime.MutableState
import com.qualazo.sharedcloudalbum.core.CloudAlbumService
import com.qualazo.sharedcloudalbum.core.SessionStore

internal suspend fun saveAlbumNotice(
    session: SessionStore,
    albumCode: String,
    trimmed: String,
    notice: MutableState<String>
) {
    CloudAlbumService.editAlbum(
        token = session.token,
        albumCode = albumCode,
        albumNotice = trimmed
    )
    // Any exception from editAlbum skips this and reaches the caller.
    notice.value = trimmed
}
