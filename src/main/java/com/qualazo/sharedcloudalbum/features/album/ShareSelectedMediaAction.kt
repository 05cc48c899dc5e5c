/*
 * Provides a suspend entry point for sharing the selected media, forwarding the session, album
 * code, context and batch state holders to shareSelectedMedia in the same order.
 */
package com.qualazo.sharedcloudalbum.features.album

import android.content.Context

import androidx.compose.runtime.MutableState

import com.qualazo.sharedcloudalbum.core.SessionStore

suspend fun shareSelectedMediaAction(session: SessionStore, albumCode: String, context: Context, isBatchOperating: MutableState<Boolean>, selectedMediaIDs: MutableState<Set<Int>>, batchError: MutableState<String?>, isBatchMode: MutableState<Boolean>) {
    shareSelectedMedia(session, albumCode, context, isBatchOperating, selectedMediaIDs, batchError, isBatchMode)
}
