/*
 * Shows album managers a tappable banner, inside a lazy list item, that says how many
 * upload-permission requests are waiting. The count comes from a loaded album response. Tapping
 * the banner sets the caller-owned showUploadRequests flag to true so the caller can open the
 * request list. The banner never sets that flag back to false.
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip

import com.qualazo.sharedcloudalbum.core.AlbumViewResponse
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumColor
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumFont
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumRadius
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumSpacing
import com.qualazo.sharedcloudalbum.designsystem.LoadState
import com.qualazo.sharedcloudalbum.designsystem.plainClickable

@Composable
fun LazyItemScope.PendingUploadBanner(
    state: LoadState<AlbumViewResponse>,
    canManage: Boolean,
    showUploadRequests: MutableState<Boolean>
) {
    // Pending request count is only known once the album has loaded
    val pendingUploadCount =
        (state as? LoadState.Loaded<AlbumViewResponse>)?.value?.pendingUploadRequestCount ?: 0
    // Nothing is drawn for non-managers or for any state other than Loaded, where the count falls
    // back to 0. For example, Loaded with a count of 3 and canManage true shows the banner.
    if (!canManage || pendingUploadCount <= 0) return

    // remember keeps one lambda instance across recompositions, so the click modifier does not get
    // a new callback each time.
    val onManageUploads = remember { { showUploadRequests.value = true } }

    // Modifier order matters here: the first paddings sit outside the clip and background as a
    // margin, the clickable area is the rounded card, and the last padding is space inside the
    // card.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = CloudAlbumSpacing.lg)
            .padding(top = CloudAlbumSpacing.md)
            .clip(RoundedCornerShape(CloudAlbumRadius.card))
            .background(CloudAlbumColor.memberBackground)
            .plainClickable(onClick = onManageUploads)
            .padding(CloudAlbumSpacing.md),
        horizontalArrangement = Arrangement.spacedBy(CloudAlbumSpacing.sm),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) makes the text column take the leftover width, which pushes the action label
        // to the row's end.
        Column(
            modifier = Modifier.weight(1f)
        ) {
            Text(text = "有上传权限申请待处理", color = CloudAlbumColor.textPrimary, style = CloudAlbumFont.bodyStrong)
            // With a count of 3 this reads "3 个申请，点击处理" ("3 requests, tap to handle").
            Text(text = "$pendingUploadCount 个申请，点击处理", color = CloudAlbumColor.textSecondary, style = CloudAlbumFont.caption)
        }
        // This is only a label, since the whole row handles the tap.
        Text(text = "去处理", color = CloudAlbumColor.textPrimary, style = CloudAlbumFont.labelStrong)
    }
}
