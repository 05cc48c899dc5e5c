/*
 * Shared Compose building blocks for the album screens: a screen scaffold with an optional 44 dp
 * title bar above a scrolling padded column, loading placeholders (a pulsing skeleton list and a
 * spinner), an error view with a retry pill, a toast bubble and its timer, an avatar that resolves
 * and caches its image URL, and modifiers for translucent circular backgrounds. The toast pieces
 * work together: rememberToastState restarts its timer each time the state's message changes, and
 * CloudAlbumToast draws nothing while the text is null. The avatar reads AvatarUrlCache
 * synchronously so a known URL draws at once, then fills the cache from CloudAlbumService on a
 * miss.
 */
package com.qualazo.sharedcloudalbum.designsystem

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage

import com.qualazo.sharedcloudalbum.R
import com.qualazo.sharedcloudalbum.components.CachedMediaImage
import com.qualazo.sharedcloudalbum.core.CloudAlbumService
import com.qualazo.sharedcloudalbum.core.MediaDiskCache

import kotlinx.coroutines.delay

/**
 * Stacks an optional title bar over a content column that fills the rest of the screen. The title
 * bar's horizontal padding is always CloudAlbumSpacing.md; horizontalPadding only affects the
 * content. titleInLeading picks CloudAlbumFont.title instead of heading for the title text. When
 * showTitle is false, leading and trailing are never invoked.
 */
@Composable
fun CloudAlbumScreen(
    title: String,
    titleInLeading: Boolean = false,
    showTitle: Boolean = true,
    contentSpacing: Dp = CloudAlbumSpacing.md,
    horizontalPadding: Dp = CloudAlbumSpacing.md,
    backgroundColor: Color = CloudAlbumColor.background,
    leading: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .background(backgroundColor),
    ) {
        if (showTitle) {
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .height(44.dp)
                        .background(backgroundColor)
                        .padding(horizontal = CloudAlbumSpacing.md),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Leading content and title sit in their own row so they stay grouped,
                // CloudAlbumSpacing.xs apart, at the start edge.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(CloudAlbumSpacing.xs),
                ) {
                    leading?.invoke()
                    Text(
                        text = title,
                        style =
                            if (titleInLeading) {
                                CloudAlbumFont.title
                            } else {
                                CloudAlbumFont.heading
                            },
                        color = CloudAlbumColor.textPrimary,
                    )
                }
                // The weighted spacer takes all leftover width, which pushes trailing to the end
                // edge regardless of title length.
                Spacer(Modifier.weight(1f))
                trailing?.invoke()
            }
        }
        // verticalScroll comes before both paddings, so the padding scrolls with the content and
        // the bottom xl padding leaves room after the last item instead of staying fixed on
        // screen.
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .background(backgroundColor)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = horizontalPadding)
                    .padding(bottom = CloudAlbumSpacing.xl),
            verticalArrangement = Arrangement.spacedBy(contentSpacing),
            content = content,
        )
    }
}

/**
 * Shows count placeholder cards while albums load; count 0 draws an empty column.
 */
@Composable
fun AlbumCardSkeletonList(count: Int = 6) {
    val transition = rememberInfiniteTransition(label = "skeleton")
    // A single transition drives alpha for the whole column, so every card pulses in step: opacity
    // goes from 1 to 0.45 over 900 ms and back, repeating until the list leaves composition.
    val alpha by transition.animateFloat(
        initialValue = 1f,
        targetValue = 0.45f,
        animationSpec = infiniteRepeatable(tween(900), RepeatMode.Reverse),
        label = "skeletonAlpha",
    )
    Column(
        modifier = Modifier.fillMaxWidth().alpha(alpha),
        verticalArrangement = Arrangement.spacedBy(CloudAlbumSpacing.sm),
    ) {
        repeat(count) {
            SkeletonCard()
        }
    }
}

/**
 * Mirrors an album card row: a 96×76 dp cover block and three text bars of 132, 184 and 96 dp
 * width.
 */
@Composable
private fun SkeletonCard() {
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(CloudAlbumRadius.card))
                .background(CloudAlbumColor.surface)
                .padding(CloudAlbumSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(CloudAlbumSpacing.md),
    ) {
        Box(
            modifier =
                Modifier
                    .size(96.dp, 76.dp)
                    .clip(RoundedCornerShape(CloudAlbumRadius.cover))
                    .background(CloudAlbumColor.gray200),
        )
        Column(verticalArrangement = Arrangement.spacedBy(CloudAlbumSpacing.xs)) {
            SkeletonLine(width = 132.dp, height = 14.dp)
            SkeletonLine(width = 184.dp, height = 11.dp)
            SkeletonLine(width = 96.dp, height = 11.dp)
        }
    }
}

/**
 * CircleShape on a non-square box rounds the short sides fully, so a 132×14 dp box becomes a
 * capsule with 7 dp end radii.
 */
@Composable
private fun SkeletonLine(
    width: Dp,
    height: Dp,
) {
    Box(
        modifier =
            Modifier
                .size(width, height)
                .clip(CircleShape)
                .background(CloudAlbumColor.gray100),
    )
}

/**
 * Centered spinner with a caption; the default title is used when callers pass none.
 */
@Composable
fun LoadingStateView(title: String = "加载中…") {
    Column(
        modifier = Modifier.fillMaxWidth().padding(CloudAlbumSpacing.xl),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(CloudAlbumSpacing.sm),
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(28.dp),
            color = CloudAlbumColor.primary,
        )
        Text(
            text = title,
            style = CloudAlbumFont.caption,
            color = CloudAlbumColor.textSecondary,
        )
    }
}

/**
 * Stacks icon, title, subtitle and a retry pill in a centered column; with no icon a warning emoji
 * is drawn in its place.
 */
@Composable
fun ErrorStateView(
    title: String,
    subtitle: String,
    icon: ImageVector? = null,
    onRetry: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(CloudAlbumSpacing.xl),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(CloudAlbumSpacing.sm),
    ) {
        if (icon != null) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                tint = CloudAlbumColor.textTertiary,
                modifier = Modifier.size(34.dp),
            )
        } else {
            Text(
                text = "⚠️",
                style = CloudAlbumFont.title2,
            )
        }
        Text(
            text = title,
            style = CloudAlbumFont.heading,
            color = CloudAlbumColor.textPrimary,
        )
        Text(
            text = subtitle,
            style = CloudAlbumFont.body,
            color = CloudAlbumColor.textSecondary,
            textAlign = TextAlign.Center,
        )
        // Modifier order shapes the pill: the top padding comes before clip, so it stays a
        // transparent gap outside the tap area. clip and background precede plainClickable, so the
        // whole filled pill responds to taps. The horizontal padding comes after the click, so it
        // widens both the pill and its hit area around the label.
        Box(
            modifier =
                Modifier
                    .padding(top = CloudAlbumSpacing.xs)
                    .clip(CircleShape)
                    .background(CloudAlbumColor.primary)
                    .plainClickable(onClick = onRetry)
                    .padding(horizontal = CloudAlbumSpacing.lg)
                    .height(36.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = "重试",
                style = CloudAlbumFont.labelStrong,
                color = CloudAlbumColor.textPrimary,
            )
        }
    }
}

/**
 * Draws one translucent dark capsule holding the message; the caller decides where it sits on
 * screen.
 */
@Composable
fun CloudAlbumToast(text: String?) {
    // Null means no toast, and returning early leaves nothing in the layout.
    if (text == null) return
    // The bottom padding sits before clip, so it is a clear margin below the bubble and not part
    // of the dark fill.
    Box(
        modifier =
            Modifier
                .padding(bottom = CloudAlbumSpacing.xl)
                .clip(CircleShape)
                .background(CloudAlbumColor.gray900.copy(alpha = 0.92f))
                .padding(horizontal = CloudAlbumSpacing.md, vertical = CloudAlbumSpacing.sm),
        contentAlignment = Alignment.TopStart,
    ) {
        Text(
            text = text,
            color = Color.White,
            style = CloudAlbumFont.bodyMedium,
        )
    }
}

// Hides the current message after 1.8 s unless a newer one has replaced it meanwhile.
@Composable
fun rememberToastState(): ToastState {
    val toast = remember { ToastState() }
    // Keyed on the message, so a new message cancels the pending delay coroutine and starts a
    // fresh 1800 ms wait.
    LaunchedEffect(toast.message) {
        // A null message has nothing to time, so the effect ends without reading a token.
        toast.message ?: return@LaunchedEffect
        // The token is read before waiting and handed to clear afterwards.
        val token = toast.currentToken()
        delay(1800)
        toast.clear(token)
    }
    return toast
}

/**
 * Draw order by priority: the resolved remote image, then fallbackText on a primary-colored
 * circle, then the bundled default avatar.
 */
@Composable
fun CloudAlbumAvatar(
    headImg: String,
    size: Dp = 52.dp,
    fallbackText: String = "",
) {
    // Keyed on headImg so a new value resets the state. Seeding it from the cache lets a known URL
    // draw on first composition, before the effect runs.
    var resolvedUrl by remember(headImg) {
        mutableStateOf(AvatarUrlCache.url(headImg.trim()))
    }
    LaunchedEffect(headImg) {
        val trimmed = headImg.trim()
        // A blank headImg clears the URL, so the fallback text or default image shows.
        if (trimmed.isEmpty()) {
            resolvedUrl = null
            return@LaunchedEffect
        }
        // Checked again inside the effect because another avatar may have filled the cache since
        // this one was remembered.
        val cached = AvatarUrlCache.url(trimmed)
        if (cached != null) {
            resolvedUrl = cached
            return@LaunchedEffect
        }
        val resolved = CloudAlbumService.resolveAvatarUrl(trimmed)
        AvatarUrlCache.set(resolved, trimmed)
        resolvedUrl = resolved
    }
    Box(
        modifier = Modifier.size(size).clip(CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        when {
            resolvedUrl != null -> {
                // resolvedUrl is a delegated var, so Kotlin cannot smart-cast it after the null
                // check and !! is needed. The disk key combines the untrimmed headImg, the URL and
                // an "avatar200" tag.
                val key = MediaDiskCache.key(headImg, resolvedUrl!!, "avatar200")
                CachedMediaImage(
                    resolvedUrl!!,
                    key,
                    Modifier.fillMaxSize(),
                    ContentScale.Crop,
                )
            }
            fallbackText.isNotEmpty() -> {
                Box(
                    modifier = Modifier.fillMaxSize().background(CloudAlbumColor.primary),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = fallbackText,
                        style = CloudAlbumFont.bodyStrong,
                        color = CloudAlbumColor.textPrimary,
                    )
                }
            }
            else -> {
                AsyncImage(
                    model = R.drawable.default_avatar,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
        }
    }
}

// Clickable without a visual press indication.
fun Modifier.plainClickable(
    enabled: Boolean = true,
    onClick: () -> Unit,
): Modifier =
    clickable(
        interactionSource = MutableInteractionSource(),
        indication = null,
        enabled = enabled,
        onClick = onClick,
    )

/**
 * Dark translucent circle with a faint white hairline; the border uses the same CircleShape as the
 * clip so it follows the clipped edge.
 */
fun Modifier.darkCircleGlassBackground(): Modifier =
    clip(CircleShape)
        .background(CloudAlbumColor.gray900.copy(alpha = 0.92f))
        .border(0.5.dp, Color.White.copy(alpha = 0.14f), CircleShape)

/**
 * Draws exactly the same fill and border as darkCircleGlassBackground. On a wide element
 * CircleShape already gives capsule ends.
 */
fun Modifier.darkCapsuleGlassBackground(): Modifier =
    clip(CircleShape)
        .background(CloudAlbumColor.gray900.copy(alpha = 0.92f))
        .border(0.5.dp, Color.White.copy(alpha = 0.14f), CircleShape)

/**
 * Light variant: a 72% white fill with a 35% white hairline, for controls over dark imagery.
 */
fun Modifier.circleGlassBackground(): Modifier =
    clip(CircleShape)
        .background(Color.White.copy(alpha = 0.72f))
        .border(0.5.dp, Color.White.copy(alpha = 0.35f), CircleShape)
