/*
 * On click, marks the item as saving, then launches albumPinToggle, which flips the pin, re-sorts
 * mediaItems, sets error on an Exception, and clears savingMediaId afterwards, whether the request
 * succeeds or throws.
 */
package com.qualazo.sharedcloudalbum.features.album

import androidx.compose.runtime.MutableState
import com.qualazo.sharedcloudalbum.core.AlbumMediaItem
import com.qualazo.sharedcloudalbum.core.SessionStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Click handler for one media item's pin toggle; the request runs in scope, not on
 * the click.
 */
internal class AlbumPinToggleClick(
    private val item: AlbumMediaItem,
    private val scope: CoroutineScope,
    private val savingMediaId: MutableState<Int?>,
    private val session: SessionStore,
    private val albumCode: String,
    private val onChanged: () -> Unit,
    private val mediaItems: MutableState<List<AlbumMediaItem>>,
    private val error: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // Set before launching, so the UI sees the saving id at once, even before the coroutine
        // starts.
        savingMediaId.value = item.id
        scope.launch {
            albumPinToggle(session, albumCode, item, onChanged, mediaItems, error, savingMediaId)
        }
    }
}
