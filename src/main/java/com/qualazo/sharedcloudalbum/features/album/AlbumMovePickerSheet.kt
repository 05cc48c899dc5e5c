/*
 * Shows a bottom sheet that lists the album sets an album can be moved into, and turns a tap into
 * an AlbumMoveTarget. A suspend loader writes into a shared MutableState of LoadState: first
 * Loading, then either Loaded with the service result or Failed with a message. The sheet reads
 * that state and shows a spinner, an empty view, an error view with retry, or a lazy list of rows.
 * MoveTargetRow draws one destination and disables the one that matches the album's current
 * parent.
 */
package com.qualazo.sharedcloudalbum.features.album

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.qualazo.sharedcloudalbum.components.EmptyStateView
import com.qualazo.sharedcloudalbum.core.ApiAlbumListItem
import com.qualazo.sharedcloudalbum.core.CloudAlbumService
import com.qualazo.sharedcloudalbum.core.SessionStore
import com.qualazo.sharedcloudalbum.core.apiMessage
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumColor
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumFont
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumSpacing
import com.qualazo.sharedcloudalbum.designsystem.ErrorStateView
import com.qualazo.sharedcloudalbum.designsystem.LoadState
import com.qualazo.sharedcloudalbum.designsystem.LoadingStateView
import com.qualazo.sharedcloudalbum.designsystem.plainClickable
import kotlinx.coroutines.launch

/** A place an album can move to: fatherCode is the destination set ("" = 首页). */
internal data class AlbumMoveTarget(val fatherCode: String, val name: String)

/**
 * Loading is written before the request, so a retry replaces an earlier Failed state with the
 * spinner at once. The try expression then writes Loaded or Failed; for example, a thrown error
 * becomes Failed with apiMessage falling back to "加载失败".
 */
internal suspend fun albumMovePickerSheetLoad(
    session: SessionStore,
    currentAlbumCode: String,
    state: MutableState<LoadState<List<ApiAlbumListItem>>>
) {
    state.value = LoadState.Loading
    state.value = try {
        LoadState.Loaded(CloudAlbumService.movableAlbumSets(session.token, currentAlbumCode))
    } catch (e: Exception) {
        LoadState.Failed(e.apiMessage("加载失败"))
    }
}

@Composable
internal fun AlbumMovePickerSheet(
    session: SessionStore,
    currentAlbumCode: String,
    currentFatherCode: String,
    onMove: (AlbumMoveTarget) -> Unit,
    onDismiss: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Starts as Idle, which the else branch below shows with the same loading view as Loading.
    val state = remember { mutableStateOf<LoadState<List<ApiAlbumListItem>>>(LoadState.Idle) }
    // Keyed on currentAlbumCode, so the list is fetched when the sheet first shows and fetched
    // again if the sheet is reused for another album.
    LaunchedEffect(currentAlbumCode) { albumMovePickerLoad(session, currentAlbumCode, state) }
    BottomSheetContainer(onDismiss = onDismiss) {
        // Height is capped at 60% of the space the sheet container offers, so a long list scrolls
        // inside it.
        Column(modifier = Modifier.fillMaxWidth().fillMaxHeight(0.6f)) {
            Text("移动到", modifier = Modifier.align(Alignment.CenterHorizontally).padding(CloudAlbumSpacing.md), color = CloudAlbumColor.textPrimary, style = CloudAlbumFont.heading)
            when (val current = state.value) {
                is LoadState.Loaded -> if (current.value.isEmpty()) EmptyStateView("暂无可移动的相册集") else LazyColumn {
                    // Rows are built by index; each one gets the whole list and currentFatherCode
                    // so it can find its own entry and mark the current location.
                    items(current.value.size) { AlbumMovePickerItem(this, it, current.value, currentFatherCode, onMove, onDismiss) }
                }
                is LoadState.Failed -> ErrorStateView("加载失败", current.message) { scope.launch { albumMovePickerLoad(session, currentAlbumCode, state) } }
                else -> LoadingStateView()
            }
        }
    }
}

// The current location is marked and cannot be chosen again.
@Composable
internal fun MoveTargetRow(name: String, targetAlbumCode: String, fatherCode: String, onClick: (AlbumMoveTarget) -> Unit) {
    // A row is the current location when its code equals the album's parent code. For example,
    // targetAlbumCode "s1" with fatherCode "s1" is greyed, labelled "当前位置" and not clickable,
    // while "s2" stays tappable and emits AlbumMoveTarget("s2", name).
    val isCurrent = targetAlbumCode == fatherCode
    Row(
        modifier = Modifier.fillMaxWidth().height(52.dp)
            .plainClickable(enabled = !isCurrent) { onClick(AlbumMoveTarget(fatherCode = targetAlbumCode, name = name)) }
            .padding(horizontal = CloudAlbumSpacing.lg),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(CloudAlbumSpacing.sm),
    ) {
        Text(name, color = if (isCurrent) CloudAlbumColor.textTertiary else CloudAlbumColor.textPrimary, style = CloudAlbumFont.bodyStrong, maxLines = 1)
        // The weighted spacer pushes the "当前位置" tag to the end of the row.
        Spacer(Modifier.weight(1f))
        if (isCurrent) Text("当前位置", color = CloudAlbumColor.textTertiary, style = CloudAlbumFont.caption)
    }
}
