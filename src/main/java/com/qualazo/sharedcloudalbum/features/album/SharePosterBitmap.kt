/*
 * Builds a share poster bitmap from the album link, name and cover by delegating to
 * generateSharePoster in the caller's scope.
 */
package com.qualazo.sharedcloudalbum.features.album

import android.content.Context
import android.graphics.Bitmap

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.sharePosterBitmap(
    context: Context,
    link: String,
    albumName: String,
    coverBitmap: Bitmap
): Bitmap = generateSharePoster(context, link, albumName, coverBitmap)
