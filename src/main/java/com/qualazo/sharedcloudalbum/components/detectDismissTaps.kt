/*
 * Suspends inside a pointerInput block and calls onDismiss on every single tap until that scope is
 * cancelled.
 */
package com.qualazo.sharedcloudalbum.components

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

suspend fun PointerInputScope.detectDismissTaps(
    onDismiss: () -> Unit
) {
    detectTapGestures(
        onTap = {
            onDismiss()
        }
    )
}
