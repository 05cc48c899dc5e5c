/*
 * Builds the lazy-list row for one pending upload-permission request and carries out its approve
 * or reject action. UploadRequestItem returns an item lambda that reads the request at the given
 * index from the shared requests state, and its two buttons both call handleRequest with the
 * status string "rejected" or "approved". The handlingId, requests and errorText holders are
 * shared by every row. A non-null handlingId disables every button and shows loading on the row
 * being handled. handleRequest claims handlingId before launching, drops the row only after the
 * service call returns, and clears handlingId at the end.
 */
package com.qualazo.sharedcloudalbum.features.album

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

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

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Item content for one pending upload permission request in the lazy list.
internal fun UploadRequestItem(
    requests: MutableState<List<ApiUploadPermissionRequest>>,
    scope: CoroutineScope,
    session: SessionStore,
    handlingId: MutableState<Int?>,
    errorText: MutableState<String?>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val r = requests.value[index]
    val name = r.applicantName.ifEmpty { "用户${r.applicantUserId}" }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(CloudAlbumRadius.card))
            .background(CloudAlbumColor.surface)
            .padding(CloudAlbumSpacing.md),
        verticalArrangement = Arrangement.spacedBy(CloudAlbumSpacing.sm),
        horizontalAlignment = Alignment.Start,
    ) {
        // Header row: the avatar sits beside a column with the name and the request time.
        Row(horizontalArrangement = Arrangement.spacedBy(CloudAlbumSpacing.sm), verticalAlignment = Alignment.CenterVertically) {
            // name is never empty here because its fallback always contains text, so take(1)
            // yields exactly one character for the avatar placeholder.
            CloudAlbumAvatar(headImg = r.applicantHead, size = 42.dp, fallbackText = name.take(1))
            // weight(1f) gives the text column all width left after the 42dp avatar and the
            // spacing.
            Column(modifier = Modifier.weight(1f)) {
                // Below the name, a requestTime of 0 or less shows a fixed placeholder instead of
                // a date. A positive value is multiplied by 1000 because Date takes milliseconds,
                // so 1700000000 becomes 1700000000000L before formatting in the default locale.
                Text(name, style = CloudAlbumFont.bodyStrong, color = CloudAlbumColor.textPrimary)
                // requestTime is in seconds
                Text(
                    if (r.requestTime > 0) SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(r.requestTime * 1000L)) else "刚刚申请",
                    style = CloudAlbumFont.caption,
                    color = CloudAlbumColor.textSecondary,
                )
            }
        }

        // An empty reason is replaced by placeholder text so the gray box never renders blank.
        Text(
            r.reason.ifEmpty { "未填写申请理由" },
            style = CloudAlbumFont.body,
            color = CloudAlbumColor.textPrimary,
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(CloudAlbumRadius.control))
                .background(CloudAlbumColor.gray100)
                .padding(CloudAlbumSpacing.sm),
        )

        Row(horizontalArrangement = Arrangement.spacedBy(CloudAlbumSpacing.sm), verticalAlignment = Alignment.Top) {
            // loading depends on this row's id, but enabled checks only for null, so while any
            // request is in flight every row's buttons are disabled.
            PermissionActionButton(
                title = "拒绝",
                destructive = true,
                loading = handlingId.value == r.id,
                enabled = handlingId.value == null,
                modifier = Modifier.weight(1f),
                onClick = { handleRequest(scope, handlingId, session, requests, errorText, r, "rejected") },
            )
            PermissionActionButton(
                title = "通过",
                destructive = false,
                loading = handlingId.value == r.id,
                enabled = handlingId.value == null,
                modifier = Modifier.weight(1f),
                onClick = { handleRequest(scope, handlingId, session, requests, errorText, r, "approved") },
            )
        }
    }
}

// Same as UploadPermissionRequestsSheet's handle: one request at a time, the row leaves only on success.
internal fun handleRequest(
    scope: CoroutineScope,
    handlingId: MutableState<Int?>,
    session: SessionStore,
    requests: MutableState<List<ApiUploadPermissionRequest>>,
    errorText: MutableState<String?>,
    request: ApiUploadPermissionRequest,
    status: String,
) {
    // Guards against a second tap that arrives before recomposition has disabled the buttons.
    if (handlingId.value != null) return
    // Set synchronously, before the coroutine starts, so the guard above takes effect at once.
    handlingId.value = request.id
    scope.launch {
        try {
            // If this call throws, the list is not touched and the row stays for a retry.
            CloudAlbumService.handleUploadPermissionRequest(session.token, request.id, status)
            // Removes by id rather than index, so it still finds the right row if the list changed
            // during the call.
            requests.value = requests.value.filterNot { it.id == request.id }
            // Other screens are told to reload, since handling a request can change album and
            // notice state.
            AppEvents.post(AppEvents.Event.AlbumListNeedsRefresh)
            AppEvents.post(AppEvents.Event.NoticeUnreadChanged(null))
        } catch (error: Exception) {
            // apiMessage receives a fallback text, used as the message to show when the error has
            // none of its own.
            errorText.value = error.apiMessage("处理失败")
        } finally {
            // Runs on success, failure and cancellation, so the buttons are always re-enabled.
            handlingId.value = null
        }
    }
}
