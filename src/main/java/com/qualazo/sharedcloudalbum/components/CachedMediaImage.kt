package com.qualazo.sharedcloudalbum.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import coil.compose.AsyncImage
import com.qualazo.sharedcloudalbum.core.MediaDiskCache

/**
 * Shows a media image through MediaDiskCache: a cached file draws at once, otherwise it is
 * downloaded under cacheKey first. Nothing is drawn while loading or after a failed download.
 */
@Composable
fun CachedMediaImage(
    url: String,
    cacheKey: String,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop,
) {
    val context = LocalContext.current
    val cached = remember(cacheKey) { MediaDiskCache.cachedFile(context, cacheKey) }
    val file by produceState(cached, url, cacheKey) {
        value = cached ?: MediaDiskCache.getOrDownloadImage(context, url, cacheKey)
    }
    AsyncImage(model = file, contentDescription = null, modifier = modifier, contentScale = contentScale)
}
