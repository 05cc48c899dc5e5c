/*
 * Suspend extension that forwards a photo row's favorite toggle, with its permission flag, item,
 * callbacks and both Compose state holders, to albumPhotoRowToggleFavorite.
 */
package com.qualazo.sharedcloudalbum.features.album

import androidx.compose.runtime.MutableState
import com.qualazo.sharedcloudalbum.core.AlbumMediaItem
import com.qualazo.sharedcloudalbum.core.SessionStore

internal suspend fun SessionStore.albumPhotoRowFavoriteAction(
  canFavorite: Boolean,
  onNotice: (String) -> Unit,
  item: AlbumMediaItem,
  onFavoriteChanged: (Boolean) -> Unit,
  isFavoriting: MutableState<Boolean>,
  isCollected: MutableState<Boolean>,
) {
  // Arguments keep this extension's parameter order, except that the receiver store is inserted
  // second.
  albumPhotoRowToggleFavorite(
      canFavorite,
      this,
      onNotice,
      item,
      onFavoriteChanged,
      isFavoriting,
      isCollected,
  )
}
