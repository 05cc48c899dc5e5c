/*
 * Turns each tap into a play or pause toggle, based on the player's isPlaying at the moment of the
 * tap.
 */
package com.qualazo.sharedcloudalbum.components

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.media3.exoplayer.ExoPlayer

suspend fun PointerInputScope.detectPlayPauseTaps(
    player: ExoPlayer
) {
    detectTapGestures(
        onTap = {
            if (player.isPlaying) {
                player.pause()
            } else {
                // isPlaying is also false while buffering, so a tap then calls play rather than
                // pause.
                player.play()
            }
        }
    )
}
