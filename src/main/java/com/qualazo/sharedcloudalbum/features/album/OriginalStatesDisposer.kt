/*
 * DisposableEffect cleanup that deletes every local file recorded in the original preview states
 * when the effect leaves composition.
 */
package com.qualazo.sharedcloudalbum.features.album

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.snapshots.SnapshotStateMap

internal class OriginalStatesDisposer(
    private val originalStates: SnapshotStateMap<Int, OriginalPreviewState>,
) : DisposableEffectResult {
    override fun dispose() {
        // Entries without a localUrl are skipped, and the map itself is not cleared.
        originalStates.values.mapNotNull { it.localUrl }.forEach(::deleteLocalUri)
    }
}
