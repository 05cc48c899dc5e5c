package com.qualazo.sharedcloudalbum.features.album

import androidx.compose.runtime.MutableState

internal class AlbumPinErrorListener(
    private val originalMarkerError: MutableState<String>
) : (String) -> Unit {
    /**
     * Overwrites any earlier message; nothing here clears it.
     */
    override fun invoke(originalMarkerMessage: String) {
        originalMarkerError.value = originalMarkerMessage
    }
}
