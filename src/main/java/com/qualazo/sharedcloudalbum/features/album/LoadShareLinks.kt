/*
 * Reloads an album's share links by passing every argument unchanged to loadShares.
 */
package com.qualazo.sharedcloudalbum.features.album

import androidx.compose.runtime.MutableState
import com.qualazo.sharedcloudalbum.core.ApiShareListItem
import com.qualazo.sharedcloudalbum.core.SessionStore
import com.qualazo.sharedcloudalbum.designsystem.LoadState
import com.qualazo.sharedcloudalbum.designsystem.ToastState

/**
 * deleteShareLink calls this after a successful delete so that the same state object is refreshed.
 */
internal suspend fun loadShareLinks(
    session: SessionStore,
    albumCode: String,
    onCountChange: (Int) -> Unit,
    toast: ToastState,
    state: MutableState<LoadState<List<ApiShareListItem>>>,
) {
    loadShares(session, albumCode, onCountChange, toast, state)
}
