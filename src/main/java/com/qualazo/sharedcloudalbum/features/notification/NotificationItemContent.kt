package com.qualazo.sharedcloudalbum.features.notification

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavHostController
import com.qualazo.sharedcloudalbum.core.ApiNotice
import com.qualazo.sharedcloudalbum.core.SessionStore
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumColor
import com.qualazo.sharedcloudalbum.designsystem.LoadState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Renders one row of the notice list. It assumes current is LoadState.Loaded; any other state
 * makes the casts below throw ClassCastException.
 */
internal class NotificationItemContent(
    private val current: LoadState<List<ApiNotice>>,
    private val scope: CoroutineScope,
    private val session: SessionStore,
    private val navController: NavHostController,
    private val isSelectingState: MutableState<Boolean>,
    private val selectedIdsState: MutableState<Set<Int>>,
    private val loadState: MutableState<LoadState<List<ApiNotice>>>,
    private val unreadCountState: MutableState<Int>,
    private val toastState: MutableState<String?>,
    private val uploadRequestAlbumCodeState: MutableState<String?>,
    private val memberContextState: MutableState<MemberRequestContext?>
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(
            composer,
            "C303@14173L322,308@14547L279,299@13925L936,315@14932L52:NotificationHomeScreen.kt#j87mra"
        )
        var dirty = changed
        if ((changed and 0x30) == 0) dirty =
            dirty or (if (composer.changed(index)) 32 else 16)
        if ((dirty and 0x91) == 144 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) traceEventStart(
                -1651135215,
                dirty,
                -1,
                "com.qualazo.sharedcloudalbum.features.notification.NotificationHomeScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (NotificationHomeScreen.kt:298)"
            )
            // index must lie within the loaded list, or this throws.
            val notice = (current as LoadState.Loaded<List<ApiNotice>>).value[index]
            // This value is read during composition for display only. The handlers read
            // isSelectingState again, so a tap acts on the value at tap time.
            val isSelecting = isSelectingState.value
            val isSelected = selectedIdsState.value.contains(notice.id)
            composer.startReplaceGroup(-1052579605)
            sourceInformation(composer, "CC(remember):NotificationHomeScreen.kt#9igjgp")
            // The click lambda captures notice, scope, session and navController, so it is rebuilt
            // when any of them changes. The state holders are not checked, so swapping a holder
            // keeps the old lambda.
            val noticeChanged = composer.changed(notice)
            val scopeOrSessionChanged =
                noticeChanged or composer.changedInstance(scope) or composer.changedInstance(session)
            val invalid = scopeOrSessionChanged or composer.changedInstance(navController)
            val remembered = composer.rememberedValue()
            val onClickValue =
                if (invalid || remembered === Composer.Empty) {
                    // Tap toggles the selection while selecting, otherwise opens the notice
                    val onClickLambda = {
                        if (isSelectingState.value) {
                            // minus and plus return a new Set, so the assignment is a real state
                            // change. Tapping a selected id removes it; tapping an unselected one
                            // adds it.
                            selectedIdsState.value =
                                if (selectedIdsState.value.contains(notice.id)) {
                                    selectedIdsState.value.minus(notice.id)
                                } else {
                                    selectedIdsState.value.plus(notice.id)
                                }
                        } else {
                            // Each tap outside selection mode launches its own open coroutine.
                            // Rapid taps can therefore start several at once.
                            scope.launch(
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
                        Unit
                    }
                    composer.updateRememberedValue(onClickLambda)
                    onClickLambda
                } else {
                    remembered
                }
            @Suppress("UNCHECKED_CAST")
            val onClick = onClickValue as () -> Unit
            composer.endReplaceGroup()
            composer.startReplaceGroup(-1052567680)
            sourceInformation(composer, "CC(remember):NotificationHomeScreen.kt#9igjgp")
            // Only notice is checked here. The long-press lambda reads the state holders when it
            // runs.
            val longClickInvalid = composer.changed(notice)
            val rememberedLongClick = composer.rememberedValue()
            val onLongClickValue =
                if (longClickInvalid || rememberedLongClick === Composer.Empty) {
                    // Long press starts selection mode with this notice selected
                    val onLongClickLambda = {
                        if (!isSelectingState.value) {
                            // This is skipped while already selecting, so a long press never
                            // resets an existing selection to one item.
                            isSelectingState.value = true
                            selectedIdsState.value = setOf(notice.id)
                        }
                        Unit
                    }
                    composer.updateRememberedValue(onLongClickLambda)
                    onLongClickLambda
                } else {
                    rememberedLongClick
                }
            @Suppress("UNCHECKED_CAST")
            val onLongClick = onLongClickValue as () -> Unit
            composer.endReplaceGroup()
            NoticeRow(
                notice = notice,
                showSelector = isSelecting,
                isSelected = isSelected,
                onClick = onClick,
                onLongClick = onLongClick,
                composer = composer,
                changed = 0
            )
            // No divider follows the last row. With a single notice, none is drawn.
            if (index != (current as LoadState.Loaded<List<ApiNotice>>).value.lastIndex) {
                HorizontalDivider(
                    modifier = null,
                    thickness = 0.0f,
                    color = CloudAlbumColor.Separator,
                    composer = composer,
                    changed = 384,
                    changed1 = 3
                )
            }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
