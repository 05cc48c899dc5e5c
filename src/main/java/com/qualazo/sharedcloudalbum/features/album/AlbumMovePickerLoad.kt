/*
 * Forwards the move picker's load unchanged to albumMovePickerSheetLoad, handing it the session,
 * the current album code and the state to fill.
 */
package com.qualazo.sharedcloudalbum.features.album

import androidx.compose.runtime.MutableState
import com.qualazo.sharedcloudalbum.core.ApiAlbumListItem
import com.qualazo.sharedcloudalbum.core.SessionStore
import com.qualazo.sharedcloudalbum.designsystem.LoadState

internal suspend fun albumMovePickerLoad(
    session: SessionStore,
    currentAlbumCode: String,
    state: MutableState<LoadState<List<ApiAlbumListItem>>>
) = albumMovePickerSheetLoad(session, currentAlbumCode, state)
