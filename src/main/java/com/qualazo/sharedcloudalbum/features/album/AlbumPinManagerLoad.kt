package com.qualazo.sharedcloudalbum.features.album

import androidx.compose.runtime.MutableState
import com.qualazo.sharedcloudalbum.core.AlbumMediaItem
import com.qualazo.sharedcloudalbum.core.ApiAlbumListItem
import com.qualazo.sharedcloudalbum.core.SessionStore

/**
 * Forwards every argument unchanged to albumPinManagerScreenLoad; the state holders are passed by
 * reference, so writes made there appear in the caller's state.
 */
internal suspend fun albumPinManagerLoad(
    originalMarkerMode: AlbumPinManagerMode,
    originalMarkerSession: SessionStore,
    originalMarkerAlbumCode: String,
    originalMarkerLoading: MutableState<Boolean>,
    originalMarkerError: MutableState<String>,
    originalMarkerAlbumItems: MutableState<List<ApiAlbumListItem>>,
    originalMarkerMediaItems: MutableState<List<AlbumMediaItem>>
) = albumPinManagerScreenLoad(originalMarkerMode, originalMarkerSession, originalMarkerAlbumCode, originalMarkerLoading, originalMarkerError, originalMarkerAlbumItems, originalMarkerMediaItems)
