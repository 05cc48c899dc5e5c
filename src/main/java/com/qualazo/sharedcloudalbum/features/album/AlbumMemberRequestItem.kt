/*
 * Renders each pending join request for an album as a card in a lazy list. Each card shows the
 * applicant's avatar, display name, role label, request time and description, followed by reject
 * and approve buttons. Both buttons call reviewRequest with the same shared state holders and the
 * request itself, and differ only in the status string they pass. The single reviewingRequestID
 * state drives the buttons on every card: it decides which card shows loading and whether any
 * button can be pressed.
 */
package com.qualazo.sharedcloudalbum.features.album

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.qualazo.sharedcloudalbum.core.AlbumRole
import com.qualazo.sharedcloudalbum.core.ApiJoinRequest
import com.qualazo.sharedcloudalbum.core.ApiMember
import com.qualazo.sharedcloudalbum.core.SessionStore
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumAvatar
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumColor
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumFont
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumRadius
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumSpacing
import kotlinx.coroutines.CoroutineScope
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The row count and row contents come from pendingRequests.value, and the buttons read
 * reviewingRequestID.value. The other MutableState parameters are only handed on to reviewRequest,
 * so the caller owns all of them.
 */
internal fun androidx.compose.foundation.lazy.LazyListScope.memberRequestItem(
    pendingRequests: MutableState<List<ApiJoinRequest>>,
    scope: CoroutineScope,
    session: SessionStore,
    ownerUserID: Int,
    albumCode: String,
    reviewingRequestID: MutableState<Int?>,
    members: MutableState<List<ApiMember>>,
    errorText: MutableState<String?>,
) {
    // Rows are addressed by position and have no stable key, so anything remembered inside a row
    // follows the index, not the request. Including request in the remember keys below is what
    // gives a row fresh callbacks when the list shifts.
    items(pendingRequests.value.size) { index ->
        val request = pendingRequests.value[index]
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(CloudAlbumRadius.card))
                .background(CloudAlbumColor.surface)
                .padding(CloudAlbumSpacing.md),
            verticalArrangement = Arrangement.spacedBy(CloudAlbumSpacing.sm),
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(CloudAlbumSpacing.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The avatar's fallback text is the first character of the display name; an empty
                // name gives an empty string.
                CloudAlbumAvatar(
                    request.applicantHead,
                    42.dp,
                    request.requestDisplayName().take(1),
                )
                // weight(1f) gives the name and meta column all of the row width left after the
                // 42dp avatar.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = request.requestDisplayName(),
                        color = CloudAlbumColor.textPrimary,
                        style = CloudAlbumFont.bodyStrong,
                    )
                    // requestTime is read as seconds and multiplied by 1000 for Date, so
                    // 1700000000 becomes 1700000000000 ms. Zero or negative values show a fixed
                    // fallback label instead. The pattern has no year and follows the device's
                    // default locale.
                    val requestTime = if (request.requestTime > 0) {
                        SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(Date(request.requestTime * 1000L))
                    } else "刚刚申请"
                    Text(
                        text = AlbumRole.label(request.role) + " · " + requestTime,
                        color = CloudAlbumColor.textSecondary,
                        style = CloudAlbumFont.caption,
                    )
                }
            }
            // An empty description is replaced by a placeholder, so the grey box never renders
            // blank.
            val requestDescription = request.joinDescription.ifEmpty { "未填写申请说明" }
            Text(
                text = requestDescription,
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(CloudAlbumRadius.control))
                    .background(CloudAlbumColor.gray100)
                    .padding(CloudAlbumSpacing.sm),
                color = CloudAlbumColor.textPrimary,
                style = CloudAlbumFont.body,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(CloudAlbumSpacing.sm)) {
                // The lambda is cached until scope, session, ownerUserID, albumCode or the request
                // at this index changes. It sends the "rejected" status to reviewRequest.
                val rejectRequest: () -> Unit = remember(scope, session, ownerUserID, albumCode, request) {
                    {
                        reviewRequest(
                            scope = scope,
                            reviewingRequestID = reviewingRequestID,
                            session = session,
                            albumCode = albumCode,
                            pendingRequests = pendingRequests,
                            ownerUserID = ownerUserID,
                            members = members,
                            errorText = errorText,
                            request = request,
                            status = "rejected",
                        )
                    }
                }
                // The spinner shows only on the card whose id matches reviewingRequestID. Buttons
                // are enabled only while that value is null, so one review in flight disables
                // every button in the list.
                ReviewButton(
                    text = "拒绝",
                    destructive = true,
                    loading = reviewingRequestID.value == request.id,
                    enabled = reviewingRequestID.value == null,
                    modifier = Modifier.weight(1f),
                    onClick = rejectRequest,
                )
                // This is the same call as rejectRequest, built with the same remember keys; only
                // the status differs.
                val approveRequest: () -> Unit = remember(scope, session, ownerUserID, albumCode, request) {
                    {
                        reviewRequest(
                            scope = scope,
                            reviewingRequestID = reviewingRequestID,
                            session = session,
                            albumCode = albumCode,
                            pendingRequests = pendingRequests,
                            ownerUserID = ownerUserID,
                            members = members,
                            errorText = errorText,
                            request = request,
                            status = "approved",
                        )
                    }
                }
                // This button uses the same loading and enabled conditions as the reject button,
                // so both buttons on the card under review show loading together.
                ReviewButton(
                    text = "通过",
                    destructive = false,
                    loading = reviewingRequestID.value == request.id,
                    enabled = reviewingRequestID.value == null,
                    modifier = Modifier.weight(1f),
                    onClick = approveRequest,
                )
            }
        }
    }
}
