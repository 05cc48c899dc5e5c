/*
 * Suspend extension that forwards a photo row's delete request, with its flag, item, callbacks and
 * Compose state holders, to albumPhotoRowDeleteItem.
 */
package com.qualazo.sharedcloudalbum.features.album

import androidx.compose.runtime.MutableState
import com.qualazo.sharedcloudalbum.core.AlbumMediaItem
import com.qualazo.sharedcloudalbum.core.SessionStore

internal suspend fun SessionStore.albumPhotoRowDeleteAction(
  canManage: Boolean,
  item: AlbumMediaItem,
  onDeleted: () -> Unit,
  onNotice: (String) -> Unit,
  isDeleting: MutableState<Boolean>,
  showMoreMenu: MutableState<Boolean>,
) {
  // The receiver store is passed second, after canManage.
  albumPhotoRowDeleteItem(canManage, this, item, onDeleted, onNotice, isDeleting,
      showMoreMenu)
}
