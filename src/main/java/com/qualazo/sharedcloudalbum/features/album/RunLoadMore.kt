/*
 * A public suspend wrapper that forwards a load-more request to loadMore, passing each argument
 * through by name.
 */
package com.qualazo.sharedcloudalbum.features.album

import androidx.compose.runtime.MutableState
import com.qualazo.sharedcloudalbum.core.AlbumViewResponse
import com.qualazo.sharedcloudalbum.core.SessionStore
import com.qualazo.sharedcloudalbum.designsystem.LoadState

suspend fun runLoadMore(
    isCollection: Boolean,
    session: SessionStore,
    albumCode: String,
    shareCode: String,
    state: MutableState<LoadState<AlbumViewResponse>>,
    isLoadingMore: MutableState<Boolean>,
    currentPassword: MutableState<String?>,
    collectedIDs: MutableState<Set<Int>>,
    toast: MutableState<String?>,
) {
    // Named arguments bind each value to its parameter, so reordering loadMore's parameters cannot
    // silently swap the two String codes.
    loadMore(
        isCollection = isCollection,
        session = session,
        albumCode = albumCode,
        shareCode = shareCode,
        state = state,
        isLoadingMore = isLoadingMore,
        currentPassword = currentPassword,
        collectedIDs = collectedIDs,
        toast = toast,
    )
}
