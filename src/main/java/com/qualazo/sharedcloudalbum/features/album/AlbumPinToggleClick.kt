package com.qualazo.sharedcloudalbum.features.album

import androidx.compose.runtime.MutableState
import com.qualazo.sharedcloudalbum.core.AlbumMediaItem
import com.qualazo.sharedcloudalbum.core.SessionStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Click handler for one media item's pin toggle; the request runs in originalMarkerScope, not on
 * the click.
 */
internal class AlbumPinToggleClick(
    private val originalMarkerItem: AlbumMediaItem,
    private val originalMarkerScope: CoroutineScope,
    private val originalMarkerSavingMediaId: MutableState<Int?>,
    private val originalMarkerSession: SessionStore,
    private val originalMarkerAlbumCode: String,
    private val originalMarkerOnChanged: () -> Unit,
    private val originalMarkerMediaItems: MutableState<List<AlbumMediaItem>>,
    private val originalMarkerError: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // Set before launching so the item shows as saving at once; albumPinToggle clears it when
        // done.
        originalMarkerSavingMediaId.value = originalMarkerItem.id
        originalMarkerScope.launch {
            albumPinToggle(originalMarkerSession, originalMarkerAlbumCode, originalMarkerItem, originalMarkerOnChanged, originalMarkerMediaItems, originalMarkerError, originalMarkerSavingMediaId)
        }
    }
}
