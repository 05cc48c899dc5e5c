package com.qualazo.sharedcloudalbum.features.notification

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.qualazo.sharedcloudalbum.core.ApiNotice
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumColor
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumFont
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumSpacing

/**
 * 单条通知行，采用无边框分隔样式。
 * 含未读红点、标签、时间、消息摘要。
 */
@Composable
private fun NoticeRow(
    notice: ApiNotice,
    isSelecting: Boolean,
    isSelected: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickable(
                interactionSource = MutableInteractionSource(),
                indication = null,
                onLongClick = onLongClick,
                onClick = onClick,
            )
            .padding(vertical = CloudAlbumSpacing.sm),
        horizontalArrangement = Arrangement.spacedBy(CloudAlbumSpacing.sm),
        verticalAlignment = Alignment.Top,
    ) {
        if (isSelecting) {
            Box(
                modifier = Modifier
                    .padding(top = CloudAlbumSpacing.xxs)
                    .size(24.dp)
                    .clip(CircleShape)
                    .background(if (isSelected) CloudAlbumColor.primary else CloudAlbumColor.surface),
                contentAlignment = Alignment.Center,
            ) {
                if (isSelected) {
                    Text(
                        text = "\u2713",
                        color = CloudAlbumColor.textPrimary,
                        style = CloudAlbumFont.captionStrong,
                    )
                }
            }
        }
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(CloudAlbumSpacing.xxs),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(CloudAlbumSpacing.xs),
            ) {
                if (!notice.isRead) {
                    Box(
                        Modifier
                            .size(7.dp)
                            .clip(CircleShape)
                            .background(CloudAlbumColor.danger),
                    )
                }
                Text(
                    text = noticeLabel(notice),
                    color = CloudAlbumColor.textPrimary,
                    style = CloudAlbumFont.bodyStrong,
                )
                Spacer(Modifier.weight(1f))
                Text(
                    text = formattedTime(notice.createdAt),
                    color = CloudAlbumColor.textTertiary,
                    style = CloudAlbumFont.caption,
                )
            }
            Text(
                text = noticeMessage(notice),
                color = CloudAlbumColor.textSecondary,
                style = CloudAlbumFont.body,
            )
        }
        if (!isSelecting && setOf("join_requested", "join_result", "upload_permission_requested", "upload_permission_result").contains(notice.type)) {
            Icon(
                imageVector = Icons.Default.ChevronRight,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = CloudAlbumColor.textTertiary,
            )
        }
    }
}
