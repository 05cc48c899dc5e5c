/*
 * Runs when the favorites screen's lifecycle observer fires. For a logged-out session it clears
 * the state; otherwise it scrolls back to the top and reloads the first page. The reload is silent
 * only when the list was already loaded under the current token.
 */
package com.qualazo.sharedcloudalbum.features.favorite

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import com.qualazo.sharedcloudalbum.core.ApiMedia
import com.qualazo.sharedcloudalbum.core.ApiPageInfo
import com.qualazo.sharedcloudalbum.core.SessionStore
import com.qualazo.sharedcloudalbum.designsystem.LoadState
import com.qualazo.sharedcloudalbum.designsystem.ToastState

/** 生命周期观察者触发时“我的收藏”页的刷新逻辑。 */
class FavoriteResumeLoader(
    val session: SessionStore,
    val gridState: LazyGridState,
    val state: MutableState<LoadState<List<ApiMedia>>>,
    val pageInfo: MutableState<ApiPageInfo>,
    val loadedToken: MutableState<String>,
    val toast: ToastState,
    val isLoading: MutableState<Boolean>,
    val isLoadingMore: MutableState<Boolean>
) {
    /** 未登录时重置状态；否则回到列表顶部并重新拉取首屏。 */
    suspend fun execute() {
        // The logged-out path resets the state to Idle, sets page info to size 48 and clears the
        // token, then stops without any request.
        if (!session.isLoggedIn) {
            state.value = LoadState.Idle
            pageInfo.value = ApiPageInfo(size = 48)
            loadedToken.value = ""
            return
        }

        // Null when the state is not Loaded or the loaded list is empty, so the grid scrolls only
        // when there are items to scroll.
        val cachedItems = (state.value as? LoadState.Loaded)?.value?.takeIf { it.isNotEmpty() }
        if (cachedItems != null) {
            gridState.scrollToItem(0)
        }

        // Silent only if the loaded data belongs to the current token; after a different login,
        // loadedToken no longer matches and the reload is non-silent.
        val shouldRefreshSilently =
            loadedToken.value == session.token && state.value is LoadState.Loaded
        load(
            session = session,
            toast = toast,
            isLoading = isLoading,
            isLoadingMore = isLoadingMore,
            state = state,
            pageInfo = pageInfo,
            loadedToken = loadedToken,
            silent = shouldRefreshSilently
        )
    }
}
