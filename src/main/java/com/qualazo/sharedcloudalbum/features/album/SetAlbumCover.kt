/*
 * Sets an album's cover image on the server, then stores the chosen item's MD5 in the caller's
 * state.
 */
package com.qualazo.sharedcloudalbum.features.album

import androidx.compose.runtime.MutableState
import com.qualazo.sharedcloudalbum.core.AlbumMediaItem
import com.qualazo.sharedcloudalbum.core.CloudAlbumService
import com.qualazo.sharedcloudalbum.core.SessionStore

internal suspend fun setAlbumCover(
    session: SessionStore,
    albumCode: String,
    item: AlbumMediaItem,
    coverImgMd5: MutableState<String>
) {
    // The item's own albumCode goes separately as sourceAlbumCode.
    CloudAlbumService.setCover(
        token = session.token,
        albumCode = albumCode,
        imgId = item.id,
        sourceAlbumCode = item.albumCode
    )
    // Skipped if setCover throws.
    coverImgMd5.value = item.resourceMd5
}
