/*
 * Defines the two grid corner styles and derives from each the thumbnail corner radius, the outer
 * horizontal padding and the gap between cells.
 */
package com.qualazo.sharedcloudalbum.components

import androidx.compose.ui.unit.dp

sealed interface ThumbnailGridCornerStyle {

    /** 缩略图为正方形，网格间距紧凑。 */
    data object Square : ThumbnailGridCornerStyle

    /** 缩略图圆角，网格外留边距。 */
    data class Rounded(val radius: androidx.compose.ui.unit.Dp = 8.dp) : ThumbnailGridCornerStyle

    val cornerRadius: androidx.compose.ui.unit.Dp
        get() = when (this) {
            is Square -> 0.dp
            is Rounded -> radius
        }

    val horizontalPadding: androidx.compose.ui.unit.Dp
        get() = when (this) {
            is Square -> 0.dp
            is Rounded -> 12.dp
        }

    /**
     * Square gaps are always 2dp. Rounded gaps are 8dp for the THREE layout and 4dp for any other
     * layout.
     */
    fun itemSpacing(layout: ThumbnailGridLayout): androidx.compose.ui.unit.Dp = when (this) {
        is Square -> 2.dp
        is Rounded -> if (layout == ThumbnailGridLayout.THREE) 8.dp else 4.dp
    }
}
