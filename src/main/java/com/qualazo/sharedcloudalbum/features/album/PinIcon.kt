/*
 * Draws a push-pin icon for a media item, turned upside down when the item is already pinned.
 */
package com.qualazo.sharedcloudalbum.features.album

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.unit.dp

import com.qualazo.sharedcloudalbum.core.AlbumMediaItem

@Composable
internal fun PinIcon(item: AlbumMediaItem) {
    Icon(
        imageVector = Icons.Filled.PushPin,
        contentDescription = null,
        modifier = Modifier
            .size(29.dp)
            .rotate(if (item.isPinned) 180f else 0f)
    )
}
