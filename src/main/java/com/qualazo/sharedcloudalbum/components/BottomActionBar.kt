/*
 * Renders three kinds of bottom bar, all placed inside one shared container: a white full-width
 * column with a 1dp divider on top and a padded row below it. The row hands its RowScope to each
 * caller, so the caller can size its children with weight. BottomActionBar shows one to three
 * fixed-width icon buttons, then a pill-shaped primary button that fills the remaining width.
 * BottomPrimaryButtonBar shows only that pill. BottomIconBar spreads icon buttons evenly, and
 * switches to a horizontally scrolling strip once there are more than five.
 */
package com.qualazo.sharedcloudalbum.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumFont
import com.qualazo.sharedcloudalbum.designsystem.plainClickable

@Composable
fun BottomActionBar(
    actions: List<BottomActionItem>,
    primaryTitle: String,
    primaryBackgroundColor: Color = Color(red = 0.082f, green = 0.733f, blue = 0.361f),
    primaryForegroundColor: Color = Color.White,
    primaryAction: () -> Unit
) {
    // require throws IllegalArgumentException during composition for an empty list or for four or
    // more items, so callers must keep the count within 1..3.
    require(actions.size in 1..3) { "actions 数量须在 1~3 之间" }

    BottomBarContainer {
        // The icons sit in an inner Row with no spacing, each 48dp wide. On a 360dp screen with
        // three icons, the pill gets 360 - 32 padding - 144 icons - 8 gap = 176dp.
        Row(verticalAlignment = Alignment.CenterVertically) {
            actions.forEach { item ->
                ActionButton(item = item, modifier = Modifier.width(48.dp))
            }
        }
        // weight(1f) is available only because the container's content lambda runs in RowScope.
        // The clip is applied before the background so the fill is drawn pill-shaped.
        Box(
            modifier = Modifier
                .weight(1f)
                .height(48.dp)
                .clip(CircleShape)
                .background(primaryBackgroundColor)
                .plainClickable(onClick = primaryAction),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = primaryTitle,
                style = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Bold, fontFamily = CloudAlbumFont.family),
                color = primaryForegroundColor
            )
        }
    }
}

/**
 * With no icons, the pill's weight gives it the full row width minus the 32dp of horizontal
 * padding.
 */
@Composable
fun BottomPrimaryButtonBar(
    title: String,
    backgroundColor: Color = Color(red = 0.082f, green = 0.733f, blue = 0.361f),
    foregroundColor: Color = Color.White,
    action: () -> Unit
) {
    BottomBarContainer {
        Box(
            modifier = Modifier
                .weight(1f)
                .height(48.dp)
                .clip(CircleShape)
                .background(backgroundColor)
                .plainClickable(onClick = action),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = title,
                style = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Bold, fontFamily = CloudAlbumFont.family),
                color = foregroundColor
            )
        }
    }
}

@Composable
fun BottomIconBar(
    actions: List<BottomActionItem>
) {
    // Only an empty list is rejected; unlike BottomActionBar, there is no upper limit on the
    // count.
    require(actions.isNotEmpty()) { "actions 不能为空" }

    BottomBarContainer {
        // Up to five items each take weight(1f) directly in the container row, so they split the
        // width evenly, with 8dp gaps between them.
        if (actions.size <= 5) {
            actions.forEach { item ->
                ActionButton(item = item, modifier = Modifier.weight(1f))
            }
        } else {
            // The scrolling Row is itself weighted so that its viewport is bounded by the
            // container width. Six 64dp items with 8dp gaps need 6*64 + 5*8 = 424dp, so they
            // scroll on narrower screens.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                actions.forEach { item ->
                    ActionButton(item = item, modifier = Modifier.width(64.dp))
                }
            }
        }
    }
}

@Composable
private fun ActionButton(
    item: BottomActionItem,
    modifier: Modifier
) {
    Column(
        modifier = modifier.plainClickable(onClick = item.action),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(3.dp)
    ) {
        // A null contentDescription leaves the icon out of accessibility, so the title below it
        // carries the meaning. A null iconTint keeps the drawable's own colors.
        Image(
            painter = painterResource(item.iconRes),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            colorFilter = item.iconTint?.let { ColorFilter.tint(it) }
        )
        Text(
            text = item.title,
            style = TextStyle(fontSize = 11.sp, fontFamily = CloudAlbumFont.family),
            color = item.titleColor
        )
    }
}

@Composable
private fun BottomBarContainer(content: @Composable RowScope.() -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(Color(0xFFF5F5F5))
        )
        // Padding runs top 8dp, then the navigation bar inset, then 8dp at the bottom, so the
        // buttons end 8dp above the system bar. The white background on the outer Column still
        // extends behind the system bar.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .padding(top = 8.dp)
                .navigationBarsPadding()
                .padding(bottom = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            content()
        }
    }
}
