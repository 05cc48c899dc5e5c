/*
 * Suspend extension that forwards a row's source-deletion request, with its source type, item,
 * callbacks and one Compose state holder, to albumPhotoRowDeleteSourceItem.
 */
package com.qualazo.sharedcloudalbum.features.album

import androidx.compose.runtime.MutableState
import com.qualazo.sharedcloudalbum.core.AlbumMediaItem
import com.qualazo.sharedcloudalbum.core.SessionStore

internal suspend fun SessionStore.albumPhotoRowDeleteSourceAction(
  sourceType: PhotoViewerPayloadHolder.SourceType,
  item: AlbumMediaItem,
  onSourceDeleted: () -> Unit,
  onNotice: (String) -> Unit,
  isDeletingSource: MutableState<Boolean>,
) {
  // The receiver store is passed second, after sourceType.
  albumPhotoRowDeleteSourceItem(sourceType, this, item, onSourceDeleted, onNotice,
      isDeletingSource)
}
