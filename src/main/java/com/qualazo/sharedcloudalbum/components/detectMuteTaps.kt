package com.qualazo.sharedcloudalbum.components

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.media3.exoplayer.ExoPlayer

suspend fun PointerInputScope.detectMuteTaps(
    player: ExoPlayer,
    isMuted: MutableState<Boolean>
) {
    // Each tap flips the mute flag first, then sets the volume from the new value: muted gives 0f
    // and unmuted restores 1f.
    detectTapGestures(
        onTap = {
            isMuted.value = !isMuted.value
            player.volume = if (isMuted.value) 0f else 1f
        }
    )
}
