/*
 * Gives a photo row a suspend entry point for downloading an item's original, with the work done
 * by downloadOriginal.
 */
package com.qualazo.sharedcloudalbum.features.album

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.qualazo.sharedcloudalbum.core.AlbumMediaItem
import com.qualazo.sharedcloudalbum.core.SessionStore

suspend fun albumPhotoRowDownloadOriginal(
    canDownload: Boolean,
    onNotice: (String) -> Unit,
    context: Context,
    session: SessionStore,
    item: AlbumMediaItem,
    shareCode: String,
    accessPassword: String,
    isDownloading: MutableState<Boolean>,
    downloadStage: MutableState<String>,
    downloadProgress: MutableIntState
) {
    // Passes every argument in order. The three state holders are shared, so any update the callee
    // makes shows in the row that owns them.
    downloadOriginal(canDownload, onNotice, context, session, item, shareCode, accessPassword, isDownloading, downloadStage, downloadProgress)
}
