package com.qualazo.sharedcloudalbum.features.notification

import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.qualazo.sharedcloudalbum.core.ApiNotice
import com.qualazo.sharedcloudalbum.core.SessionStore
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumColor
import com.qualazo.sharedcloudalbum.designsystem.LoadState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Renders one row of the notice list, with a divider after every row but the last.
 */
@Composable
internal fun NotificationListItems(
    notice: ApiNotice,
    scope: CoroutineScope,
    session: SessionStore,
    navController: NavHostController,
    isSelectingState: MutableState<Boolean>,
    selectedIdsState: MutableState<Set<Int>>,
    loadState: MutableState<LoadState<List<ApiNotice>>>,
    unreadCountState: MutableState<Int>,
    toastState: MutableState<String?>,
    uploadRequestAlbumCodeState: MutableState<String?>,
    memberContextState: MutableState<MemberRequestContext?>
) {
    NoticeRow(
        notice = notice,
        // This value is read during composition for display only. The handlers read
        // isSelectingState again, so a tap acts on the value at tap time.
        isSelecting = isSelectingState.value,
        isSelected = selectedIdsState.value.contains(notice.id),
        // Tap toggles the selection while selecting, otherwise opens the notice
        onClick = {
            if (isSelectingState.value) {
                // minus and plus return a new Set, so the assignment is a real state change.
                selectedIdsState.value =
                    if (selectedIdsState.value.contains(notice.id)) {
                        selectedIdsState.value.minus(notice.id)
                    } else {
                        selectedIdsState.value.plus(notice.id)
                    }
            } else {
                // Each tap outside selection mode launches its own open coroutine, on the main
                // thread because it may navigate.
                scope.launch(
                    Dispatchers.Main,
                    block = NotificationOpenNoticeCoroutine(
                        notice = notice,
                        session = session,
                        navController = navController,
                        loadState = loadState,
                        unreadCountState = unreadCountState,
                        toastState = toastState,
                        uploadRequestAlbumCodeState = uploadRequestAlbumCodeState,
                        memberContextState = memberContextState
                    )
                )
            }
        },
        // Long press starts selection mode with this notice selected
        onLongClick = {
            // This is skipped while already selecting, so a long press never resets an existing
            // selection to one item.
            if (!isSelectingState.value) {
                isSelectingState.value = true
                selectedIdsState.value = setOf(notice.id)
            }
        }
    )
    // No divider follows the last row. With a single notice, none is drawn.
    if ((loadState.value as? LoadState.Loaded)?.value?.lastOrNull()?.id != notice.id) {
        HorizontalDivider(color = CloudAlbumColor.separator)
    }
}
