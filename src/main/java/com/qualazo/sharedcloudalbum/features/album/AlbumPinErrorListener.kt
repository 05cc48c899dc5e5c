/*
 * Callable that writes each reported message into the error state, replacing the previous one.
 */
package com.qualazo.sharedcloudalbum.features.album

import androidx.compose.runtime.MutableState

internal class AlbumPinErrorListener(
    private val error: MutableState<String>
) : (String) -> Unit {
    override fun invoke(message: String) {
        error.value = message
    }
}
