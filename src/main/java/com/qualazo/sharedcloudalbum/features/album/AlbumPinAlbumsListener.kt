package com.qualazo.sharedcloudalbum.features.album

import androidx.compose.runtime.MutableState
import com.qualazo.sharedcloudalbum.core.ApiAlbumListItem

internal class AlbumPinAlbumsListener(
    private val onChanged: () -> Unit,
    private val albumItems: MutableState<List<ApiAlbumListItem>>
) : (List<ApiAlbumListItem>) -> Unit {
    /**
     * Replaces the whole list before notifying, so onChanged sees the new value.
     */
    override fun invoke(newItems: List<ApiAlbumListItem>) {
        albumItems.value = newItems
        onChanged()
    }
}
