/*
 * Cleanup returned from a Compose DisposableEffect for an inline video player. When the effect
 * leaves composition, it detaches the playback listener and the bandwidth listener, then releases
 * the player.
 */
package com.qualazo.sharedcloudalbum.features.album

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.upstream.BandwidthMeter
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter

internal class InlineVideoPlayerDisposer(
    private val player: ExoPlayer,
    private val listener: InlineVideoPlayerListener,
    private val bandwidthMeter: DefaultBandwidthMeter,
    private val bandwidthListener: BandwidthMeter.EventListener,
) : DisposableEffectResult {
    override fun dispose() {
        player.removeListener(listener)
        bandwidthMeter.removeEventListener(bandwidthListener)
        // Release comes last so both listeners are removed while the player is still live, and a
        // released player must not be used again.
        player.release()
    }
}
