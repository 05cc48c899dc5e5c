/*
 * Wraps a mark-all-read action as a launchable suspend block that forwards everything to readAll.
 */
package com.qualazo.sharedcloudalbum.features.notification

import androidx.compose.runtime.MutableState
import com.qualazo.sharedcloudalbum.core.ApiNotice
import com.qualazo.sharedcloudalbum.core.SessionStore
import com.qualazo.sharedcloudalbum.designsystem.LoadState
import kotlinx.coroutines.CoroutineScope

/**
 * loadedItems is captured at construction rather than read from loadState, so readAll gets the
 * list as it was when the block was built, even if loadState changes later.
 */
internal class NotificationReadAllCoroutine(
    private val session: SessionStore,
    private val loadedItems: List<ApiNotice>,
    private val loadState: MutableState<LoadState<List<ApiNotice>>>,
    private val unreadCountState: MutableState<Int>,
    private val toastState: MutableState<String?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        readAll(
            session = session,
            loadedItems = loadedItems,
            listState = loadState,
            unreadCount = unreadCountState,
            toast = toastState
        )
    }
}
