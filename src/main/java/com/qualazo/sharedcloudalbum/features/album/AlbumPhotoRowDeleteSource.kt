/*
 * Gives a photo row a suspend entry point for deleting its source item through deleteSourceItem.
 */
package com.qualazo.sharedcloudalbum.features.album

import androidx.compose.runtime.MutableState
import com.qualazo.sharedcloudalbum.core.AlbumMediaItem
import com.qualazo.sharedcloudalbum.core.SessionStore

suspend fun albumPhotoRowDeleteSource(
    sourceType: PhotoViewerPayloadHolder.SourceType,
    session: SessionStore,
    item: AlbumMediaItem,
    onSourceDeleted: () -> Unit,
    onNotice: (String) -> Unit,
    isDeletingSource: MutableState<Boolean>
) {
    // Passes all six arguments unchanged and returns only once deleteSourceItem returns.
    deleteSourceItem(sourceType, session, item, onSourceDeleted, onNotice, isDeletingSource)
}
