/*
 * Forwards one call to loadMore with the session, toast and shared state holders given at
 * construction. Unlike the first-page loaders it takes no loadedToken, so it touches only the list
 * state, both loading flags and the page info.
 */
package com.qualazo.sharedcloudalbum.features.favorite

import androidx.compose.runtime.MutableState
import com.qualazo.sharedcloudalbum.core.ApiMedia
import com.qualazo.sharedcloudalbum.core.ApiPageInfo
import com.qualazo.sharedcloudalbum.core.SessionStore
import com.qualazo.sharedcloudalbum.designsystem.LoadState
import com.qualazo.sharedcloudalbum.designsystem.ToastState

/** 收藏页加载更多动作。 */
class FavoriteLoadMoreAction(
        private val session: SessionStore,
        private val toast: ToastState,
        private val state: MutableState<LoadState<List<ApiMedia>>>,
        private val isLoading: MutableState<Boolean>,
        private val isLoadingMore: MutableState<Boolean>,
        private val pageInfo: MutableState<ApiPageInfo>
) {
    /** 执行加载更多。 */
    suspend fun execute() {
        loadMore(
                session = session,
                toast = toast,
                state = state,
                isLoading = isLoading,
                isLoadingMore = isLoadingMore,
                pageInfo = pageInfo
        )
    }
}
