package com.qualazo.sharedcloudalbum.features.favorite

import android.content.Context
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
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
    var items by remember { mutableStateOf<LoadState<List<ApiMedia>>>(LoadState.Idle) }
    var pageInfo by remember { mutableStateOf(ApiPageInfo(size = 48)) }
    var loading by remember { mutableStateOf(false) }
    var loadingMore by remember { mutableStateOf(false) }
    var loadedToken by remember { mutableStateOf("") }
    var showLogin by remember { mutableStateOf(false) }
    var showPermanentHint by remember {
        mutableStateOf(!prefs.getBoolean("favorite_permanent_hint_dismissed", false))
    }
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current
    val gridState = rememberLazyGridState()
    val toast = rememberToastState()

    val mediaItems = (items as? LoadState.Loaded)?.value?.map { AlbumMediaItem(it) } ?: emptyList()
    val collectedIds = mediaItems.mapTo(HashSet()) { it.id }

    suspend fun load(silent: Boolean = false) {
        // Only one load runs at a time, so a resume refresh or pull-to-refresh during a page fetch
        // is dropped rather than queued.
        if (!session.isLoggedIn() || loading || loadingMore) return
        loading = true
        try {
            // A silent refresh keeps the current grid visible, and its failures are swallowed so
            // no error replaces a list that is still shown.
            if (!silent) items = LoadState.Loading
            val result = CloudAlbumService.collectPage(session.token, 1, 48)
            items = LoadState.Loaded(result.list)
            pageInfo = result.pageInfo
            // Records which account this list belongs to, so ON_RESUME can tell a switched account
            // from a plain return.
            loadedToken = session.token
        } catch (e: Exception) {
            if (!silent) {
                items = LoadState.Failed(e.apiMessage("加载失败"))
                toast.show(e.apiMessage("加载失败"))
            }
        } finally {
            loading = false
        }
    }

    suspend fun loadMore() {
        val current = (items as? LoadState.Loaded)?.value ?: return
        if (loading || loadingMore || !pageInfo.hasMore) return
        loadingMore = true
        try {
            val nextPage = pageInfo.page + 1
            // Falls back to 48 when the last page info reports a size of zero or less.
            val nextSize = pageInfo.size.takeIf { it > 0 } ?: 48
            val result = CloudAlbumService.collectPage(session.token, nextPage, nextSize)
            // add() returns false for an id already present, so entries repeated from earlier
            // pages or within the new page are dropped.
            val existing = current.asSequence().map { it.id }.toHashSet()
            items = LoadState.Loaded(current + result.list.filter { existing.add(it.id) })
            pageInfo = result.pageInfo
        } catch (e: Exception) {
            toast.show(e.apiMessage("加载更多失败"))
        } finally {
            loadingMore = false
        }
    }

    // Logging out clears the list and the recorded token, so the next account never sees the
    // previous one's favorites.
    LaunchedEffect(session.token) {
        if (!session.isLoggedIn()) {
            items = LoadState.Idle
            pageInfo = ApiPageInfo(size = 48)
            loadedToken = ""
        } else {
            load()
        }
    }
    DisposableEffect(lifecycleOwner, session.token) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                scope.launch {
                    // Full reload when the account changed since the last load, otherwise a quiet refresh.
                    if (loadedToken != session.token) {
                        gridState.scrollToItem(0)
                        load()
                    } else {
                        load(silent = true)
                    }
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    LaunchedEffect(Unit) {
        AppEvents.events.collect { event ->
            when (event) {
                AppEvents.SessionExpired -> {
                    items = LoadState.Idle
                    pageInfo = ApiPageInfo(size = 48)
                    loadedToken = ""
                    // Only loadingMore is cleared here; a load already running still resets
                    // loading in its finally block.
                    loadingMore = false
                }
                is AppEvents.FavoriteRemoved -> {
                    val current = (items as? LoadState.Loaded)?.value ?: return@collect
                    // totalElements drops by the number of matching entries, clamped at 0.
                    // Example: total 10 with 2 matches gives 8.
                    val removedCount = current.count { it.id == event.id }
                    val nextItems = current.filterNot { it.id == event.id }
                    // Reassigns only when something was removed, avoiding a needless state change.
                    if (nextItems.size != current.size) items = LoadState.Loaded(nextItems)
                    if (removedCount > 0) {
                        pageInfo = pageInfo.copy(
                            totalElements = (pageInfo.totalElements - removedCount).coerceAtLeast(0)
                        )
                    }
                }
                is AppEvents.FavoriteAdded -> {
                    // Only an Idle list triggers a load; a list already loaded shows the new
                    // favorite after a later refresh.
                    if (items is LoadState.Idle) load()
                }
                else -> Unit
            }
        }
    }

    SavedMediaHomeContent(
        title = "收藏",
        isLoggedIn = session.isLoggedIn(),
        items = items,
        itemsUi = mediaItems,
        gridState = gridState,
        loadingMore = loadingMore,
        hasMore = pageInfo.hasMore,
        fabIcon = R.drawable.tab_favorite_selected,
        loggedOutText = "登录后查看你的收藏",
        emptyText = "还没有收藏的照片",
        toastMessage = toast.message,
        onLogin = { showLogin = true },
        onRefresh = { scope.launch { load() } },
        onLoadMore = { scope.launch { loadMore() } },
        onPhotoClick = { itemId ->
            openPhotoViewer(
                navController = navController,
                items = mediaItems,
                index = itemId,
                favoriteIds = collectedIds,
                isMine = false,
                isFavorited = true,
                canDelete = false,
                sourceType = PhotoViewerPayloadHolder.SourceType.FAVORITES,
                page = pageInfo.page,
                size = pageInfo.size,
                hasMore = pageInfo.hasMore,
            )
        },
        trailingNotice = if (showPermanentHint) "收藏的内容永久有效，不会过期。" else null,
        onDismissNotice = {
            showPermanentHint = false
            prefs.edit().putBoolean("favorite_permanent_hint_dismissed", true).apply()
        },
    )
    // Closing the login sheet needs no reload here, because a new token restarts the
    // LaunchedEffect keyed on it.
    if (showLogin) LoginScreen(session) { showLogin = false }
}
