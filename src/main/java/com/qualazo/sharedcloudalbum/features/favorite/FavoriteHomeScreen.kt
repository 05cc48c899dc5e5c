/*
 * Shows the signed-in user's favorite media as a paged grid and keeps it in step with the session
 * token, lifecycle resumes and app events. The composable owns every state holder: the list load
 * state, page info, two busy flags and the token behind the current list. It hands these same
 * holders to the helper loader objects it builds. The free functions load and loadMore change
 * those holders: load replaces the list with page 1 of size 48, and loadMore appends the next page
 * without duplicate ids. Each returns early while either busy flag is set.
 */
package com.qualazo.sharedcloudalbum.features.favorite

import android.content.Context
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavHostController
import com.qualazo.sharedcloudalbum.R
import com.qualazo.sharedcloudalbum.core.AlbumMediaItem
import com.qualazo.sharedcloudalbum.core.ApiMedia
import com.qualazo.sharedcloudalbum.core.ApiPageInfo
import com.qualazo.sharedcloudalbum.core.AppEvents
import com.qualazo.sharedcloudalbum.core.CloudAlbumService
import com.qualazo.sharedcloudalbum.core.SessionStore
import com.qualazo.sharedcloudalbum.core.apiMessage
import com.qualazo.sharedcloudalbum.designsystem.LoadState
import com.qualazo.sharedcloudalbum.designsystem.ToastState
import com.qualazo.sharedcloudalbum.designsystem.rememberToastState
import com.qualazo.sharedcloudalbum.features.SavedMediaHomeContent
import com.qualazo.sharedcloudalbum.features.album.PhotoViewerPayloadHolder
import com.qualazo.sharedcloudalbum.features.album.openPhotoViewer
import com.qualazo.sharedcloudalbum.features.login.LoginScreen
import kotlinx.coroutines.launch

@Composable
fun FavoriteHomeScreen(navController: NavHostController, session: SessionStore) {
    val context = LocalContext.current
    val prefs = remember { context.getSharedPreferences("sharealbum_local_ui", Context.MODE_PRIVATE) }
    val items = remember { mutableStateOf<LoadState<List<ApiMedia>>>(LoadState.Idle) }
    val pageInfo = remember { mutableStateOf(ApiPageInfo(size = 48)) }
    val loading = remember { mutableStateOf(false) }
    val loadingMore = remember { mutableStateOf(false) }
    // Records the session token that produced the current list. It is set only after a successful
    // first-page load and is cleared on logout.
    val loadedToken = remember { mutableStateOf("") }
    var showLogin by remember { mutableStateOf(false) }
    // Read from preferences once, on first composition. Dismissing the notice writes the flag, so
    // the notice stays hidden on later visits.
    var showPermanentHint by remember {
        mutableStateOf(!prefs.getBoolean("favorite_permanent_hint_dismissed", false))
    }
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current
    val gridState = rememberLazyGridState()
    val toast = rememberToastState()

    // Rebuilt on every recomposition. Any state other than Loaded gives an empty list, so the
    // viewer gets nothing while the list is loading or has failed.
    val mediaItems = (items.value as? LoadState.Loaded)?.value?.map { AlbumMediaItem(it) } ?: emptyList()
    // Every item shown here is a favorite, so all visible ids are passed to the viewer as
    // collected.
    val collectedIds = mediaItems.mapTo(HashSet()) { it.id }

    // Keyed on the token, so this restarts on login, logout or a token change. Logout resets the
    // holders to their first values, including page size 48, so the next login starts from an
    // empty state.
    LaunchedEffect(session.token) {
        if (!session.isLoggedIn) {
            items.value = LoadState.Idle
            pageInfo.value = ApiPageInfo(size = 48)
            loadedToken.value = ""
        } else {
            FavoriteInitialLoader(session, toast, loading, loadingMore, items, pageInfo, loadedToken).execute()
        }
    }
    // Re-registers when the lifecycle owner or token changes. The returned result is what Compose
    // runs on that change or when the screen leaves composition.
    DisposableEffect(lifecycleOwner, session.token) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                scope.launch {
                    FavoriteResumeLoader(session, gridState, items, pageInfo, loadedToken, toast, loading, loadingMore).execute()
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        FavoriteObserverDisposable(lifecycleOwner, observer)
    }
    // Keyed on Unit, so one collector lives for the whole composition and shares the screen's
    // holders.
    LaunchedEffect(Unit) {
        AppEvents.events.collect(FavoriteEventCollector(session, items, toast, loading, loadingMore, pageInfo, loadedToken))
    }

    SavedMediaHomeContent(
        title = "收藏",
        isLoggedIn = session.isLoggedIn,
        loadState = items.value,
        items = mediaItems,
        gridState = gridState,
        isLoadingMore = loadingMore.value,
        hasMore = pageInfo.value.hasMore,
        emptyIcon = R.drawable.tab_favorite_selected,
        loggedOutHint = "登录后查看你的收藏",
        emptyHint = "还没有收藏的照片",
        toastMessage = toast.message,
        onLogin = { showLogin = true },
        onRetry = { scope.launch { FavoriteInitialLoader(session, toast, loading, loadingMore, items, pageInfo, loadedToken).execute() } },
        onLoadMore = { scope.launch { FavoriteLoadMoreAction(session, toast, items, loading, loadingMore, pageInfo).execute() } },
        onClickItem = { itemId ->
            openPhotoViewer(
                navController = navController,
                mediaItems = mediaItems,
                startMediaID = itemId,
                collectedIDs = collectedIds,
                canManage = false,
                canDownload = true,
                canFavorite = false,
                sourceType = PhotoViewerPayloadHolder.SourceType.FAVORITES,
                page = pageInfo.value.page,
                pageSize = pageInfo.value.size,
                hasMore = pageInfo.value.hasMore,
            )
        },
        trailingNotice = if (showPermanentHint) "收藏的内容永久有效，不会过期。" else null,
        onDismissNotice = {
            showPermanentHint = false
            prefs.edit().putBoolean("favorite_permanent_hint_dismissed", true).apply()
        },
    )
    if (showLogin) LoginScreen(session) { showLogin = false }
}

/**
 * Replaces the list with page 1 of size 48. With silent set, the old list stays visible during the
 * fetch, and a failure changes no state and shows no toast.
 */
internal suspend fun load(
    session: SessionStore,
    toast: ToastState,
    isLoading: MutableState<Boolean>,
    isLoadingMore: MutableState<Boolean>,
    state: MutableState<LoadState<List<ApiMedia>>>,
    pageInfo: MutableState<ApiPageInfo>,
    loadedToken: MutableState<String>,
    silent: Boolean = false
) {
    var items by state
    var loading by isLoading
    val loadingMore by isLoadingMore
    // Skips the call when logged out or when any fetch is running, so two loads never race on the
    // same holders.
    if (!session.isLoggedIn || loading || loadingMore) return
    loading = true
    try {
        if (!silent) items = LoadState.Loading
        val result = CloudAlbumService.collectPage(session.token, 1, 48)
        items = LoadState.Loaded(result.list)
        pageInfo.value = result.pageInfo
        loadedToken.value = session.token
    } catch (e: Exception) {
        if (!silent) {
            items = LoadState.Failed(e.apiMessage("加载失败"))
            toast.show(e.apiMessage("加载失败"))
        }
    } finally {
        // Clears the flag on success and on failure, so later loads are not blocked.
        loading = false
    }
}

/**
 * Appends the next page. It only runs when the list is Loaded, more pages remain and no fetch is
 * running.
 */
internal suspend fun loadMore(
    session: SessionStore,
    toast: ToastState,
    state: MutableState<LoadState<List<ApiMedia>>>,
    isLoading: MutableState<Boolean>,
    isLoadingMore: MutableState<Boolean>,
    pageInfo: MutableState<ApiPageInfo>
) {
    var items by state
    val loading by isLoading
    var loadingMore by isLoadingMore
    val current = (items as? LoadState.Loaded)?.value ?: return
    if (loading || loadingMore || !pageInfo.value.hasMore) return
    loadingMore = true
    try {
        val nextPage = pageInfo.value.page + 1
        // For example, page 2 with size 48 requests page 3 with size 48. A size of 0 or less falls
        // back to 48.
        val nextSize = pageInfo.value.size.takeIf { it > 0 } ?: 48
        val result = CloudAlbumService.collectPage(session.token, nextPage, nextSize)
        // add() returns false for an id already present, so entries repeated from earlier
        // pages or within the new page are dropped. The list is read again here, so an entry
        // removed while the page loaded stays removed.
        val latest = (items as? LoadState.Loaded)?.value ?: current
        val existing = latest.asSequence().map { it.id }.toHashSet()
        // For example, with latest ids 1, 2, 3 and a page of 3, 4, 4, only one 4 is appended.
        items = LoadState.Loaded(latest + result.list.filter { existing.add(it.id) })
        pageInfo.value = result.pageInfo
    } catch (e: Exception) {
        // On failure the list and page info stay unchanged, so the next load-more request asks for
        // the same page again.
        toast.show(e.apiMessage("加载更多失败"))
    } finally {
        loadingMore = false
    }
}
