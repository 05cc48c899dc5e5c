package com.qualazo.sharedcloudalbum.features.album

import androidx.compose.runtime.MutableState
import com.qualazo.sharedcloudalbum.core.ApiAlbumListItem

internal class AlbumPinAlbumsListener(
    private val originalMarkerOnChanged: () -> Unit,
    private val originalMarkerAlbumItems: MutableState<List<ApiAlbumListItem>>
) : (List<ApiAlbumListItem>) -> Unit {
    /**
     * Replaces the whole list before notifying, so originalMarkerOnChanged sees the new value.
     */
    override fun invoke(originalMarkerNewItems: List<ApiAlbumListItem>) {
        originalMarkerAlbumItems.value = originalMarkerNewItems
        originalMarkerOnChanged()
    }
}
