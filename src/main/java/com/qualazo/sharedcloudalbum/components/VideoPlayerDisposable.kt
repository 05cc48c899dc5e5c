/*
 * Cleanup returned from a Compose DisposableEffect: when the effect leaves composition, it
 * detaches both listeners from the player and the bandwidth meter, then frees the player.
 */
package com.qualazo.sharedcloudalbum.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.upstream.BandwidthMeter
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter

class VideoPlayerDisposable (
    private val player: ExoPlayer,
    private val listener: Player.Listener,
    private val bandwidthMeter: DefaultBandwidthMeter,
    private val bandwidthMeterListener: BandwidthMeter.EventListener,
) : DisposableEffectResult{
    override fun dispose() {
        player.removeListener(listener)
        bandwidthMeter.removeEventListener(bandwidthMeterListener)
        // Release comes last because the player cannot be used afterwards.
        player.release()
    }
}
