/*
 * Corner radius constants in dp, rising from 4 (compact) to 22 (sheet) in declaration order.
 */
package com.qualazo.sharedcloudalbum.designsystem

import androidx.compose.ui.unit.dp

object CloudAlbumRadius {
    val compact = 4.dp
    val thumb = 6.dp
    val control = 8.dp
    val cover = 10.dp
    val benefit = 12.dp
    val card = 14.dp
    val profileModule = 20.dp
    val sheet = 22.dp
}
