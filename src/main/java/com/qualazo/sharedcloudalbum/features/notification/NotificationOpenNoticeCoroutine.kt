/*
 * Packages opening one tapped notice as a launchable suspend block. NotificationListItems builds a
 * fresh instance for each tap outside selection mode and launches it on Dispatchers.Main, and
 * invoke forwards the notice, session, navigation controller and shared screen states to
 * openNotice.
 */
package com.qualazo.sharedcloudalbum.features.notification

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.qualazo.sharedcloudalbum.core.ApiNotice
import com.qualazo.sharedcloudalbum.core.SessionStore
import com.qualazo.sharedcloudalbum.designsystem.LoadState
import kotlinx.coroutines.CoroutineScope

/**
 * The state holders are the same MutableState objects the list composable reads, so any writes
 * through them reach that screen directly.
 */
internal class NotificationOpenNoticeCoroutine(
    private val notice: ApiNotice,
    private val session: SessionStore,
    private val navController: NavHostController,
    private val loadState: MutableState<LoadState<List<ApiNotice>>>,
    private val unreadCountState: MutableState<Int>,
    private val toastState: MutableState<String?>,
    private val uploadRequestAlbumCodeState: MutableState<String?>,
    private val memberContextState: MutableState<MemberRequestContext?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The scope argument is unused; names are remapped, for example toastState becomes
        // toastMessage.
        openNotice(
            store = session,
            navController = navController,
            state = loadState,
            unreadCount = unreadCountState,
            toastMessage = toastState,
            uploadRequestAlbumCode = uploadRequestAlbumCodeState,
            memberRequestContext = memberContextState,
            notice = notice
        )
    }
}
