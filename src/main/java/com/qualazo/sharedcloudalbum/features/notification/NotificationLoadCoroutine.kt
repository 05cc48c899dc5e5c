/*
 * Wraps a reload of the notice list as a suspend block that a coroutine scope can launch directly,
 * handing the session store and five screen states to load.
 */
package com.qualazo.sharedcloudalbum.features.notification

import androidx.compose.runtime.MutableState
import com.qualazo.sharedcloudalbum.core.ApiNotice
import com.qualazo.sharedcloudalbum.core.ApiPageInfo
import com.qualazo.sharedcloudalbum.core.SessionStore
import com.qualazo.sharedcloudalbum.designsystem.LoadState
import kotlinx.coroutines.CoroutineScope

/**
 * The constructor only captures state references, so load sees whatever values those states hold
 * when the block actually runs, not when it was built.
 */
internal class NotificationLoadCoroutine(
    private val session: SessionStore,
    private val loadState: MutableState<LoadState<List<ApiNotice>>>,
    private val isLoadingState: MutableState<Boolean>,
    private val unreadCountState: MutableState<Int>,
    private val totalCountState: MutableState<Int>,
    private val pageInfoState: MutableState<ApiPageInfo>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The receiving scope is ignored and all work is delegated, with state names mapped to
        // load's shorter parameter names.
        load(
            store = session,
            state = loadState,
            isLoading = isLoadingState,
            unreadCount = unreadCountState,
            totalCount = totalCountState,
            pageInfo = pageInfoState
        )
    }
}
