package com.qualazo.sharedcloudalbum.features.notification

import androidx.compose.runtime.MutableState
import com.qualazo.sharedcloudalbum.core.ApiNotice
import com.qualazo.sharedcloudalbum.core.AppEvents
import com.qualazo.sharedcloudalbum.core.CloudAlbumService
import com.qualazo.sharedcloudalbum.core.SessionStore
import com.qualazo.sharedcloudalbum.core.apiMessage
import com.qualazo.sharedcloudalbum.designsystem.LoadState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// The mark-all-read and delete-selected flows of the notification home screen,
// and helpers that launch follow-up work.

suspend fun readAll(
    session: SessionStore,
    loadedItems: List<ApiNotice>,
    listState: MutableState<LoadState<List<ApiNotice>>>,
    unreadCount: MutableState<Int>,
    toast: MutableState<String>
) {
    // Local list and count change only after the server call succeeds; on failure only the toast
    // is set.
    try {
        CloudAlbumService.readAllNotices(session.token)
        listState.value = LoadState.Loaded(loadedItems.map { it.copy(isRead = true) })
        unreadCount.value = 0
        AppEvents.post(AppEvents.Event.NoticeUnreadChanged(0))
        toast.value = "已全部标记为已读"
    } catch (e: Exception) {
        toast.value = apiMessage(e, "操作失败")
    }
}

suspend fun deleteSelected(
    session: SessionStore,
    loadedItems: List<ApiNotice>,
    selectedIds: MutableState<Set<Int>>,
    isDeleting: MutableState<Boolean>,
    listState: MutableState<LoadState<List<ApiNotice>>>,
    totalCount: MutableState<Int>,
    unreadCount: MutableState<Int>,
    isSelecting: MutableState<Boolean>,
    toast: MutableState<String>
) {
    // Skips empty selections and repeat taps while a delete is running, without a toast.
    if (selectedIds.value.isEmpty() || isDeleting.value) return
    isDeleting.value = true
    try {
        val result = CloudAlbumService.deleteNotices(session.token, selectedIds.value.toList())
        listState.value = LoadState.Loaded(
            loadedItems.filterNot { selectedIds.value.contains(it.id) }
        )
        // Clamped at zero so a stale total cannot go negative; total 3 with 5 deleted gives 0, not
        // -2.
        totalCount.value = maxOf(0, totalCount.value - result.deletedCount)
        // Unread count comes from the server result, not from counting the removed items.
        unreadCount.value = result.unreadCount
        selectedIds.value = emptySet()
        isSelecting.value = false
        AppEvents.post(AppEvents.Event.NoticeUnreadChanged(result.unreadCount))
        toast.value = "已删除 ${result.deletedCount} 条通知"
    } catch (e: Exception) {
        toast.value = apiMessage(e, "删除失败")
    } finally {
        // Reset in finally so a failed delete does not leave the guard above blocking later
        // deletes.
        isDeleting.value = false
    }
}

private fun launchPageLoad(
    scope: CoroutineScope,
    session: SessionStore,
    listState: MutableState<LoadState<List<ApiNotice>>>,
    isLoadingMore: MutableState<Boolean>,
    unreadCount: MutableState<Int>,
    totalCount: MutableState<Int>,
    currentPage: MutableState<Int>
) {
    scope.launch {
        loadNotificationPage(
            session,
            listState,
            isLoadingMore,
            unreadCount,
            totalCount,
            currentPage
        )
    }
}

private fun launchReadAll(
    scope: CoroutineScope,
    session: SessionStore,
    loadedItems: List<ApiNotice>,
    listState: MutableState<LoadState<List<ApiNotice>>>,
    unreadCount: MutableState<Int>,
    toast: MutableState<String>
) {
    scope.launch {
        readAll(session, loadedItems, listState, unreadCount, toast)
    }
}

private fun toggleSelectAll(loadedItems: List<ApiNotice>, selectedIds: MutableState<Set<Int>>) {
    // Compares sizes only: a selection as large as the loaded list is treated as all selected and
    // cleared.
    selectedIds.value = if (selectedIds.value.size == loadedItems.size) {
        emptySet()
    } else {
        loadedItems.mapTo(HashSet()) { it.id }
    }
}
