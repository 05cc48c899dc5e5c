/*
 * Reacts to app-wide events for the favorites list, sharing the same Compose state holders that
 * the screen's loaders write. A refresh event reloads the first page through load. A removal event
 * edits the already loaded list in place and lowers the total count, so it makes no request.
 */
package com.qualazo.sharedcloudalbum.features.favorite

import androidx.compose.runtime.MutableState
import com.qualazo.sharedcloudalbum.core.ApiMedia
import com.qualazo.sharedcloudalbum.core.ApiPageInfo
import com.qualazo.sharedcloudalbum.core.AppEvents
import com.qualazo.sharedcloudalbum.core.SessionStore
import com.qualazo.sharedcloudalbum.designsystem.LoadState
import com.qualazo.sharedcloudalbum.designsystem.ToastState
import kotlinx.coroutines.flow.FlowCollector

/** 收藏页事件处理器。 */
class FavoriteEventCollector(
        private val session: SessionStore,
        private val state: MutableState<LoadState<List<ApiMedia>>>,
        private val toast: ToastState,
        private val isLoading: MutableState<Boolean>,
        private val isLoadingMore: MutableState<Boolean>,
        private val pageInfo: MutableState<ApiPageInfo>,
        private val loadedToken: MutableState<String>
) : FlowCollector<AppEvents.Event> {
    /**
     * Events other than the two favorites cases fall through to the empty branch and are ignored.
     */
    override suspend fun emit(value: AppEvents.Event) {
        when (value) {
            is AppEvents.Event.FavoriteListNeedsRefresh -> {
                // Refresh is skipped entirely when no session is logged in.
                if (!session.isLoggedIn) return
                // True only once a Loaded state exists, so the reload is passed as silent; from
                // Idle or any other state it runs non-silently.
                val firstPageFinished = state.value is LoadState.Loaded
                load(
                        session = session,
                        toast = toast,
                        isLoading = isLoading,
                        isLoadingMore = isLoadingMore,
                        state = state,
                        pageInfo = pageInfo,
                        loadedToken = loadedToken,
                        silent = firstPageFinished
                )
            }
            is AppEvents.Event.FavoriteItemRemoved -> {
                // Removal applies only to a list that is already Loaded; otherwise nothing
                // changes.
                val current = state.value as? LoadState.Loaded ?: return
                val items = current.value
                // An id that is not in the list returns early, so a repeated or stale removal
                // event does not lower the total twice.
                if (items.none { it.id == value.imgId }) return
                // 取消收藏后在本地移除该条目，避免整页重新请求。
                state.value = LoadState.Loaded(items.filter { it.id != value.imgId })
                // Clamped at zero: a total of 0 stays 0 rather than becoming -1, while a total of
                // 10 becomes 9.
                pageInfo.value = pageInfo.value.copy(total = (pageInfo.value.total - 1).coerceAtLeast(0))
            }
            else -> {}
        }
    }
}
