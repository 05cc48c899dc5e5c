/*
 * Shows an album's pending upload-permission requests in a bottom sheet and lets the viewer
 * approve or reject each one. A load coroutine fetches the list when the sheet opens, while handle
 * sends a decision and drops the handled row from the local list. Both paths report failures
 * through a shared errorText that drives an alert dialog. PermissionActionButton renders each
 * approve or reject button.
 */
package com.qualazo.sharedcloudalbum.features.album

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.qualazo.sharedcloudalbum.components.EmptyStateView
import com.qualazo.sharedcloudalbum.core.ApiUploadPermissionRequest
import com.qualazo.sharedcloudalbum.core.AppEvents
import com.qualazo.sharedcloudalbum.core.CloudAlbumService
import com.qualazo.sharedcloudalbum.core.SessionStore
import com.qualazo.sharedcloudalbum.core.apiMessage
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumAvatar
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumColor
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumFont
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumRadius
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumSpacing
import com.qualazo.sharedcloudalbum.designsystem.LoadingStateView
import com.qualazo.sharedcloudalbum.designsystem.plainClickable

import kotlinx.coroutines.launch

@Composable
fun UploadPermissionRequestsSheet(
    session: SessionStore,
    albumCode: String,
    onDismiss: () -> Unit
) {
    // Scope tied to this composable; handle launches its network calls here, so they are cancelled
    // if the sheet leaves composition.
    val scope = rememberCoroutineScope()
    // The visible list, holding only pending or status-less requests; handle removes entries from
    // it after a successful decision.
    var requests by remember { mutableStateOf<List<ApiUploadPermissionRequest>>(emptyList()) }
    var isLoading by remember { mutableStateOf(true) }
    // Id of the request being processed, or null when idle; it both marks the row that shows
    // spinners and blocks concurrent decisions.
    var handlingID by remember { mutableStateOf<Int?>(null) }
    // Non-null while an error should be shown; load and handle set it, and the dialog clears it.
    var errorText by remember { mutableStateOf<String?>(null) }

    // Fetches every request for the album and filters it; it is a suspend function, so it runs
    // only from the LaunchedEffect below.
    suspend fun load() {
        isLoading = true
        try {
            val all = CloudAlbumService.uploadPermissionRequests(session.token, albumCode)
            // Only requests without a status or still pending are shown.
            requests = all.filter { it.status.isEmpty() || it.status == "pending" }
        } catch (error: Exception) {
            // apiMessage is given a fallback text for failures that carry no server message; the
            // previous list is kept unchanged.
            errorText = error.apiMessage("网络异常，请重试")
        } finally {
            // Runs on success and on failure, so the loading view never stays up after an error.
            isLoading = false
        }
    }

    fun handle(request: ApiUploadPermissionRequest, status: String) {
        // Only one decision can be in flight: while one row is processing, taps on any other row's
        // enabled buttons return here without effect.
        if (handlingID != null) return
        // Set before launching, so a second tap that arrives before the coroutine starts is also
        // rejected.
        handlingID = request.id
        scope.launch {
            try {
                CloudAlbumService.handleUploadPermissionRequest(session.token, request.id, status)
                // Removes the row locally instead of reloading; if it was the last one, the empty
                // state appears.
                requests = requests.filterNot { it.id == request.id }
                // These events are posted only after the service call returns without throwing.
                AppEvents.post(AppEvents.Event.AlbumListNeedsRefresh)
                AppEvents.post(AppEvents.Event.NoticeUnreadChanged(null))
            } catch (error: Exception) {
                errorText = error.apiMessage("处理失败")
            } finally {
                // Cleared on both outcomes, so after a failure the row's buttons become usable
                // again.
                handlingID = null
            }
        }
    }

    // Keyed on albumCode, so the list is fetched again whenever a different album is passed in.
    LaunchedEffect(albumCode) {
        load()
    }

    BottomSheetContainer(onDismiss = onDismiss) {
        // Caps the sheet content at 72% of the available height; the list scrolls inside that
        // space.
        Column(modifier = Modifier.fillMaxWidth().fillMaxHeight(0.72f)) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp)
                    .padding(horizontal = CloudAlbumSpacing.md),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Two equal weighted spacers centre the title in the width left of the trailing
                // done text, not across the full row.
                Spacer(Modifier.weight(1f))
                Text("上传申请", color = CloudAlbumColor.textPrimary, style = CloudAlbumFont.heading)
                Spacer(Modifier.weight(1f))
                Text(
                    text = "完成",
                    modifier = Modifier.plainClickable { onDismiss() },
                    color = CloudAlbumColor.textPrimary,
                    style = CloudAlbumFont.bodyStrong
                )
            }

            when {
                // The loading view appears only while a load runs and nothing has been shown yet.
                // A reload with rows already present keeps the list on screen instead.
                isLoading && requests.isEmpty() -> LoadingStateView()
                // Also reached after a failed first load, so the empty message then sits behind
                // the error dialog.
                requests.isEmpty() -> EmptyStateView("暂无待处理申请")
                else -> LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(CloudAlbumColor.background),
                    contentPadding = PaddingValues(CloudAlbumSpacing.lg),
                    verticalArrangement = Arrangement.spacedBy(CloudAlbumSpacing.sm)
                ) {
                    // Keys use the request id, so removing one row does not shift item state onto
                    // its neighbours.
                    items(requests.size, key = { requests[it].id }) { index ->
                        val request = requests[index]
                        // True only for the row being processed; other rows keep normal-looking
                        // buttons even though handle ignores them.
                        val isHandling = handlingID == request.id
                        // Falls back from the applicant's name to the id: a blank name with
                        // applicantUserId 7 shows "用户 7".
                        val username = request.applicantName.ifBlank { "用户 ${request.applicantUserId}" }

                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(CloudAlbumRadius.card))
                                .background(CloudAlbumColor.surface)
                                .padding(CloudAlbumSpacing.md),
                            verticalArrangement = Arrangement.spacedBy(CloudAlbumSpacing.sm)
                        ) {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(CloudAlbumSpacing.md),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                CloudAlbumAvatar(headImg = request.applicantHead, size = 52.dp)
                                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                    // Limited to one line so a long name cannot push the card
                                    // taller.
                                    Text(username, color = CloudAlbumColor.textPrimary, style = CloudAlbumFont.bodyStrong, maxLines = 1)
                                    Text("申请上传权限", color = CloudAlbumColor.textSecondary, style = CloudAlbumFont.caption)
                                }
                            }
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(CloudAlbumSpacing.sm),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // Both buttons share isHandling, so during a decision they both
                                // show a spinner and both stop taking clicks.
                                PermissionActionButton(
                                    title = "拒绝",
                                    destructive = true,
                                    loading = isHandling,
                                    enabled = !isHandling,
                                    modifier = Modifier.weight(1f),
                                    onClick = { handle(request, "rejected") }
                                )
                                PermissionActionButton(
                                    title = "同意",
                                    destructive = false,
                                    loading = isHandling,
                                    enabled = !isHandling,
                                    modifier = Modifier.weight(1f),
                                    onClick = { handle(request, "approved") }
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    // A single dialog serves errors from both load and handle; dismissing it or pressing its
    // button clears errorText and closes it.
    if (errorText != null) {
        AlertDialog(
            onDismissRequest = { errorText = null },
            confirmButton = {
                TextButton(onClick = { errorText = null }) { Text("确定") }
            },
            title = { Text("提示") },
            text = { Text(errorText ?: "") }
        )
    }
}

/**
 * Fixed-height rounded button: destructive picks a neutral fill with danger-coloured text,
 * otherwise a primary fill. While loading, a spinner replaces the title.
 */
@Composable
internal fun PermissionActionButton(
    title: String,
    destructive: Boolean,
    loading: Boolean,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    Box(
        modifier = modifier
            .height(42.dp)
            .clip(RoundedCornerShape(CloudAlbumRadius.control))
            .background(if (destructive) CloudAlbumColor.gray100 else CloudAlbumColor.primary)
            .plainClickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        if (loading) {
            // Small fixed-size spinner, so the button keeps its 42dp height while loading.
            CircularProgressIndicator(modifier = Modifier.size(18.dp), color = CloudAlbumColor.textPrimary)
        } else {
            Text(
                text = title,
                color = if (destructive) CloudAlbumColor.danger else CloudAlbumColor.textPrimary,
                style = CloudAlbumFont.bodyStrong
            )
        }
    }
}
