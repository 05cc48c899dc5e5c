/*
 * Passes every argument unchanged and in order to albumPinManagerScreenLoad, which receives the
 * mode, session and album code plus the loading, error, album and media states it updates.
 */
package com.qualazo.sharedcloudalbum.features.album

import androidx.compose.runtime.MutableState
import com.qualazo.sharedcloudalbum.core.AlbumMediaItem
import com.qualazo.sharedcloudalbum.core.ApiAlbumListItem
import com.qualazo.sharedcloudalbum.core.SessionStore

internal suspend fun albumPinManagerLoad(
    mode: AlbumPinManagerMode,
    session: SessionStore,
    albumCode: String,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    albumItems: MutableState<List<ApiAlbumListItem>>,
    mediaItems: MutableState<List<AlbumMediaItem>>
) = albumPinManagerScreenLoad(mode, session, albumCode, loading, error, albumItems, mediaItems)
