/*
 * Mirrors ExoPlayer playback callbacks into Compose state holders, so composables that read them
 * recompose as the player becomes ready, buffers, learns its duration, or starts and stops
 * playing.
 */
package com.qualazo.sharedcloudalbum.components

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

class VideoMediaPageListener(
    private val player: ExoPlayer,
    private val playerLoadedState: MutableState<Boolean>,
    private val playerInitiallyStartedState: MutableState<Boolean>,
    private val isLoadingState: MutableState<Boolean>,
    private val playingTimeState: MutableLongState,
    private val isPlayingState: MutableState<Boolean>
) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        playerLoadedState.value = playbackState == Player.STATE_READY
        // Buffering counts as loading only after playerInitiallyStartedState is true, so buffering
        // before the first start shows no loader.
        isLoadingState.value =
            playerInitiallyStartedState.value &&
            playbackState == Player.STATE_BUFFERING
        // Skipped while the duration is unknown or zero, so playingTimeState keeps its earlier
        // value.
        if (player.duration > 0)
            playingTimeState.longValue = player.duration
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        isPlayingState.value = isPlaying
    }
}
