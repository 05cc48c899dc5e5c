package com.qualazo.sharedcloudalbum.features.notification

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.qualazo.sharedcloudalbum.core.AlbumRole
import com.qualazo.sharedcloudalbum.core.ApiNotice
import com.qualazo.sharedcloudalbum.core.ApiPageInfo
import com.qualazo.sharedcloudalbum.core.AppEvents
import com.qualazo.sharedcloudalbum.core.CloudAlbumService
import com.qualazo.sharedcloudalbum.core.SessionStore
import com.qualazo.sharedcloudalbum.core.apiMessage
import com.qualazo.sharedcloudalbum.designsystem.LoadState
import com.qualazo.sharedcloudalbum.features.album.navigateToAlbumDetail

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
    // Skips while a load is in flight, when no pages remain, or while selecting, so the list does
    // not change under a selection.
    if (isLoadingMore.value || !pageInfo.value.hasMore || isSelecting.value) return
    isLoadingMore.value = true
    try {
        val response = CloudAlbumService.noticeList(store.token, pageInfo.value.page + 1, pageInfo.value.size)
        // Ids already in the list are dropped, so a notice returned again on the next page is
        // shown only once.
        val existingIds = current.value.mapTo(HashSet()) { it.id }
        val appended = response.list.filterNot { it.id in existingIds }
        state.value = LoadState.Loaded(current.value + appended)
        pageInfo.value = response.pageInfo
        unreadCount.value = response.unreadCount
        totalCount.value = response.total
    } catch (_: Exception) {
        toastMessage.value = "加载更多失败"
    } finally {
        // Runs on failure too, so a later load is not blocked.
        isLoadingMore.value = false
    }
}

private suspend fun markRead(
    store: SessionStore,
    state: MutableState<LoadState<List<ApiNotice>>>,
    unreadCount: MutableState<Int>,
    notice: ApiNotice
) {
    if (notice.isRead) return
    try {
        val count = CloudAlbumService.readNotice(store.token, notice.id)
        // State is re-read after the call because it may have changed while suspended. If it is no
        // longer Loaded, the unread count is not updated either.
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

suspend fun openNotice(
    store: SessionStore,
    navController: NavHostController,
    state: MutableState<LoadState<List<ApiNotice>>>,
    unreadCount: MutableState<Int>,
    toastMessage: MutableState<String?>,
    uploadRequestAlbumCode: MutableState<String?>,
    memberRequestContext: MutableState<MemberRequestContext?>,
    notice: ApiNotice
) {
    // Read failures are swallowed, so opening still proceeds. Notices already read make no call.
    markRead(store, state, unreadCount, notice)
    // Notices without an album code are only marked read.
    if (notice.albumCode.isEmpty()) return
    try {
        val albumDetail = CloudAlbumService.albumInfo(store.token, notice.albumCode)
        val albumInfo = albumDetail.albumInfo ?: run {
            toastMessage.value = "相册已删除"
            return
        }
        // Any status other than 1 is reported the same way as a missing album.
        if (albumInfo.status != 1) {
            toastMessage.value = "相册已删除"
            return
        }
        // Request notices open the review only for managers. Other roles fall through to normal
        // album access.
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
        if (AlbumRole.isMember(albumInfo.role)) {
            navController.navigateToAlbumDetail(notice.albumCode, albumInfo.name, albumInfo.albumType)
            return
        }
        toastMessage.value = "你已无权访问该相册"
    } catch (error: Exception) {
        toastMessage.value = error.apiMessage("暂时无法打开该通知")
    }
}
