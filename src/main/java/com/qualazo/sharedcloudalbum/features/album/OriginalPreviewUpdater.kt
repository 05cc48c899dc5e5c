/*
 * Records download speed and progress for one media item's original preview in a shared snapshot
 * map keyed by item id.
 */
package com.qualazo.sharedcloudalbum.features.album

import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.qualazo.sharedcloudalbum.core.AlbumMediaItem

internal class OriginalPreviewUpdater(
    private val originalStates: SnapshotStateMap<Int, OriginalPreviewState>,
    private val item: AlbumMediaItem,
) {
    fun update(speed: Int, progress: Int) {
        // Falls back to a default state when the item has no entry yet. Copying keeps the other
        // fields, such as localUrl, intact.
        val latest = originalStates[item.id] ?: OriginalPreviewState()
        originalStates[item.id] = latest.copy(isLoading = true, speedKbps = speed, progress = progress)
    }
}
