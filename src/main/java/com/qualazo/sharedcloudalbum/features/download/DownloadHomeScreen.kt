/*
 * Shows the signed-in user's download records as a paged grid and keeps that grid current. `load`
 * replaces the list with page 1, and `loadMore` appends the next page, skipping duplicates. Three
 * things trigger reloads: a token change, the screen resuming, and app-wide events. Item removals
 * reported through events are also applied to the list here. All of this code shares the
 * remembered state below, and the `isLoading` and `isLoadingMore` flags stop the two loaders from
 * running at the same time.
 */
package com.qualazo.sharedcloudalbum.features.download

import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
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
import com.qualazo.sharedcloudalbum.designsystem.rememberToastState
import com.qualazo.sharedcloudalbum.features.SavedMediaHomeContent
import com.qualazo.sharedcloudalbum.features.album.PhotoViewerPayloadHolder
import com.qualazo.sharedcloudalbum.features.album.openPhotoViewer
import com.qualazo.sharedcloudalbum.features.login.LoginScreen
import kotlinx.coroutines.launch

@Composable
fun DownloadHomeScreen(
    navController: NavHostController,
    session: SessionStore,
) {
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current
    val gridState = rememberLazyGridState()
    val toast = rememberToastState()
    // Loaded holds the raw server items, and the grid, the empty hint and the error view are all
    // chosen from this one value.
    var loadState by remember { mutableStateOf<LoadState<List<ApiMedia>>>(LoadState.Idle) }
    // Starts with a page size of 48, matching the size `load` requests, so `loadMore` has a usable
    // size before the first response arrives.
    var pageInfo by remember { mutableStateOf(ApiPageInfo(size = 48)) }
    var isLoading by remember { mutableStateOf(false) }
    var isLoadingMore by remember { mutableStateOf(false) }
    // Holds the token whose records are on screen, so a resume can tell whether the list belongs
    // to the current session.
    var loadedToken by remember { mutableStateOf("") }
    var showLogin by remember { mutableStateOf(false) }
    // Rebuilt on every recomposition, and empty whenever the state is not Loaded.
    val mediaItems = (loadState as? LoadState.Loaded)
        ?.value
        .orEmpty()
        .map { item -> AlbumMediaItem(item) }

    suspend fun load(silent: Boolean = false) {
        // Returns early while either load is in flight, so a resume and a refresh event arriving
        // together cause only one request.
        if (!session.isLoggedIn || isLoading || isLoadingMore) return
        isLoading = true
        // A silent load keeps the current list on screen instead of showing the loading state.
        if (!silent) loadState = LoadState.Loading
        try {
            // Always fetches page 1, so any pages appended earlier are discarded and paging
            // restarts.
            val result = CloudAlbumService.downloadPage(session.token, page = 1, size = 48)
            loadState = LoadState.Loaded(result.list)
            pageInfo = result.pageInfo
            loadedToken = session.token
        } catch (e: Exception) {
            // A silent failure leaves the existing list in place and shows no toast.
            if (!silent) {
                loadState = LoadState.Failed(apiMessage(e, "加载失败"))
                toast.show(apiMessage(e, "加载失败"))
            }
        } finally {
            isLoading = false
        }
    }

    suspend fun loadMore() {
        // Does nothing unless a list is Loaded, so paging can't start from Idle, Loading or
        // Failed.
        val current = (loadState as? LoadState.Loaded)?.value ?: return
        if (isLoading || isLoadingMore || !pageInfo.hasMore) return
        isLoadingMore = true
        try {
            val result = CloudAlbumService.downloadPage(
                token = session.token,
                page = pageInfo.page + 1,
                size = pageInfo.size.takeIf { it > 0 } ?: 48,
            )
            // seen.add returns false for ids already in the list, so items that moved onto this
            // page are dropped, and so are repeats within the new page. The list is read again
            // here, so an item removed while the page loaded stays removed.
            val latest = (loadState as? LoadState.Loaded)?.value ?: current
            val seen = latest.mapTo(HashSet()) { it.id }
            loadState = LoadState.Loaded(latest + result.list.filter { seen.add(it.id) })
            pageInfo = result.pageInfo
        } catch (e: Exception) {
            toast.show(apiMessage(e, "加载更多失败"))
        } finally {
            isLoadingMore = false
        }
    }

    // Restarts whenever the token changes. Logging out clears everything, and a new token fetches
    // with the loading state visible.
    LaunchedEffect(session.token) {
        if (!session.isLoggedIn) {
            loadState = LoadState.Idle
            pageInfo = ApiPageInfo(size = 48)
            loadedToken = ""
        } else {
            load()
        }
    }

    // On every resume, a non-empty grid is scrolled to the top before reloading. For example,
    // returning from the viewer with an unchanged token gives a silent refresh, while a different
    // token gives a visible one.
    DisposableEffect(lifecycleOwner, session.token) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                scope.launch {
                    if (!session.isLoggedIn) {
                        loadState = LoadState.Idle
                        pageInfo = ApiPageInfo(size = 48)
                        loadedToken = ""
                    } else {
                        if ((loadState as? LoadState.Loaded)?.value?.isNotEmpty() == true) {
                            gridState.scrollToItem(0)
                        }
                        val silent = loadedToken == session.token && loadState is LoadState.Loaded
                        load(silent = silent)
                    }
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Keyed on Unit, so this one collector lives as long as the screen.
    LaunchedEffect(Unit) {
        AppEvents.events.collect { event ->
            when (event) {
                is AppEvents.Event.DownloadListNeedsRefresh -> {
                    // Refreshes silently when a list is already shown.
                    if (session.isLoggedIn) load(silent = loadState is LoadState.Loaded)
                }
                is AppEvents.Event.DownloadItemRemoved -> {
                    val current = (loadState as? LoadState.Loaded)?.value.orEmpty()
                    if (current.any { it.id == event.imgId }) {
                        loadState = LoadState.Loaded(current.filterNot { it.id == event.imgId })
                        // The total is clamped so it can't go below zero; a total of 0 stays 0.
                        pageInfo = pageInfo.copy(total = (pageInfo.total - 1).coerceAtLeast(0))
                    }
                }
                else -> Unit
            }
        }
    }

    SavedMediaHomeContent(
        title = "下载记录",
        isLoggedIn = session.isLoggedIn,
        loadState = loadState,
        items = mediaItems,
        gridState = gridState,
        isLoadingMore = isLoadingMore,
        hasMore = pageInfo.hasMore,
        emptyIcon = R.drawable.tab_download_selected,
        loggedOutHint = "登录后查看下载记录",
        emptyHint = "还没有下载记录",
        toastMessage = toast.message,
        onLogin = { showLogin = true },
        onRetry = { scope.launch { load() } },
        onLoadMore = { scope.launch { loadMore() } },
        onClickItem = { imgId ->
            openPhotoViewer(
                navController = navController,
                mediaItems = mediaItems,
                startMediaID = imgId,
                emptySet(),
                false,
                canDownload = true,
                false,
                sourceType = PhotoViewerPayloadHolder.SourceType.DOWNLOADS,
                page = pageInfo.page,
                pageSize = pageInfo.size,
                hasMore = pageInfo.hasMore,
            )
        },
    )

    // The login screen stays over this content until it calls `onDismiss`.
    if (showLogin) {
        LoginScreen(
            session = session,
            onDismiss = { showLogin = false },
        )
    }
}
