package com.qualazo.sharedcloudalbum.features.album

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/**
 * Holds every argument so the call can be replayed later with a fresh Composer and p2 flags.
 */
class AlbumMemberSheetLambda4(
    val text: String,
    val flag1: Boolean,
    val flag2: Boolean,
    val flag3: Boolean,
    val modifier: Modifier,
    val onClick: () -> Unit,
    val changed: Int,
    val changed1: Int,
) : (Composer?, Int) -> Any? {
    
    /**
     * Returns whatever albumMemberSheetLambda4 returns; the stored values are passed unchanged.
     */
    override fun invoke(p1: Composer?, p2: Int): Any? {
        return albumMemberSheetLambda4(text, flag1, flag2, flag3, modifier, onClick, changed, changed1, p1, p2)
    }
}
