/*
 * Lays out album thumbnails as a fixed-column grid of square cells and routes taps and long
 * presses into either opening an item or the caller's selection mode. ThumbnailGrid splits the
 * items into rows and gives each cell equal width, while ThumbnailCell stacks the image, the media
 * overlays, the favorite badge and the selection state in one Box. Selection state is not held
 * here: the caller passes isSelecting and selectedIDs and updates them through the callbacks.
 * SelectionBadge is public and can also be used on its own.
 */
package com.qualazo.sharedcloudalbum.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.qualazo.sharedcloudalbum.R
import com.qualazo.sharedcloudalbum.core.MediaDiskCache
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumFont

/**
 * Renders every item with no lazy loading. The same spacing value separates both rows and columns,
 * so horizontal and vertical gaps always match.
 */
@Composable
fun ThumbnailGrid(
    items: List<ThumbnailGridItem>,
    layout: ThumbnailGridLayout,
    cornerStyle: ThumbnailGridCornerStyle,
    favoriteBadgeRes: Int? = R.drawable.photo_favorited,
    allowsSelection: Boolean = true,
    isSelecting: Boolean = false,
    selectedIDs: Set<Int> = emptySet(),
    selectionColor: Color = Color.Blue,
    onToggleSelect: ((ThumbnailGridItem) -> Unit)? = null,
    onEnterSelection: ((ThumbnailGridItem) -> Unit)? = null,
    onTapItem: ((ThumbnailGridItem) -> Unit)? = null
) {
    val spacing = cornerStyle.itemSpacing(layout)
    val columns = layout.columnCount
    // columnCount must be positive, because chunked throws on a size of zero or less. For example,
    // 7 items with 3 columns give rows of 3, 3 and 1.
    val rows = items.chunked(columns)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = cornerStyle.horizontalPadding),
        verticalArrangement = Arrangement.spacedBy(spacing)
    ) {
        // Each row is a plain Row whose children all use weight(1f), so each cell takes an equal
        // share of the width left after spacing.
        rows.forEach { rowItems ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(spacing),
                verticalAlignment = Alignment.Top
            ) {
                // A cell's selected state comes from looking up its id in selectedIDs, so two
                // items that share an id are shown as selected together.
                rowItems.forEach { item ->
                    Box(modifier = Modifier.weight(1f)) {
                        ThumbnailCell(
                            item = item,
                            cornerRadius = cornerStyle.cornerRadius,
                            favoriteBadgeRes = favoriteBadgeRes,
                            isSelecting = isSelecting,
                            isSelected = selectedIDs.contains(item.id),
                            selectionColor = selectionColor,
                            onTap = {
                                if (isSelecting) {
                                    // While selecting, a tap only toggles the item and never opens
                                    // it.
                                    onToggleSelect?.invoke(item)
                                } else {
                                    // Outside selection mode, a tap goes to onTapItem and has no
                                    // effect if that callback is null.
                                    onTapItem?.invoke(item)
                                }
                            },
                            onLongPress = {
                                if (allowsSelection && !isSelecting) {
                                    // A long press enters selection only when selection is allowed
                                    // and not already active, so long presses during selection do
                                    // nothing.
                                    onEnterSelection?.invoke(item)
                                }
                            }
                        )
                    }
                }
                // Fill the remaining columns of a short last row.
                repeat(columns - rowItems.size) {
                    // With 3 columns and a last row of 1 item, two empty weighted boxes are added
                    // so the lone cell keeps a third of the width instead of stretching.
                    Box(modifier = Modifier.weight(1f))
                }
            }
        }
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun ThumbnailCell(
    item: ThumbnailGridItem,
    cornerRadius: Dp,
    favoriteBadgeRes: Int?,
    isSelecting: Boolean,
    isSelected: Boolean,
    selectionColor: Color,
    onTap: () -> Unit,
    onLongPress: () -> Unit
) {
    // The same shape clips the image and all overlays, so nothing drawn later can spill past the
    // rounded corners.
    val shape = RoundedCornerShape(cornerRadius)
    // Children of this Box are drawn in source order, so each later block paints over the earlier
    // ones. The light background shows wherever no image covers the cell, for example when
    // imageUrl is null.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(1f)
            .clip(shape)
            .background(Color(0xFFF3F6F8))
            .combinedClickable(
                interactionSource = MutableInteractionSource(),
                indication = null,
                onLongClick = onLongPress,
                onClick = onTap
            )
    ) {
        // The cache key combines the item's resourceMd5, the URL and a fixed size tag.
        item.imageUrl?.let { url ->
            CachedMediaImage(
                url = url,
                cacheKey = MediaDiskCache.key(item.resourceMd5, url, "cover400"),
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        }

        // Media fade panel for video/live only; normal photos keep no extra overlay.
        if (showsMediaBadge(item.mediaType)) {
            // The gradient runs from transparent at the top to the darkest shade at the bottom,
            // which keeps the white text labels readable on bright images.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.verticalGradient(
                            listOf(
                                Color.Black.copy(alpha = 0f),
                                Color.Black.copy(alpha = 0.05f),
                                Color.Black.copy(alpha = 0.22f)
                            )
                        )
                    )
            )
        }

        // The duration sits bottom-right for videos and the label sits bottom-left for live items,
        // and the favorite badge placement below relies on these positions.
        when (val media = item.mediaType) {
            is ThumbnailGridItem.MediaType.Video -> {
                Text(
                    text = media.duration,
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(horizontal = 6.dp)
                        .padding(bottom = 4.dp),
                    color = Color.White,
                    style = TextStyle(
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = CloudAlbumFont.family
                    )
                )
            }
            is ThumbnailGridItem.MediaType.Live -> {
                Text(
                    text = "实况",
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(horizontal = 4.dp)
                        .padding(bottom = 4.dp),
                    color = Color.White,
                    style = TextStyle(
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = CloudAlbumFont.family
                    )
                )
            }
            is ThumbnailGridItem.MediaType.Image -> Unit
        }

        // The play icon is centered and drawn above the gradient and labels.
        if (item.mediaType is ThumbnailGridItem.MediaType.Video) {
            Image(
                painter = painterResource(R.drawable.video_play_generated),
                contentDescription = "播放视频",
                modifier = Modifier
                    .align(Alignment.Center)
                    .size(46.dp)
            )
        }

        // The badge is shown only when the item is a favorite and a drawable is supplied, and
        // passing null turns badges off for the whole grid.
        if (item.isFavorite && favoriteBadgeRes != null) {
            // A video's bottom-right corner is taken by its duration, so its badge moves to
            // bottom-left. Live and image items keep the badge bottom-right, clear of the live
            // label.
            val isVideo = item.mediaType is ThumbnailGridItem.MediaType.Video
            Image(
                painter = painterResource(favoriteBadgeRes),
                contentDescription = null,
                modifier = Modifier
                    .align(if (isVideo) Alignment.BottomStart else Alignment.BottomEnd)
                    .padding(
                        start = if (isVideo) 4.dp else 0.dp,
                        end = if (isVideo) 0.dp else 4.dp,
                        bottom = 4.dp
                    )
                    .height(14.dp)
            )
        }

        // The dimming layer is drawn after the badges and labels, so it darkens them as well.
        if (isSelected) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.25f))
            )
        }

        // The badge appears on every cell during selection, selected or not, and it sits above the
        // dimming layer so it is not darkened.
        if (isSelecting) {
            SelectionBadge(
                isSelected = isSelected,
                selectionColor = selectionColor,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 4.dp, end = 4.dp),
                size = 22.dp
            )
        }
    }
}

@Composable
fun SelectionBadge(
    isSelected: Boolean,
    selectionColor: Color,
    modifier: Modifier = Modifier,
    size: Dp = 22.dp
) {
    // The fill fades between selectionColor and a translucent black whenever isSelected changes,
    // rather than switching at once.
    val background by animateColorAsState(
        targetValue = if (isSelected) selectionColor else Color.Black.copy(alpha = 0.2f),
        label = "selectionBadge"
    )
    // Only the unselected state gets the white ring. The selected state is marked by the solid
    // color and the check mark.
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(background)
            .then(
                if (!isSelected) Modifier.border(1.5.dp, Color.White, CircleShape) else Modifier
            ),
        contentAlignment = Alignment.Center
    ) {
        if (isSelected) {
            // The check mark is half the badge size, so the default 22dp badge gets an 11dp icon.
            Icon(
                imageVector = Icons.Default.Check,
                contentDescription = null,
                modifier = Modifier.size(size / 2),
                tint = Color.White
            )
        }
    }
}

/**
 * Decides whether a cell gets the dark gradient overlay.
 */
private fun showsMediaBadge(type: ThumbnailGridItem.MediaType): Boolean {
    // This when is an expression with no else branch, so the compiler requires every MediaType
    // case to be listed here.
    return when (type) {
        is ThumbnailGridItem.MediaType.Video,
        is ThumbnailGridItem.MediaType.Live -> true
        is ThumbnailGridItem.MediaType.Image -> false
    }
}
