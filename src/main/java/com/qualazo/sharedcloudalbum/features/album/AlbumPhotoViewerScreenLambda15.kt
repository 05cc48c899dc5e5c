package com.qualazo.sharedcloudalbum.features.album

import androidx.compose.runtime.Composer
import com.qualazo.sharedcloudalbum.core.AlbumMediaItem
import kotlin.jvm.functions.Function2

/**
 * Values are fixed at construction; invoke forwards them unchanged.
 */
internal class AlbumPhotoViewerScreenLambda15(
    private val item: AlbumMediaItem,
    private val showBasicInfo: Boolean,
    private val previewState: OriginalPreviewState,
    private val onReviewFavoriteChange: () -> Unit,
    private val onOpenQrPrompt: () -> Unit,
    private val onClose: () -> Unit,
    private val verticalPadding: Int,
) : Function2<Any?, Any?, Any?> {
  /**
   * Throws unless p1 is a Composer and p2 a non-null Int.
   */
  override operator fun invoke(p1: Any?, p2: Any?): Any = albumPhotoViewerLambda15(item,
      showBasicInfo, previewState, onReviewFavoriteChange, onOpenQrPrompt, onClose,
      verticalPadding, p1 as Composer, p2 as Int)
}
