package com.qualazo.sharedcloudalbum.features.notification

import androidx.compose.foundation.background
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import com.qualazo.sharedcloudalbum.core.ApiNotice
import com.qualazo.sharedcloudalbum.core.ApiPageInfo
import com.qualazo.sharedcloudalbum.core.SessionStore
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
import com.qualazo.sharedcloudalbum.features.login.LoginScreen
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Notification screen: holds the notification state, loads it, and lays out the header,
// the list, the selection bar, the sheets and the delete dialog.
@Composable
fun NotificationHomeScreen(navController: NavHostController, session: SessionStore) {
    val scope = rememberCoroutineScope()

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

    // These are snapshots for this composition. Click handlers that must see the latest value read
    // the holder instead, as the toggle and select-all do.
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
    // Empty while loading or failed. This hides the manage button and makes the select-all counts
    // 0 until a page has arrived.
    val loadedItems: List<ApiNotice> = if (state is LoadState.Loaded) state.value else emptyList()
    val token = session.token

    // Keyed on the token, so logging in or out restarts the load, and a load still running for the
    // old token is cancelled. The state starts as Idle and is only filled in here.
    LaunchedEffect(token) {
        loadNotifications(session, stateHolder, isLoadingHolder, unreadCountHolder, totalCountHolder, pageInfoHolder)
    }

    // Hides the toast a short while after it is shown.
    LaunchedEffect(toastMessage) {
        // The effect also runs while the message is null, both at first composition and after it
        // is cleared, so it only waits when a message is showing. A new message restarts the 1800
        // ms timer. Setting the same text again while it is shown does not, because the key is
        // unchanged.
        if (toastHolder.value != null) {
            delay(1800L)
            toastHolder.value = null
        }
    }

    Box(modifier = Modifier.fillMaxSize().background(CloudAlbumColor.background), contentAlignment = Alignment.TopStart) {
        Column(modifier = Modifier.fillMaxSize(), horizontalAlignment = Alignment.Start) {
            Row(modifier = Modifier.fillMaxWidth().height(44.dp).padding(horizontal = CloudAlbumSpacing.md), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                Text(
                    text = if (isSelecting) { if (selectedIds.isEmpty()) { "选择通知" } else { "已选择 " + selectedIds.size + " 条" } } else { "通知" },
                    modifier = Modifier.weight(1f),
                    color = CloudAlbumColor.textPrimary,
                    style = CloudAlbumFont.title
                )
                if (loadedItems.isNotEmpty()) {
                    Text(
                        text = if (isSelecting) "取消" else "管理",
                        modifier = Modifier.plainClickable {
                            isSelectingHolder.value = !isSelectingHolder.value
                            // The selection is cleared both on entering and on leaving selection
                            // mode, so ids picked in an earlier session never carry over.
                            selectedIdsHolder.value = emptySet()
                        },
                        color = CloudAlbumColor.textPrimary,
                        style = CloudAlbumFont.bodyStrong
                    )
                }
            }
            // Checked before the load state, so a logged-out user always sees the login prompt,
            // whatever the state holds.
            if (!session.isLoggedIn()) {
                Column(modifier = Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
                    EmptyStateView("登录后查看你的通知")
                    Box(modifier = Modifier.size(128.dp, 44.dp).clip(RoundedCornerShape(CloudAlbumRadius.control)).background(CloudAlbumColor.primary).plainClickable { showLoginHolder.value = true }, contentAlignment = Alignment.Center) {
                        Text("去登录", color = CloudAlbumColor.textPrimary, style = CloudAlbumFont.bodyStrong)
                    }
                }
            } else {
                // Idle shares the spinner with Loading, so the first frame before the effect
                // starts shows a spinner rather than an empty list.
                when (state) {
                    is LoadState.Idle, is LoadState.Loading -> LoadingStateView()
                    is LoadState.Failed -> ErrorStateView("加载失败", state.message) {
                        scope.launch { loadNotifications(session, stateHolder, isLoadingHolder, unreadCountHolder, totalCountHolder, pageInfoHolder) }
                    }
                    is LoadState.Loaded -> {
                        if (state.value.isEmpty()) {
                            EmptyStateView("暂无通知\n加入申请、成员和相册变更等消息会显示在这里")
                        } else {
                            // The unread summary and the mark-all action are hidden in selection
                            // mode. The selection bar takes their place at the bottom.
                            if (!isSelecting) {
                                Row(modifier = Modifier.fillMaxWidth().background(CloudAlbumColor.surface).padding(CloudAlbumSpacing.md), verticalAlignment = Alignment.CenterVertically) {
                                    Column(modifier = Modifier.weight(1f)) {
                                        Text(text = if (unreadCount > 0) unreadCount.toString() + " 条未读" else "全部已读", color = CloudAlbumColor.textPrimary, style = CloudAlbumFont.bodyStrong)
                                        Text(text = "共 " + totalCount + " 条通知", color = CloudAlbumColor.textSecondary, style = CloudAlbumFont.caption)
                                    }
                                    if (unreadCount > 0) {
                                        Row(modifier = Modifier.plainClickable {
                                            // This gets the list as it stood at this composition.
                                            scope.launch { markAllNotificationsRead(session, loadedItems, stateHolder, unreadCountHolder, toastHolder) }
                                        }, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(CloudAlbumSpacing.xs)) {
                                            Icon(imageVector = Icons.Default.CheckCircle, contentDescription = null, modifier = Modifier.size(18.dp), tint = CloudAlbumColor.textPrimary)
                                            Text(text = "全部已读", color = CloudAlbumColor.textPrimary, style = CloudAlbumFont.labelStrong)
                                        }
                                    }
                                }
                            }
                            LazyColumn(modifier = Modifier.weight(1f).padding(horizontal = CloudAlbumSpacing.md)) {
                                // Keys are the notice ids, so rows keep their state when items are
                                // removed or reordered. LazyColumn rejects duplicate keys, so ids
                                // must be unique within the loaded list.
                                items(
                                    count = state.value.size,
                                    key = { state.value[it].id }
                                ) { index ->
                                    NotificationListItems(state.value[index], scope, session, navController, isSelectingHolder, selectedIdsHolder, stateHolder, unreadCountHolder, toastHolder, uploadRequestAlbumCodeHolder, memberContextHolder)
                                }
                                // Load-more is withheld while selecting, so the list cannot grow
                                // under a selection that select-all just sized to it.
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
                        // Compares counts, not sets. With 3 of 5 selected, a tap selects all 5.
                        // With 5 of 5 selected, a tap clears the selection.
                        selectedIdsHolder.value = if (selectedIdsHolder.value.size == loadedItems.size) { emptySet<Int>() } else { loadedItems.map { it.id }.toSet() }
                    }) {
                        Text(text = if (selectedIds.size == loadedItems.size) "取消全选" else "全选", color = CloudAlbumColor.textPrimary, style = CloudAlbumFont.bodyStrong)
                        Text(text = selectedIds.size.toString() + " / " + loadedItems.size, color = CloudAlbumColor.textSecondary, style = CloudAlbumFont.caption)
                    }
                    Spacer(modifier = Modifier.weight(1f))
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
        // Placed after the column so the toast draws on top of the list and the selection bar.
        Box(modifier = Modifier.align(Alignment.BottomCenter)) {
            CloudAlbumToast(toastMessage)
        }

        // The sheets and the login screen come last in the Box, so they overlay the content. Login
        // is drawn last and sits above any open sheet.
        if (memberRequestContext != null) {
            AlbumMemberSheet(session, memberRequestContext.albumCode, memberRequestContext.albumType, memberRequestContext.ownerUserID, true, memberRequestContext.currentRole, null, 1, { memberContextHolder.value = null })
        }
        if (uploadRequestAlbumCode != null) {
            UploadPermissionRequestsSheet(session, uploadRequestAlbumCode, { uploadRequestAlbumCodeHolder.value = null })
        }
        if (showLogin) {
            LoginScreen(session, { showLoginHolder.value = false })
        }
    }

    // The dialog opens in its own window, so its place outside the Box does not affect where it
    // shows.
    if (showDeleteConfirm) {
        AlertDialog(
            onDismissRequest = { showDeleteConfirmHolder.value = false },
            confirmButton = {
                TextButton(onClick = {
                    showDeleteConfirmHolder.value = false
                    scope.launch {
                        // The dialog is closed before the delete starts. The delete works on the
                        // items captured when confirm was tapped, and on the live selection
                        // holder.
                        NotificationDeleteSelected(session, loadedItems, selectedIdsHolder, isDeletingHolder, stateHolder, totalCountHolder, unreadCountHolder, isSelectingHolder, toastHolder)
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
