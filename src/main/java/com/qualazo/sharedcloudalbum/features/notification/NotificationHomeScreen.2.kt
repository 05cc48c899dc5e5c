package com.qualazo.sharedcloudalbum.features.notification

import androidx.compose.runtime.MutableState
import com.qualazo.sharedcloudalbum.core.ApiNotice
import com.qualazo.sharedcloudalbum.core.ApiPageInfo
import com.qualazo.sharedcloudalbum.core.AppEvents
import com.qualazo.sharedcloudalbum.core.CloudAlbumService
import com.qualazo.sharedcloudalbum.core.SessionStore
import com.qualazo.sharedcloudalbum.core.apiMessage
import com.qualazo.sharedcloudalbum.designsystem.LoadState

/**
 * Each get/set pair reads or writes the value of a state object the caller owns, so these
 * functions hold no state of their own.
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
    // When logged out, the list goes back to Idle without a request; the counts and page info keep
    // their last values.
    if (!store.isLoggedIn) {
        setLoadState(state, LoadState.Idle)
        return
    }
    // A second call while a load runs returns at once and changes no state.
    if (getIsLoading(isLoading)) return

    setIsLoading(isLoading, true)
    // A list already shown stays visible during a refresh instead of being replaced by a loading
    // indicator.
    if (getLoadState(state) !is LoadState.Loaded) setLoadState(state, LoadState.Loading)

    try {
        // Always fetches the first page of 20; the stored page info is what later paging starts
        // from.
        val response = CloudAlbumService.noticeList(store.token, size = 20)
        setLoadState(state, LoadState.Loaded(response.list))
        setUnreadCount(unreadCount, response.unreadCount)
        setTotalCount(totalCount, response.total)
        setPageInfo(pageInfo, response.pageInfo)
        // Only a successful load broadcasts the new unread count to other listeners.
        AppEvents.post(AppEvents.Event.NoticeUnreadChanged(response.unreadCount))
    } catch (error: Exception) {
        // A failure replaces even a list that was already loaded, but leaves the counts and page
        // info unchanged.
        setLoadState(state, LoadState.Failed(error.apiMessage("网络异常，请重试")))
    } finally {
        // Cleared on every exit, so a failed load never blocks the next one.
        setIsLoading(isLoading, false)
    }
}
