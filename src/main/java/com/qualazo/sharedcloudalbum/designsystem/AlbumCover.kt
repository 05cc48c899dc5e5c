/*
 * Maps a string to one of six two-color pairs, and the same string always gets the same pair.
 */
package com.qualazo.sharedcloudalbum.designsystem

import androidx.compose.ui.graphics.Color

object AlbumCover {
    val palettes = listOf(
        listOf(Color(0xFF4F8BFF), Color(0xFF2F80ED)),
        listOf(Color(0xFF22C7A9), Color(0xFF12B886)),
        listOf(Color(0xFFFFB454), Color(0xFFF59F00)),
        listOf(Color(0xFFB06BFF), Color(0xFF7C3AED)),
        listOf(Color(0xFFFF8FA3), Color(0xFFF06595)),
        listOf(Color(0xFF4DD4F7), Color(0xFF22B8CF))
    )

    fun colors(code: String): List<Color> {
        // The remainder is taken before abs, which keeps the index in 0..5. For example, a hash of
        // -7 gives -1, then 1.
        val index = kotlin.math.abs(code.hashCode() % palettes.size)
        return palettes[index]
    }
}
