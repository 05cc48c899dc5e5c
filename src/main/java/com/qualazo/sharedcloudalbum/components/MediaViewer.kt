/*
 * Shows a full-screen, swipeable list of images and videos over black, with a page counter and the
 * current item's title and subtitle at the top. Each page picks its content by type: images go
 * through CachedMediaImage, and videos get a VideoMediaPage with its own ExoPlayer. The pager's
 * current page is the one piece of shared state. It drives the counter and captions, and it is
 * passed to each video page as isCurrent, so only the page on screen plays.
 */
package com.qualazo.sharedcloudalbum.components

import android.os.Handler
import android.os.Looper
import android.view.TextureView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.upstream.BandwidthMeter
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import com.qualazo.sharedcloudalbum.core.AlbumMediaItem
import com.qualazo.sharedcloudalbum.core.MediaDiskCache
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumFont
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumSpacing
import com.qualazo.sharedcloudalbum.designsystem.darkCircleGlassBackground

// Full-screen pager over images and videos: a tap on an image closes it, back closes it too.
@Composable
fun MediaViewer(items: List<MediaViewerItem>, initialIndex: Int, onDismiss: () -> Unit) {
    // The page count lambda is read again as items changes, while initialIndex only sets the first
    // page when the state is created.
    val pagerState = rememberPagerState(initialIndex) { items.size }
    BackHandler(onBack = onDismiss)
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // Pages are keyed by item id, so a page's remembered state, such as its player, follows
        // its item if the list is reordered or changes size.
        HorizontalPager(pagerState, Modifier.fillMaxSize(), key = { items[it].id }) { page ->
            when (val content = items[page].content) {
                is MediaViewerContent.Image -> CachedMediaImage(
                    content.url,
                    MediaDiskCache.key(content.resourceMd5, content.url, "cover400"),
                    Modifier.fillMaxSize().pointerInput(Unit) { detectDismissTaps(onDismiss) },
                    ContentScale.Fit,
                )
                is MediaViewerContent.Video -> VideoMediaPage(content, page == pagerState.currentPage)
            }
        }
        // getOrNull returns null if currentPage is past the end of the list, so the captions are
        // skipped instead of throwing.
        val current = items.getOrNull(pagerState.currentPage)
        Column(Modifier.align(Alignment.TopCenter).statusBarsPadding().padding(CloudAlbumSpacing.md), horizontalAlignment = Alignment.CenterHorizontally) {
            // The page index starts at 0, so on the first of five items this reads 1/5.
            Text("${pagerState.currentPage + 1}/${items.size}", style = CloudAlbumFont.bodyMedium, color = Color.White)
            // The title and subtitle each show only when non-null, in dimmed white.
            current?.title?.let { Text(it, style = CloudAlbumFont.caption, color = Color.White.copy(alpha = 0.72f)) }
            current?.subtitle?.let { Text(it, style = CloudAlbumFont.caption, color = Color.White.copy(alpha = 0.72f)) }
        }
    }
}

// One video page: plays while it is the current page; taps pause or play, the corner button mutes.
@Composable
private fun VideoMediaPage(content: MediaViewerContent.Video, isCurrent: Boolean) {
    // All of the page's UI state is remembered per page, so swiping away and back to a composed
    // page keeps it.
    val context = LocalContext.current
    // In this file, loaded, started, isLoading, playingTime and isPlaying are written only by
    // VideoMediaPageListener and the isCurrent effect below.
    val loaded = remember { mutableStateOf(false) }
    val started = remember { mutableStateOf(false) }
    val isLoading = remember { mutableStateOf(false) }
    val playingTime = remember { mutableLongStateOf(0L) }
    val isPlaying = remember { mutableStateOf(false) }
    val isMuted = remember { mutableStateOf(false) }
    // This is the last measured download speed in bytes per millisecond, which is about KB/s.
    val speedKbps = remember { mutableIntStateOf(0) }
    // The bandwidth meter is a process-wide singleton, so every video page adds its listener to
    // the same meter.
    val bandwidthMeter = remember { DefaultBandwidthMeter.getSingletonInstance(context) }
    // A new player is built and prepared whenever the URL changes. Because it is prepared right
    // away, loading starts even on a page that is composed but not current.
    val player = remember(content.url) {
        ExoPlayer.Builder(context).setBandwidthMeter(bandwidthMeter).build().apply {
            setMediaItem(MediaItem.fromUri(content.url))
            prepare()
        }
    }
    // This is keyed on the player, so a rebuilt player gets fresh listeners. The returned
    // VideoPlayerDisposable is the effect's dispose result, run when the key changes or the page
    // leaves composition.
    DisposableEffect(player) {
        val listener = VideoMediaPageListener(player, loaded, started, isLoading, playingTime, isPlaying)
        // The elapsedMs > 0 guard avoids dividing by zero. For example, 500000 bytes over 2000 ms
        // gives 250, shown as 250KB/s.
        val bandwidthListener = BandwidthMeter.EventListener { elapsedMs, bytes, _ -> if (elapsedMs > 0) speedKbps.intValue = (bytes / elapsedMs).toInt() }
        player.addListener(listener)
        // Meter events are posted to the main looper, so the Compose state is written on the main
        // thread.
        bandwidthMeter.addEventListener(Handler(Looper.getMainLooper()), bandwidthListener)
        VideoPlayerDisposable(player, listener, bandwidthMeter, bandwidthListener)
    }
    // This reruns on every change of isCurrent: the page plays when it becomes current and pauses
    // when swiped away. started only ever turns true.
    LaunchedEffect(isCurrent) {
        if (isCurrent) player.play() else player.pause()
        if (isCurrent) started.value = true
    }
    Box(Modifier.fillMaxSize()) {
        // The TextureView is handed to the player once, when the view is created. Taps on it go to
        // detectPlayPauseTaps with the same player.
        AndroidView(
            factory = { TextureView(it).also(player::setVideoTextureView) },
            modifier = Modifier.fillMaxSize().pointerInput(player) { detectPlayPauseTaps(player) },
        )
        // The preview image covers the video until loaded turns true, and only when previewUrl is
        // present.
        if (!loaded.value) {
            content.previewUrl?.let { CachedMediaImage(it, MediaDiskCache.key(content.resourceMd5, it, "cover400"), Modifier.fillMaxSize(), ContentScale.Fit) }
        }
        // The spinner and speed show until the first load and again whenever isLoading is true,
        // for example while buffering after a seek.
        if (!loaded.value || isLoading.value) {
            Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                CircularProgressIndicator(Modifier.size(28.dp), color = Color.White)
                Text("${speedKbps.intValue}KB/s", style = CloudAlbumFont.caption, color = Color.White)
            }
        }
        // playingTime is in milliseconds and is cut to whole seconds, so 65400 ms passes 65. At
        // zero the text is empty, but it stays in the layout.
        Text(
            if (playingTime.longValue > 0) AlbumMediaItem.formatDuration((playingTime.longValue / 1000).toInt()) else "",
            Modifier.align(Alignment.BottomStart).padding(CloudAlbumSpacing.lg),
            style = CloudAlbumFont.caption,
            color = Color.White,
        )
        // This is a 40 dp round button in the bottom-right corner. detectMuteTaps gets both the
        // player and isMuted.
        Box(
            Modifier.align(Alignment.BottomEnd).padding(CloudAlbumSpacing.lg).size(40.dp).darkCircleGlassBackground()
                .pointerInput(player) { detectMuteTaps(player, isMuted) },
            contentAlignment = Alignment.Center,
        ) {
            // The icon follows isMuted. The content description is the same in both states.
            Icon(if (isMuted.value) Icons.AutoMirrored.Filled.VolumeOff else Icons.AutoMirrored.Filled.VolumeUp, "静音", tint = Color.White)
        }
    }
}
