/*
 * Mirrors ExoPlayer playback state into Compose state, so the inline video UI recomposes when the
 * player becomes ready or starts buffering.
 */
package com.qualazo.sharedcloudalbum.features.album

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player

internal class InlineVideoPlayerListener(
    private val isReady: MutableState<Boolean>,
    private val hasStarted: MutableState<Boolean>,
    private val isBuffering: MutableState<Boolean>,
) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        isReady.value = playbackState == Player.STATE_READY
        // Buffering counts only after playback has started, so the initial load does not show as
        // buffering. hasStarted is only read here, never set.
        isBuffering.value = hasStarted.value && playbackState == Player.STATE_BUFFERING
    }
}
