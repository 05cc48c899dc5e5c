/*
 * Sends the new album name to the server, then copies it into the caller's Compose state.
 */
package com.qualazo.sharedcloudalbum.features.album

import androidx.compose.runtime.MutableState
import com.qualazo.sharedcloudalbum.core.CloudAlbumService
import com.qualazo.sharedcloudalbum.core.SessionStore

internal suspend fun renameAlbum(
    session: SessionStore,
    albumCode: String,
    newName: String,
    name: MutableState<String>
) {
    CloudAlbumService.editAlbum(
        token = session.token,
        albumCode = albumCode,
        name = newName
    )
    // Runs only if editAlbum returns without throwing.
    name.value = newName
}
