/*
 * Draws one album-list row: a background picture chosen by album type, a cover thumbnail, and a
 * name, count line, status line and pending badge. The cover URL is fetched from the server in an
 * effect keyed on the album code and cover. Until it arrives, or if the fetch fails, the cover box
 * shows a placeholder icon over a gradient from AlbumCover. The status line shows upload progress
 * from UploadManager when this album has an upload, and the member role otherwise.
 */
package com.qualazo.sharedcloudalbum.features.album

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.qualazo.sharedcloudalbum.R
import com.qualazo.sharedcloudalbum.components.CachedMediaImage
import com.qualazo.sharedcloudalbum.core.AlbumRole
import com.qualazo.sharedcloudalbum.core.ApiAlbumListItem
import com.qualazo.sharedcloudalbum.core.CloudAlbumService
import com.qualazo.sharedcloudalbum.core.MediaDiskCache
import com.qualazo.sharedcloudalbum.core.SessionStore
import com.qualazo.sharedcloudalbum.core.UploadManager
import com.qualazo.sharedcloudalbum.designsystem.AlbumCover
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumColor
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumFont
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumRadius
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumSpacing
import com.qualazo.sharedcloudalbum.designsystem.plainClickable

// One album or set row; the cover URL comes from requestCoverPreview, else the palette gradient shows.
@Composable
fun AlbumCard(album: ApiAlbumListItem, onClick: () -> Unit) {
    val session = SessionStore.get(LocalContext.current)
    // Keyed on the album code and cover, so a reused card drops the old URL instead of showing
    // another album's cover.
    var coverUrl by remember(album.albumCode, album.coverImg) { mutableStateOf<String?>(null) }
    LaunchedEffect(album.albumCode, album.coverImg) {
        // No request is made when the cover is blank or the album code is "0", and coverUrl stays
        // null.
        if (album.coverImg.isNotBlank() && album.albumCode != "0") {
            // Any failure becomes null through runCatching, which leaves the placeholder in place.
            coverUrl = runCatching { CloudAlbumService.requestCoverPreview(session.token, album.albumCode, kind = "cover400").url }.getOrNull()
        }
    }
    // albumType 1 is drawn as a collection, with its own background and an album count instead of
    // media and member counts.
    val isCollection = album.albumType == 1
    // This is read on each composition, so the status line shows whatever UploadManager returns at
    // that moment.
    val upload = UploadManager.upload(album.albumCode)
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(CloudAlbumRadius.card))
            .background(CloudAlbumColor.surface)
            .plainClickable(onClick = onClick),
    ) {
        // matchParentSize keeps the background picture from affecting the card's size, so the row
        // below decides the height.
        Image(
            painter = painterResource(if (isCollection) R.drawable.collection_card_bg else R.drawable.album_card_bg),
            contentDescription = null,
            modifier = Modifier.matchParentSize(),
            contentScale = ContentScale.Crop,
        )
        Row(
            modifier = Modifier.fillMaxWidth().padding(CloudAlbumSpacing.sm),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(CloudAlbumSpacing.md),
        ) {
            // The gradient stays behind the cover, so it shows around the placeholder icon until
            // an image is drawn.
            Box(
                modifier = Modifier
                    .size(96.dp, 76.dp)
                    .clip(RoundedCornerShape(CloudAlbumRadius.cover))
                    .background(Brush.linearGradient(AlbumCover.colors(album.albumCode))),
                contentAlignment = Alignment.Center,
            ) {
                val url = coverUrl
                if (url != null) {
                    // The cache key is built from coverImg and the URL, so a changed cover gets a
                    // different key.
                    CachedMediaImage(url, MediaDiskCache.key(album.coverImg, url, "cover400"), Modifier.fillMaxSize())
                } else {
                    Image(painterResource(R.drawable.cover_placeholder), contentDescription = null, modifier = Modifier.size(32.dp))
                }
            }
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(CloudAlbumSpacing.xxs)) {
                Text(album.name, color = CloudAlbumColor.textPrimary, style = CloudAlbumFont.cardTitle, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // A collection shows its album count. An album adds images and videos, so 12
                // images and 3 videos read 15 影像, followed by the member count formatted by
                // AlbumRole.
                Text(
                    if (isCollection) "${album.albumNum} 相册" else "${album.imgNum + album.videoNum} 影像 · ${AlbumRole.displayMemberCount(album.userNum)} 成员",
                    color = CloudAlbumColor.textSecondary,
                    style = CloudAlbumFont.caption,
                )
                // An upload in progress replaces the role label, for example 上传中 3/10.
                Text(
                    if (upload != null) "上传中 ${upload.displayIndex}/${upload.total}" else AlbumRole.label(album.role),
                    color = CloudAlbumColor.textTertiary,
                    style = CloudAlbumFont.caption,
                )
            }
            // The red pending badge is drawn only when the pending count is above zero.
            if (album.pendingNum > 0) {
                Text(
                    "${album.pendingNum}",
                    modifier = Modifier.clip(RoundedCornerShape(CloudAlbumRadius.control)).background(CloudAlbumColor.danger).padding(horizontal = 6.dp),
                    color = Color.White,
                    style = CloudAlbumFont.caption,
                )
            }
        }
    }
}
