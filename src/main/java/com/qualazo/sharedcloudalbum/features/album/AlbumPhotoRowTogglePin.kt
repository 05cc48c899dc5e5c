/*
 * Gives a photo row a suspend entry point for pinning or unpinning an item, with the work done by
 * togglePin.
 */
package com.qualazo.sharedcloudalbum.features.album

import androidx.compose.runtime.MutableState
import com.qualazo.sharedcloudalbum.core.AlbumMediaItem
import com.qualazo.sharedcloudalbum.core.SessionStore

suspend fun albumPhotoRowTogglePin(
    canManage: Boolean,
    session: SessionStore,
    item: AlbumMediaItem,
    onPinned: (Int, Boolean) -> Unit,
    onNotice: (String) -> Unit,
    isPinning: MutableState<Boolean>,
    isPinned: MutableState<Boolean>
) {
    // Passes all arguments in order, and isPinning and isPinned are shared state holders.
    togglePin(canManage, session, item, onPinned, onNotice, isPinning, isPinned)
}
