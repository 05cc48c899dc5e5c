/*
 * Draws one tappable settings row of fixed 72dp height. An optional leading icon and the title sit
 * on the left, and a weighted spacer pushes the trailing content to the right edge. The trailing
 * slot shows either a cropped cover thumbnail from the disk cache or a one-line subtitle, then an
 * optional chevron. The icon and chevron pass null content descriptions, so the title text carries
 * the row's meaning.
 */
package com.qualazo.sharedcloudalbum.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.qualazo.sharedcloudalbum.core.MediaDiskCache
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumColor
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumFont
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumRadius
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumSpacing
import com.qualazo.sharedcloudalbum.designsystem.plainClickable

@Composable
fun SettingsEntryRow(
    title: String,
    iconRes: Int? = null,
    subtitle: String? = null,
    thumbnailUrl: String? = null,
    showsIcon: Boolean = true,
    showsChevron: Boolean = true,
    onClick: () -> Unit,
) {
    // Padding comes after the click modifier, so the full width, padding included, responds to
    // taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(72.dp)
            .plainClickable(onClick = onClick)
            .padding(horizontal = CloudAlbumSpacing.md),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(CloudAlbumSpacing.sm),
    ) {
        // The icon needs both conditions: showsIcon false hides it even when iconRes is supplied.
        if (showsIcon && iconRes != null) {
            Image(
                painter = painterResource(iconRes),
                contentDescription = null,
                modifier = Modifier.size(24.dp),
            )
        }
        Text(
            title,
            style = CloudAlbumFont.buttonPrimary,
            color = CloudAlbumColor.textPrimary,
        )
        // This spacer takes the width left after the fixed-size children, which keeps the
        // thumbnail or subtitle and chevron at the right edge.
        Spacer(Modifier.weight(1f))
        // The thumbnail takes precedence: when both thumbnailUrl and subtitle are non-null, the
        // subtitle is not shown.
        if (thumbnailUrl != null) {
            // The cache key is built from the thumbnail URL with the "cover200" label, and the
            // image is cropped to fill a 56dp rounded square.
            CachedMediaImage(
                url = thumbnailUrl,
                cacheKey = MediaDiskCache.key(null, thumbnailUrl, "cover200"),
                modifier = Modifier
                    .size(56.dp)
                    .clip(RoundedCornerShape(CloudAlbumRadius.cover)),
                contentScale = ContentScale.Crop,
            )
        } else if (subtitle != null) {
            // Sharing leftover width with the spacer at weights 2 to 1, the subtitle may take up
            // to two thirds of it, e.g. 60dp of 90dp. With fill = false it stays no wider than its
            // text, and longer text is cut to one line with an ellipsis.
            Text(
                subtitle,
                style = CloudAlbumFont.body14,
                color = CloudAlbumColor.textSecondary,
                modifier = Modifier.weight(2f, fill = false),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // Hidden when showsChevron is false, which leaves the trailing slot flush with the end
        // padding.
        if (showsChevron) {
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = CloudAlbumColor.textTertiary,
            )
        }
    }
}
