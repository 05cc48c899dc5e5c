/*
 * Shows the signed-in user's notices in a paged list and lets them mark notices read, open a
 * notice's album or request sheet, and delete a selection. The screen keeps its state in
 * `MutableState` holders and passes them to top-level suspend functions (`load`, `loadMore`,
 * `readAll`, `deleteSelected`, `openNotice`), which write results back so Compose recomposes. The
 * first page loads when the session token changes, and later pages load through the list footer.
 * Selection mode hides the unread summary and the footer, and adds a bottom bar whose delete
 * action opens a confirmation dialog. Mark-read and delete post the new unread count through
 * `AppEvents`.
 */
package com.qualazo.sharedcloudalbum.features.notification

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.qualazo.sharedcloudalbum.components.EmptyStateView
import com.qualazo.sharedcloudalbum.core.AlbumRole
import com.qualazo.sharedcloudalbum.core.ApiNotice
import com.qualazo.sharedcloudalbum.core.ApiPageInfo
import com.qualazo.sharedcloudalbum.core.AppEvents
import com.qualazo.sharedcloudalbum.core.CloudAlbumService
import com.qualazo.sharedcloudalbum.core.SessionStore
import com.qualazo.sharedcloudalbum.core.apiMessage
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumColor
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumFont
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumRadius
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumSpacing
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumToast
import com.qualazo.sharedcloudalbum.designsystem.ErrorStateView
import com.qualazo.sharedcloudalbum.designsystem.LoadState
import com.qualazo.sharedcloudalbum.designsystem.LoadingStateView
import com.qualazo.sharedcloudalbum.designsystem.plainClickable
import com.qualazo.sharedcloudalbum.features.album.AlbumMemberSheet
import com.qualazo.sharedcloudalbum.features.album.UploadPermissionRequestsSheet
import com.qualazo.sharedcloudalbum.features.album.navigateToAlbumDetail
import com.qualazo.sharedcloudalbum.features.login.LoginScreen
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Notification screen: holds the notification state, loads it, and lays out the header,
// the list, the selection bar, the sheets and the delete dialog.
@Composable
fun NotificationHomeScreen(navController: NavHostController, session: SessionStore) {
    // The scope is tied to this composition, so loads, mark-all-read and deletes started from it
    // are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()

    // The holders themselves go to the suspend helpers, which write `.value` directly. The plain
    // values read below are a snapshot for this composition only, so lambdas that close over them,
    // such as the delete confirm using `loadedItems`, see the list as of the last recomposition.
    val stateHolder = remember { mutableStateOf<LoadState<List<ApiNotice>>>(LoadState.Idle) }
    val isLoadingHolder = remember { mutableStateOf(false) }
    val unreadCountHolder = remember { mutableStateOf(0) }
    val totalCountHolder = remember { mutableStateOf(0) }
    val pageInfoHolder = remember { mutableStateOf(ApiPageInfo()) }
    val isLoadingMoreHolder = remember { mutableStateOf(false) }
    val isSelectingHolder = remember { mutableStateOf(false) }
    val selectedIdsHolder = remember { mutableStateOf<Set<Int>>(setOf()) }
    val isDeletingHolder = remember { mutableStateOf(false) }
    val showDeleteConfirmHolder = remember { mutableStateOf(false) }
    val showLoginHolder = remember { mutableStateOf(false) }
    val memberContextHolder = remember { mutableStateOf<MemberRequestContext?>(null) }
    val uploadRequestAlbumCodeHolder = remember { mutableStateOf<String?>(null) }
    val toastHolder = remember { mutableStateOf<String?>(null) }

    val isSelecting: Boolean = isSelectingHolder.value
    val selectedIds: Set<Int> = selectedIdsHolder.value
    val isDeleting: Boolean = isDeletingHolder.value
    val showDeleteConfirm: Boolean = showDeleteConfirmHolder.value
    val showLogin: Boolean = showLoginHolder.value
    val memberRequestContext: MemberRequestContext? = memberContextHolder.value
    val uploadRequestAlbumCode: String? = uploadRequestAlbumCodeHolder.value
    val toastMessage: String? = toastHolder.value
    val unreadCount: Int = unreadCountHolder.value
    val totalCount: Int = totalCountHolder.value

    val state: LoadState<List<ApiNotice>> = stateHolder.value
    // `loadedItems` is empty for `Idle`, `Loading` and `Failed`, so the manage button, the
    // select-all counts and the delete flow all work on an empty list unless a page has loaded.
    val loadedItems: List<ApiNotice> = if (state is LoadState.Loaded) state.value else emptyList()
    val token = session.token

    // Keyed on the token, so logging in or out reruns `load`. When logged out, `load` resets the
    // state to `Idle` instead of calling the service.
    LaunchedEffect(token) {
        load(session, stateHolder, isLoadingHolder, unreadCountHolder, totalCountHolder, pageInfoHolder)
    }

    // Hides the toast a short while after it is shown.
    LaunchedEffect(toastMessage) {
        // The effect restarts whenever the message text changes. A new message therefore gets a
        // full 1800 ms, and setting null ends the effect without waiting.
        if (toastHolder.value != null) {
            delay(1800L)
            toastHolder.value = null
        }
    }

    Box(modifier = Modifier.fillMaxSize().background(CloudAlbumColor.background), contentAlignment = Alignment.TopStart) {
        Column(modifier = Modifier.fillMaxSize(), horizontalAlignment = Alignment.Start) {
            Row(modifier = Modifier.fillMaxWidth().height(44.dp).padding(horizontal = CloudAlbumSpacing.md), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                // In selection mode with three ids chosen, the title reads "已选择 3 条". With none
                // chosen it reads "选择通知". Outside selection it reads "通知".
                Text(
                    text = if (isSelecting) { if (selectedIds.isEmpty()) { "选择通知" } else { "已选择 " + selectedIds.size + " 条" } } else { "通知" },
                    modifier = Modifier.weight(1f),
                    color = CloudAlbumColor.textPrimary,
                    style = CloudAlbumFont.title
                )
                // The manage/cancel toggle appears only once notices are loaded. Every toggle also
                // clears the selection, so entering or leaving selection mode always starts from
                // an empty set.
                if (loadedItems.isNotEmpty()) {
                    Text(
                        text = if (isSelecting) "取消" else "管理",
                        modifier = Modifier.plainClickable {
                            isSelectingHolder.value = !isSelectingHolder.value
                            selectedIdsHolder.value = emptySet()
                        },
                        color = CloudAlbumColor.textPrimary,
                        style = CloudAlbumFont.bodyStrong
                    )
                }
            }
            // A logged-out session replaces the whole body with a login prompt. The prompt only
            // sets `showLoginHolder`, and `LoginScreen` is drawn over the content further down.
            if (!session.isLoggedIn) {
                Column(modifier = Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
                    EmptyStateView("登录后查看你的通知")
                    Box(modifier = Modifier.size(128.dp, 44.dp).clip(RoundedCornerShape(CloudAlbumRadius.control)).background(CloudAlbumColor.primary).plainClickable { showLoginHolder.value = true }, contentAlignment = Alignment.Center) {
                        Text("去登录", color = CloudAlbumColor.textPrimary, style = CloudAlbumFont.bodyStrong)
                    }
                }
            } else {
                // `Idle` is grouped with `Loading` because `load` has not run yet, or is about to
                // set `Loading`, on first composition.
                when (state) {
                    is LoadState.Idle, is LoadState.Loading -> LoadingStateView()
                    is LoadState.Failed -> ErrorStateView("加载失败", state.message) {
                        // Retry launches in the screen scope with the same holders the first load
                        // used, so its result lands in the same list, counts and paging state.
                        scope.launch(block = NotificationLoadCoroutine(session, stateHolder, isLoadingHolder, unreadCountHolder, totalCountHolder, pageInfoHolder))
                    }
                    is LoadState.Loaded -> {
                        // An empty first page shows the empty view, so there is no list and no
                        // footer to load further pages from.
                        if (state.value.isEmpty()) {
                            EmptyStateView("暂无通知\n加入申请、成员和相册变更等消息会显示在这里")
                        } else {
                            // The unread summary and mark-all-read action are hidden in selection
                            // mode. The bottom selection bar takes its place.
                            if (!isSelecting) {
                                Row(modifier = Modifier.fillMaxWidth().background(CloudAlbumColor.surface).padding(CloudAlbumSpacing.md), verticalAlignment = Alignment.CenterVertically) {
                                    Column(modifier = Modifier.weight(1f)) {
                                        Text(text = if (unreadCount > 0) unreadCount.toString() + " 条未读" else "全部已读", color = CloudAlbumColor.textPrimary, style = CloudAlbumFont.bodyStrong)
                                        Text(text = "共 " + totalCount + " 条通知", color = CloudAlbumColor.textSecondary, style = CloudAlbumFont.caption)
                                    }
                                    // The mark-all-read action appears only while the
                                    // server-reported unread count is positive. After a successful
                                    // `readAll` the count becomes 0 and the action disappears.
                                    if (unreadCount > 0) {
                                        Row(modifier = Modifier.plainClickable {
                                            scope.launch(block = NotificationReadAllCoroutine(session, loadedItems, stateHolder, unreadCountHolder, toastHolder))
                                        }, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(CloudAlbumSpacing.xs)) {
                                            Icon(imageVector = Icons.Default.CheckCircle, contentDescription = null, modifier = Modifier.size(18.dp), tint = CloudAlbumColor.textPrimary)
                                            Text(text = "全部已读", color = CloudAlbumColor.textPrimary, style = CloudAlbumFont.labelStrong)
                                        }
                                    }
                                }
                            }
                            // Rows are keyed by notice id so they keep their identity when pages
                            // are appended or rows are deleted. `LazyColumn` needs these keys to
                            // be unique, which `loadMore` helps keep by dropping ids already
                            // present.
                            LazyColumn(modifier = Modifier.weight(1f).padding(horizontal = CloudAlbumSpacing.md)) {
                                items(
                                    count = state.value.size,
                                    key = { state.value[it].id }
                                ) { index ->
                                    NotificationListItems(state.value[index], scope, session, navController, isSelectingHolder, selectedIdsHolder, stateHolder, unreadCountHolder, toastHolder, uploadRequestAlbumCodeHolder, memberContextHolder)
                                }
                                // The footer is composed only while the server reports more pages
                                // and selection mode is off. Its presence is what triggers the
                                // next page load.
                                if (pageInfoHolder.value.hasMore && !isSelectingHolder.value) {
                                    item {
                                        NotificationLoadMore(session, pageInfoHolder, stateHolder, isLoadingMoreHolder, isSelectingHolder, unreadCountHolder, totalCountHolder, toastHolder)
                                    }
                                }
                            }
                        }
                    }
                }
            }
            if (isSelecting) {
                Row(modifier = Modifier.fillMaxWidth().background(CloudAlbumColor.surface).padding(CloudAlbumSpacing.md), verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.plainClickable {
                        // Select-all compares counts only. With 5 notices loaded, 5 selected
                        // clears the set, while 3 selected selects all 5 ids.
                        selectedIdsHolder.value = if (selectedIdsHolder.value.size == loadedItems.size) { emptySet<Int>() } else { loadedItems.map { it.id }.toSet() }
                    }) {
                        Text(text = if (selectedIds.size == loadedItems.size) "取消全选" else "全选", color = CloudAlbumColor.textPrimary, style = CloudAlbumFont.bodyStrong)
                        // Shows the selection as a fraction of what is loaded, for example "2 /
                        // 20", not of the server total.
                        Text(text = selectedIds.size.toString() + " / " + loadedItems.size, color = CloudAlbumColor.textSecondary, style = CloudAlbumFont.caption)
                    }
                    Spacer(modifier = Modifier.weight(1f))
                    // The click is enabled only with a non-empty selection and no delete in
                    // flight, which blocks a second tap from opening the dialog again during a
                    // delete. The grey background mirrors the empty-selection case.
                    Row(
                        modifier = Modifier.height(44.dp).clip(RoundedCornerShape(CloudAlbumRadius.control)).background(if (selectedIds.isEmpty()) CloudAlbumColor.gray300 else CloudAlbumColor.danger).plainClickable(selectedIds.isNotEmpty() && !isDeleting) { showDeleteConfirmHolder.value = true }.padding(horizontal = CloudAlbumSpacing.lg),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(CloudAlbumSpacing.xs)
                    ) {
                        Icon(imageVector = Icons.Default.Delete, contentDescription = null, modifier = Modifier.size(18.dp), tint = Color.White)
                        Text(text = if (isDeleting) "删除中" else "删除", color = Color.White, style = CloudAlbumFont.bodyStrong)
                    }
                }
            }
        }
        // The toast is drawn last in the Box so it overlays the list and bottom bar. It shows
        // whatever `toastHolder` holds until the timer effect clears it.
        Box(modifier = Modifier.align(Alignment.BottomCenter)) {
            CloudAlbumToast(toastMessage)
        }

        // The member sheet stays open while a context is set. Its close callback clears the
        // holder, which removes the sheet on the next recomposition.
        if (memberRequestContext != null) {
            AlbumMemberSheet(session, memberRequestContext.albumCode, memberRequestContext.albumType, memberRequestContext.ownerUserID, true, memberRequestContext.currentRole, null, 1, { memberContextHolder.value = null })
        }
        // Set by `openNotice` for upload-permission notices the user can manage. Clearing the
        // album code closes the sheet.
        if (uploadRequestAlbumCode != null) {
            UploadPermissionRequestsSheet(session, uploadRequestAlbumCode, { uploadRequestAlbumCodeHolder.value = null })
        }
        // `LoginScreen` is placed inside the Box so it covers the notification content while open.
        // Its callback only hides it.
        if (showLogin) {
            LoginScreen(session, { showLoginHolder.value = false })
        }
    }

    // The dialog is composed outside the Box. Both buttons and outside-dismiss clear
    // `showDeleteConfirmHolder` first, so the dialog closes before the delete coroutine runs.
    if (showDeleteConfirm) {
        AlertDialog(
            onDismissRequest = { showDeleteConfirmHolder.value = false },
            confirmButton = {
                TextButton(onClick = {
                    showDeleteConfirmHolder.value = false
                    scope.launch {
                        // Runs with the `loadedItems` captured when this lambda was created, and
                        // with the live selection holder, so the ids sent are those selected at
                        // the moment of the tap.
                        deleteSelected(session, loadedItems, selectedIdsHolder, isDeletingHolder, stateHolder, totalCountHolder, unreadCountHolder, isSelectingHolder, toastHolder)
                    }
                }) {
                    Text("删除")
                }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteConfirmHolder.value = false }) {
                    Text("取消")
                }
            },
            title = {
                Text("删除通知")
            },
            text = {
                Text("确定删除已选择的 " + selectedIdsHolder.value.size + " 条通知吗？")
            }
        )
    }
}

/**
 * Thin accessors over the holders. `load` reads and writes through them, while the other helpers
 * touch `.value` directly, so they behave the same either way.
 */
private fun getLoadState(delegate: MutableState<LoadState<List<ApiNotice>>>): LoadState<List<ApiNotice>> = delegate.value

private fun setLoadState(
    delegate: MutableState<LoadState<List<ApiNotice>>>,
    value: LoadState<List<ApiNotice>>,
) {
    delegate.value = value
}

private fun getIsLoading(delegate: MutableState<Boolean>): Boolean = delegate.value

private fun setIsLoading(
    delegate: MutableState<Boolean>,
    value: Boolean,
) {
    delegate.value = value
}

private fun getUnreadCount(delegate: MutableState<Int>): Int = delegate.value

private fun setUnreadCount(
    delegate: MutableState<Int>,
    value: Int,
) {
    delegate.value = value
}

private fun getTotalCount(delegate: MutableState<Int>): Int = delegate.value

private fun setTotalCount(
    delegate: MutableState<Int>,
    value: Int,
) {
    delegate.value = value
}

internal fun getPageInfo(delegate: MutableState<ApiPageInfo>): ApiPageInfo = delegate.value

private fun setPageInfo(
    delegate: MutableState<ApiPageInfo>,
    value: ApiPageInfo,
) {
    delegate.value = value
}

private fun getIsLoadingMore(delegate: MutableState<Boolean>): Boolean = delegate.value

private fun setIsLoadingMore(
    delegate: MutableState<Boolean>,
    value: Boolean,
) {
    delegate.value = value
}

internal fun getIsSelecting(delegate: MutableState<Boolean>): Boolean = delegate.value

internal fun setIsSelecting(
    delegate: MutableState<Boolean>,
    value: Boolean,
) {
    delegate.value = value
}

internal fun getSelectedIds(delegate: MutableState<Set<Int>>): Set<Int> = delegate.value

internal fun setSelectedIds(
    delegate: MutableState<Set<Int>>,
    value: Set<Int>,
) {
    delegate.value = value
}

private fun getIsDeleting(delegate: MutableState<Boolean>): Boolean = delegate.value

private fun setIsDeleting(
    delegate: MutableState<Boolean>,
    value: Boolean,
) {
    delegate.value = value
}

private fun getShowDeleteConfirm(delegate: MutableState<Boolean>): Boolean = delegate.value

private fun setShowDeleteConfirm(
    delegate: MutableState<Boolean>,
    value: Boolean,
) {
    delegate.value = value
}

private fun getShowLogin(delegate: MutableState<Boolean>): Boolean = delegate.value

private fun setShowLogin(
    delegate: MutableState<Boolean>,
    value: Boolean,
) {
    delegate.value = value
}

private fun getMemberContext(delegate: MutableState<MemberRequestContext>): MemberRequestContext = delegate.value

private fun setMemberContext(
    delegate: MutableState<MemberRequestContext>,
    value: MemberRequestContext,
) {
    delegate.value = value
}

private fun getUploadRequestAlbumCode(delegate: MutableState<String>): String = delegate.value

private fun setUploadRequestAlbumCode(
    delegate: MutableState<String>,
    value: String,
) {
    delegate.value = value
}

private fun getToast(delegate: MutableState<String>): String = delegate.value

private fun setToast(
    delegate: MutableState<String>,
    value: String,
) {
    delegate.value = value
}

// Loads the first page of notices; skipped while a load is already running.
internal suspend fun load(
    store: SessionStore,
    state: MutableState<LoadState<List<ApiNotice>>>,
    isLoading: MutableState<Boolean>,
    unreadCount: MutableState<Int>,
    totalCount: MutableState<Int>,
    pageInfo: MutableState<ApiPageInfo>,
) {
    // Logging out resets the list to `Idle`, so the next login starts from a loading view rather
    // than the previous user's notices.
    if (!store.isLoggedIn) {
        setLoadState(state, LoadState.Idle)
        return
    }
    // Guards against overlapping first-page loads. A retry or token change during a running load
    // is ignored rather than queued.
    if (getIsLoading(isLoading)) return

    setIsLoading(isLoading, true)
    // A reload over an existing list keeps the old rows visible. Only a first load, or one after a
    // failure, shows the loading view.
    if (getLoadState(state) !is LoadState.Loaded) setLoadState(state, LoadState.Loading)

    try {
        // Always page 1 with size 20. `loadMore` then reuses the returned page size and asks for
        // page + 1, so the list restarts from the top after any reload.
        val response = CloudAlbumService.noticeList(store.token, 1, 20)
        setLoadState(state, LoadState.Loaded(response.list))
        setUnreadCount(unreadCount, response.unreadCount)
        setTotalCount(totalCount, response.total)
        setPageInfo(pageInfo, response.pageInfo)
        // The unread count is published to the rest of the app on every successful load, not only
        // when it changes.
        AppEvents.post(AppEvents.Event.NoticeUnreadChanged(response.unreadCount))
    } catch (error: Exception) {
        // A failure replaces any earlier loaded list with `Failed`, so the error view and its
        // retry take over the body.
        setLoadState(state, LoadState.Failed(error.apiMessage("网络异常，请重试")))
    } finally {
        // Cleared in `finally`, so a failed or cancelled load does not leave the guard stuck and
        // block later loads.
        setIsLoading(isLoading, false)
    }
}

// Loads the next page of notices and appends the ones not already shown.
suspend fun loadMore(
    store: SessionStore,
    state: MutableState<LoadState<List<ApiNotice>>>,
    isLoadingMore: MutableState<Boolean>,
    pageInfo: MutableState<ApiPageInfo>,
    isSelecting: MutableState<Boolean>,
    unreadCount: MutableState<Int>,
    totalCount: MutableState<Int>,
    toastMessage: MutableState<String?>
) {
    val current = state.value as? LoadState.Loaded<List<ApiNotice>> ?: return
    // Skips when a page is already loading, when the server said there are no more pages, or in
    // selection mode, matching the footer's own visibility condition.
    if (isLoadingMore.value || !pageInfo.value.hasMore || isSelecting.value) return
    isLoadingMore.value = true
    try {
        // The page number and size come from the last `ApiPageInfo`. After the first load with
        // size 20, the next request is page 2 with size 20.
        val response = CloudAlbumService.noticeList(store.token, pageInfo.value.page + 1, pageInfo.value.size)
        // Ids already in the list are dropped, so a notice returned again on the next page is
        // shown only once.
        // Re-read after the call: a mark-read or reload may have replaced the list meanwhile.
        val latest = state.value as? LoadState.Loaded<List<ApiNotice>> ?: return
        // Example: if the list holds ids 1–20 and the next page returns 19–38, ids 19 and 20 are
        // dropped and 18 rows are appended.
        val existingIds = latest.value.mapTo(HashSet()) { it.id }
        val appended = response.list.filterNot { it.id in existingIds }
        state.value = LoadState.Loaded(latest.value + appended)
        // Paging state and both counts are taken from this latest response, so `hasMore` turning
        // false removes the footer.
        pageInfo.value = response.pageInfo
        unreadCount.value = response.unreadCount
        totalCount.value = response.total
    } catch (_: Exception) {
        // A failed page keeps the list and paging state as they were. Only a toast appears, and
        // the footer stays available for a tap to retry.
        toastMessage.value = "加载更多失败"
    } finally {
        isLoadingMore.value = false
    }
}

// The list footer: showing it for a new page loads the next one.
@Composable
internal fun NotificationLoadMore(
    store: SessionStore,
    pageInfo: MutableState<ApiPageInfo>,
    state: MutableState<LoadState<List<ApiNotice>>>,
    isLoadingMore: MutableState<Boolean>,
    isSelecting: MutableState<Boolean>,
    unreadCount: MutableState<Int>,
    totalCount: MutableState<Int>,
    toastMessage: MutableState<String?>
) {
    // A tap on the footer retries after a failed page.
    val retries = remember { mutableStateOf(0) }
    // Keyed on the current page and a retry counter. After a successful page the page number
    // changes and the effect reruns, so the footer keeps loading while it stays composed and
    // `hasMore` holds. A tap bumps the counter to rerun after a failure.
    LaunchedEffect(pageInfo.value.page, retries.value) {
        loadMore(store, state, isLoadingMore, pageInfo, isSelecting, unreadCount, totalCount, toastMessage)
    }
    Box(modifier = Modifier.fillMaxWidth().padding(CloudAlbumSpacing.md), contentAlignment = Alignment.Center) {
        // While a page is loading the footer shows a spinner and cannot be tapped.
        if (isLoadingMore.value) CircularProgressIndicator(modifier = Modifier.size(20.dp), color = CloudAlbumColor.primary, strokeWidth = 2.dp)
        else Text("加载更多", modifier = Modifier.plainClickable { retries.value++ }, color = CloudAlbumColor.textSecondary, style = CloudAlbumFont.caption)
    }
}

/**
 * Already-read notices return without any network call. On failure the row keeps its unread dot
 * and the count is left unchanged.
 */
private suspend fun markRead(
    store: SessionStore,
    state: MutableState<LoadState<List<ApiNotice>>>,
    unreadCount: MutableState<Int>,
    notice: ApiNotice
) {
    if (notice.isRead) return
    try {
        // The service returns the new unread count, which is used as-is rather than decremented
        // locally.
        val count = CloudAlbumService.readNotice(store.token, notice.id)
        // The list is read again after the call, so only the tapped row is flipped, inside
        // whatever list is current. If the state is no longer `Loaded`, the list and count are
        // left untouched.
        val current = state.value as? LoadState.Loaded<List<ApiNotice>> ?: return
        state.value = LoadState.Loaded(
            current.value.map { if (it.id == notice.id) it.copy(isRead = true) else it }
        )
        unreadCount.value = count
        AppEvents.post(AppEvents.Event.NoticeUnreadChanged(count))
    } catch (_: Exception) {
        // Ignore read errors
    }
}

/**
 * Decides what tapping a notice does. It always tries to mark the notice read, then looks up its
 * album and picks the first matching action: deleted album, upload-request sheet, join-request
 * sheet, album detail, or no access.
 */
internal suspend fun openNotice(
    store: SessionStore,
    navController: NavHostController,
    state: MutableState<LoadState<List<ApiNotice>>>,
    unreadCount: MutableState<Int>,
    toastMessage: MutableState<String?>,
    uploadRequestAlbumCode: MutableState<String?>,
    memberRequestContext: MutableState<MemberRequestContext?>,
    notice: ApiNotice
) {
    // Mark-read runs first and swallows its own errors, so a notice with no album still gets
    // marked read and a failed mark-read does not stop navigation.
    markRead(store, state, unreadCount, notice)
    // Notices without an album code only get marked read, with no lookup or toast.
    if (notice.albumCode.isEmpty()) return
    try {
        val albumDetail = CloudAlbumService.albumInfo(store.token, notice.albumCode)
        val albumInfo = albumDetail.albumInfo ?: run {
            toastMessage.value = "相册已删除"
            return
        }
        // Any status other than 1 is treated the same as a missing album and shows the deleted
        // toast.
        if (albumInfo.status != 1) {
            toastMessage.value = "相册已删除"
            return
        }
        // The request sheets open only for roles that `AlbumRole.canManage` accepts. For example,
        // a `join_requested` notice for a plain member falls through to the member check and opens
        // the album instead.
        if (notice.type == "upload_permission_requested" && AlbumRole.canManage(albumInfo.role)) {
            uploadRequestAlbumCode.value = notice.albumCode
            return
        }
        if (notice.type == "join_requested" && AlbumRole.canManage(albumInfo.role)) {
            memberRequestContext.value = MemberRequestContext(
                notice.albumCode,
                albumInfo.albumType,
                albumInfo.ownerUserId,
                albumInfo.role
            )
            return
        }
        // Any other notice type navigates to the album detail for members, whatever its type.
        if (AlbumRole.isMember(albumInfo.role)) {
            navController.navigateToAlbumDetail(notice.albumCode, albumInfo.name, albumInfo.albumType)
            return
        }
        // Reached when the album exists but the user's role passes neither the manage checks nor
        // `isMember`.
        toastMessage.value = "你已无权访问该相册"
    } catch (error: Exception) {
        toastMessage.value = error.apiMessage("暂时无法打开该通知")
    }
}

// The mark-all-read and delete-selected flows of the notification home screen,
// and helpers that launch follow-up work.

suspend fun readAll(
    session: SessionStore,
    loadedItems: List<ApiNotice>,
    listState: MutableState<LoadState<List<ApiNotice>>>,
    unreadCount: MutableState<Int>,
    toast: MutableState<String?>
) {
    // On failure nothing local changes and the server's message, or the fallback text, is shown as
    // a toast.
    try {
        CloudAlbumService.readAllNotices(session.token)
        // Marks the list as it stands now, so a page appended meanwhile is kept.
        listState.value = LoadState.Loaded(((listState.value as? LoadState.Loaded)?.value ?: loadedItems).map { it.copy(isRead = true) })
        unreadCount.value = 0
        AppEvents.post(AppEvents.Event.NoticeUnreadChanged(0))
        toast.value = "已全部标记为已读"
    } catch (e: Exception) {
        toast.value = apiMessage(e, "操作失败")
    }
}

/**
 * Deletes the selected ids on the server. On success it removes them from the list, adjusts the
 * counts, and leaves selection mode. The `isDeleting` flag drives the button's disabled state and
 * its "删除中" label.
 */
suspend fun deleteSelected(
    session: SessionStore,
    loadedItems: List<ApiNotice>,
    selectedIds: MutableState<Set<Int>>,
    isDeleting: MutableState<Boolean>,
    listState: MutableState<LoadState<List<ApiNotice>>>,
    totalCount: MutableState<Int>,
    unreadCount: MutableState<Int>,
    isSelecting: MutableState<Boolean>,
    toast: MutableState<String?>
) {
    // A second call during a running delete, or with nothing selected, returns without a request.
    if (selectedIds.value.isEmpty() || isDeleting.value) return
    isDeleting.value = true
    try {
        // The ids are sent as a list in the set's iteration order, with no duplicates because they
        // come from a set.
        val result = CloudAlbumService.deleteNotices(session.token, selectedIds.value.toList())
        // The new list is `loadedItems` minus the selected ids. The selection is read here before
        // it is cleared below.
        listState.value = LoadState.Loaded(
            loadedItems.filterNot { selectedIds.value.contains(it.id) }
        )
        // Clamped at zero. With a total of 3 and 5 reported deleted, the total becomes 0 rather
        // than −2.
        totalCount.value = maxOf(0, totalCount.value - result.deletedCount)
        // The unread count comes from the server result, since the deleted notices may have
        // included unread ones.
        unreadCount.value = result.unreadCount
        selectedIds.value = emptySet()
        isSelecting.value = false
        AppEvents.post(AppEvents.Event.NoticeUnreadChanged(result.unreadCount))
        toast.value = "已删除 ${result.deletedCount} 条通知"
    } catch (e: Exception) {
        toast.value = apiMessage(e, "删除失败")
    } finally {
        isDeleting.value = false
    }
}

/**
 * Starts `load` in the given scope and returns at once. The caller does not wait for the result,
 * which arrives through the holders.
 */
private fun launchPageLoad(
    scope: CoroutineScope,
    session: SessionStore,
    listState: MutableState<LoadState<List<ApiNotice>>>,
    isLoadingMore: MutableState<Boolean>,
    unreadCount: MutableState<Int>,
    totalCount: MutableState<Int>,
    currentPage: MutableState<ApiPageInfo>
) {
    scope.launch {
        load(
            session,
            listState,
            isLoadingMore,
            unreadCount,
            totalCount,
            currentPage
        )
    }
}

/**
 * Fire-and-forget wrapper around `readAll`. Its toast and list updates land in the holders after
 * the call finishes.
 */
private fun launchReadAll(
    scope: CoroutineScope,
    session: SessionStore,
    loadedItems: List<ApiNotice>,
    listState: MutableState<LoadState<List<ApiNotice>>>,
    unreadCount: MutableState<Int>,
    toast: MutableState<String?>
) {
    scope.launch {
        readAll(session, loadedItems, listState, unreadCount, toast)
    }
}

/**
 * The same count-based toggle as the select-all control: equal sizes clear the set, and any other
 * size selects every loaded id.
 */
private fun toggleSelectAll(loadedItems: List<ApiNotice>, selectedIds: MutableState<Set<Int>>) {
    selectedIds.value = if (selectedIds.value.size == loadedItems.size) {
        emptySet()
    } else {
        loadedItems.mapTo(HashSet()) { it.id }
    }
}

/**
 * 单条通知行，采用无边框分隔样式。
 * 含未读红点、标签、时间、消息摘要。
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun NoticeRow(
    notice: ApiNotice,
    isSelecting: Boolean,
    isSelected: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    // Tap and long press go to the caller's callbacks with no ripple, since the indication is
    // null. The row only renders flags it is given and holds no selection state itself.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickable(
                interactionSource = MutableInteractionSource(),
                indication = null,
                onLongClick = onLongClick,
                onClick = onClick,
            )
            .padding(vertical = CloudAlbumSpacing.sm),
        horizontalArrangement = Arrangement.spacedBy(CloudAlbumSpacing.sm),
        verticalAlignment = Alignment.Top,
    ) {
        // The selection circle shows only in selection mode. It is filled with a check mark when
        // this row's id is selected.
        if (isSelecting) {
            Box(
                modifier = Modifier
                    .padding(top = CloudAlbumSpacing.xxs)
                    .size(24.dp)
                    .clip(CircleShape)
                    .background(if (isSelected) CloudAlbumColor.primary else CloudAlbumColor.surface),
                contentAlignment = Alignment.Center,
            ) {
                if (isSelected) {
                    Text(
                        text = "\u2713",
                        color = CloudAlbumColor.textPrimary,
                        style = CloudAlbumFont.captionStrong,
                    )
                }
            }
        }
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(CloudAlbumSpacing.xxs),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(CloudAlbumSpacing.xs),
            ) {
                // The red dot follows `notice.isRead`, so it disappears as soon as `markRead` or
                // `readAll` swaps in a copy with `isRead = true`.
                if (!notice.isRead) {
                    Box(
                        Modifier
                            .size(7.dp)
                            .clip(CircleShape)
                            .background(CloudAlbumColor.danger),
                    )
                }
                Text(
                    text = noticeLabel(notice),
                    color = CloudAlbumColor.textPrimary,
                    style = CloudAlbumFont.bodyStrong,
                )
                Spacer(Modifier.weight(1f))
                Text(
                    text = formattedTime(notice.createdAt),
                    color = CloudAlbumColor.textTertiary,
                    style = CloudAlbumFont.caption,
                )
            }
            Text(
                text = noticeMessage(notice),
                color = CloudAlbumColor.textSecondary,
                style = CloudAlbumFont.body,
            )
        }
        // The chevron shows for the four request and result types only, and never in selection
        // mode. Other types get no chevron, even though tapping them can still open an album.
        if (!isSelecting && setOf("join_requested", "join_result", "upload_permission_requested", "upload_permission_result").contains(notice.type)) {
            Icon(
                imageVector = Icons.Default.ChevronRight,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = CloudAlbumColor.textTertiary,
            )
        }
    }
}

// Helpers that turn a notice into its label, its message and a short local timestamp.

private fun noticeLabel(notice: ApiNotice): String = when (notice.type) {
    "join_requested" -> "加入申请"
    "join_result" -> "申请结果"
    "upload_permission_requested" -> "上传申请"
    "upload_permission_result" -> "权限结果"
    "member_kicked" -> "成员变更"
    "album_removed" -> "相册通知"
    else -> "系统通知"
}

/**
 * Builds the one-line summary from type, album name, operator name and result status, with
 * fallbacks for empty names.
 */
private fun noticeMessage(notice: ApiNotice): String {
    // Empty names fall back to generic words. For example, a `join_result` with status "approved"
    // and both names empty reads "管理员 已通过你加入「相册」的申请".
    val album = notice.albumName.ifEmpty { "相册" }
    val actor = notice.operatorName.ifEmpty { "管理员" }
    return when (notice.type) {
        "join_requested" -> "${notice.operatorName.ifEmpty { "有人" }} 申请加入相册「$album」"
        "join_result" -> {
            // Any status other than "approved", including empty, is worded as a rejection.
            val verb = if (notice.resultStatus == "approved") " 已通过你加入「" else " 已拒绝你加入「"
            "$actor$verb${album}」的申请"
        }
        "upload_permission_requested" -> "$actor 申请相册「$album」的上传权限"
        "upload_permission_result" -> {
            val verb = if (notice.resultStatus == "approved") " 已通过你在「" else " 已拒绝你在「"
            "$actor$verb${album}」的上传权限申请"
        }
        "member_kicked" -> "$actor 将你移出了相册「$album」"
        "album_removed" -> "相册「$album」已被 $actor 删除"
        else -> "$album：${notice.type}"
    }
}

// createdAt is in epoch seconds.
private fun formattedTime(createdAt: Int): String {
    // Multiplying by `1000L` widens to Long before the multiply, so seconds values near
    // `Int.MAX_VALUE` do not overflow into negative milliseconds.
    val date = Date(createdAt * 1000L)
    val todayCal = Calendar.getInstance()
    val noticeCal = Calendar.getInstance().apply { time = date }
    // "Today" means the same year and day of year in the device's default time zone, compared
    // through `Calendar` fields rather than elapsed hours. A notice from 23:59 yesterday is
    // therefore not today even if it is only minutes old.
    val isToday = todayCal.get(Calendar.YEAR) == noticeCal.get(Calendar.YEAR) &&
            todayCal.get(Calendar.DAY_OF_YEAR) == noticeCal.get(Calendar.DAY_OF_YEAR)
    return if (isToday) {
        SimpleDateFormat("HH:mm", Locale.US).format(date)
    } else {
        // `apply` shifts `todayCal` itself back one day. This is fine because `isToday` was
        // already computed. `Calendar.add` rolls the year back when today is the first day of the
        // year, so the yesterday check still matches the last day of the previous year.
        val yesterdayCal = todayCal.apply { add(Calendar.DAY_OF_YEAR, -1) }
        val isYesterday = yesterdayCal.get(Calendar.YEAR) == noticeCal.get(Calendar.YEAR) &&
                yesterdayCal.get(Calendar.DAY_OF_YEAR) == noticeCal.get(Calendar.DAY_OF_YEAR)
        // Yesterday shows "昨天 HH:mm", and anything older shows only the date. `Locale.US` keeps
        // the digits and separators the same whatever the device locale is.
        if (isYesterday) "昨天 " + SimpleDateFormat("HH:mm", Locale.US).format(date)
        else SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date)
    }
}
