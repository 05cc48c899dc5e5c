/*
 * Spacing steps in dp, from 4 up to 64, where xl doubles to xxl.
 */
package com.qualazo.sharedcloudalbum.designsystem

import androidx.compose.ui.unit.dp

object CloudAlbumSpacing {
    val xxs = 4.dp
    val xs = 8.dp
    val sm = 12.dp
    val md = 16.dp
    val ml = 20.dp
    val lg = 24.dp
    val xl = 32.dp
    val xxl = 64.dp
}
