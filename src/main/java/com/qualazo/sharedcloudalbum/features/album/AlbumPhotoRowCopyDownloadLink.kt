/*
 * Gives a photo row a suspend entry point for copying a download link, with all of the work done
 * by copyDownloadLink.
 */
package com.qualazo.sharedcloudalbum.features.album

import android.content.Context
import androidx.compose.runtime.MutableState
import com.qualazo.sharedcloudalbum.core.AlbumMediaItem
import com.qualazo.sharedcloudalbum.core.SessionStore

suspend fun albumPhotoRowCopyDownloadLink(
    canDownload: Boolean,
    item: AlbumMediaItem,
    onNotice: (String) -> Unit,
    session: SessionStore,
    shareCode: String,
    accessPassword: String,
    context: Context,
    isCopyingDownloadLink: MutableState<Boolean>
) {
    // Passes the arguments unchanged and in order. The MutableState object is shared, so any write
    // the callee makes reaches the row's state.
    copyDownloadLink(canDownload, item, onNotice, session, shareCode, accessPassword, context, isCopyingDownloadLink)
}
