/*
 * Sends the session token, album code and the target's fatherCode to CloudAlbumService to move the
 * album under a new parent.
 */
package com.qualazo.sharedcloudalbum.features.album

import com.qualazo.sharedcloudalbum.core.CloudAlbumService
import com.qualazo.sharedcloudalbum.core.SessionStore

internal suspend fun moveAlbum(session: SessionStore, albumCode: String, target: AlbumMoveTarget) {
    CloudAlbumService.moveAlbum(
        token = session.token,
        albumCode = albumCode,
        fatherCode = target.fatherCode
    )
}
