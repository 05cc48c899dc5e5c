/*
 * Wraps a single call to load for the favorites screen's first fetch, forwarding the session,
 * toast and state holders it was built with. It keeps no state of its own, so every change lands
 * in the MutableState objects shared with the other favorites classes.
 */
package com.qualazo.sharedcloudalbum.features.favorite

import androidx.compose.runtime.MutableState
import com.qualazo.sharedcloudalbum.core.ApiMedia
import com.qualazo.sharedcloudalbum.core.ApiPageInfo
import com.qualazo.sharedcloudalbum.core.SessionStore
import com.qualazo.sharedcloudalbum.designsystem.LoadState
import com.qualazo.sharedcloudalbum.designsystem.ToastState

/** 收藏页首屏加载器。 */
class FavoriteInitialLoader(
        private val session: SessionStore,
        private val toast: ToastState,
        private val isLoading: MutableState<Boolean>,
        private val isLoadingMore: MutableState<Boolean>,
        private val state: MutableState<LoadState<List<ApiMedia>>>,
        private val pageInfo: MutableState<ApiPageInfo>,
        private val loadedToken: MutableState<String>
) {
    /** 执行首屏加载。 */
    suspend fun execute() {
        // No silent flag is passed here, so the default declared by load applies, unlike the
        // refresh and resume paths, which choose it explicitly.
        load(
                session = session,
                toast = toast,
                isLoading = isLoading,
                isLoadingMore = isLoadingMore,
                state = state,
                pageInfo = pageInfo,
                loadedToken = loadedToken
        )
    }
}
