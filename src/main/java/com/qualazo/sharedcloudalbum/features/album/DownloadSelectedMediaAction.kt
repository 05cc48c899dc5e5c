/*
 * Exposes a suspend entry point for downloading the selected media, and forwards every argument
 * unchanged to downloadSelectedMedia.
 */
package com.qualazo.sharedcloudalbum.features.album

import android.content.Context

import androidx.compose.runtime.MutableState

import com.qualazo.sharedcloudalbum.core.AlbumMediaItem
import com.qualazo.sharedcloudalbum.core.SessionStore

suspend fun downloadSelectedMediaAction(mediaItems: List<AlbumMediaItem>, context: Context, session: SessionStore, isBatchOperating: MutableState<Boolean>, selectedMediaIDs: MutableState<Set<Int>>, batchError: MutableState<String?>, albumCode: String, isBatchMode: MutableState<Boolean>, toast: MutableState<String?>) {
    // Arguments pass in the order they are declared, so any change to this signature's parameter
    // order must be made in this call as well.
    downloadSelectedMedia(mediaItems, context, session, isBatchOperating, selectedMediaIDs, batchError, albumCode, isBatchMode, toast)
}
