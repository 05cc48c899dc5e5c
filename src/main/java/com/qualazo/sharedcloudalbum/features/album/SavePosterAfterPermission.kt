/*
 * Suspending wrapper that runs savePoster in the caller's coroutine scope with the same message
 * callback, poster bitmap state, saving flag and context.
 */
package com.qualazo.sharedcloudalbum.features.album

import android.content.Context
import android.graphics.Bitmap

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.savePosterAfterPermission(
    onMessage: (String) -> Unit,
    posterBitmap: MutableState<Bitmap?>,
    isSaving: MutableState<Boolean>,
    context: Context
) {
    savePoster(onMessage, posterBitmap, isSaving, context)
}
