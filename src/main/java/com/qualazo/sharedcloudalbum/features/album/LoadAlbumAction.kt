/*
 * Wraps the album load in a suspend entry point that hands every screen state holder, each a
 * MutableState, to load, so the results land in the caller's Compose state.
 */
package com.qualazo.sharedcloudalbum.features.album

import androidx.compose.runtime.MutableState

import com.qualazo.sharedcloudalbum.core.AlbumViewResponse
import com.qualazo.sharedcloudalbum.core.ApiShareInfo
import com.qualazo.sharedcloudalbum.core.SessionStore
import com.qualazo.sharedcloudalbum.designsystem.LoadState

suspend fun loadAlbumAction(shareCode: String, albumCode: String, session: SessionStore, state: MutableState<LoadState<AlbumViewResponse>>, entryShareInfo: MutableState<ApiShareInfo?>, currentPassword: MutableState<String?>, sharePasswordInput: MutableState<String>, sharePasswordError: MutableState<String?>, showSharePassword: MutableState<Boolean>, name: MutableState<String>, coverThumbUrl: MutableState<String?>, collectedIDs: MutableState<Set<Int>>, albumSubscribed: MutableState<Boolean>, toast: MutableState<String?>) {
    // showLoading is always false through this wrapper, and no parameter lets a caller change it;
    // the other arguments keep their declared order.
    load(shareCode, albumCode, session, state, entryShareInfo, currentPassword, sharePasswordInput, sharePasswordError, showSharePassword, name, coverThumbUrl, collectedIDs, albumSubscribed, toast, showLoading = false)
}
