/*
 * Describes one bottom action: icon, label, optional icon tint, label color and click callback.
 */
package com.qualazo.sharedcloudalbum.components

import androidx.compose.ui.graphics.Color

data class BottomActionItem(
    val iconRes: Int,
    val title: String,
    val iconTint: Color? = null,
    val titleColor: Color,
    val action: () -> Unit
)
