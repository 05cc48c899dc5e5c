package com.qualazo.sharedcloudalbum.features.album

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/**
 * Holds every argument so the call can be replayed later with a fresh Composer and p2.
 */
class AlbumMemberSheetLambda3(
    val text: String,
    val number: Int,
    val flag: Boolean,
    val modifier: Modifier,
    val flag2: Boolean,
    val onClick: () -> Unit,
    val changed: Int,
    val changed1: Int,
) : (Composer?, Int) -> Any? {
    
    /**
     * Returns whatever albumMemberSheetLambda3 returns; the stored values are passed unchanged.
     */
    override fun invoke(p1: Composer?, p2: Int): Any? {
        return albumMemberSheetLambda3(text, number, flag, modifier, flag2, onClick, changed, changed1, p1, p2)
    }
}
