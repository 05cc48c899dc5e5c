package com.qualazo.sharedcloudalbum.designsystem

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * A short message shown by CloudAlbumToast. Each show takes a new token; clear(token) hides the
 * message only while that token is still the newest, so a timer started for an older message
 * leaves a newer one alone.
 */
class ToastState {
    var message: String? by mutableStateOf(null)
        private set
    private var token = 0L

    fun show(text: String) {
        // The same text while it still shows keeps its token, so the running timer still clears it.
        if (message == text) return
        token++
        message = text
    }

    fun currentToken(): Long = token

    fun clear(token: Long) {
        if (token == this.token) message = null
    }
}
