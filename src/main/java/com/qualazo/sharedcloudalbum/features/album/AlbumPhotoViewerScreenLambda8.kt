package com.qualazo.sharedcloudalbum.features.album

import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.Color
import kotlin.jvm.functions.Function2

/**
 * indicatorColor may be null and is forwarded as null.
 */
internal class AlbumPhotoViewerScreenLambda8(
    private val tab: String,
    private val messages: Int,
    private val animatedProgress: Float,
    private val reviewQuizFailed: Boolean,
    private val quizExpanded: Boolean,
    private val indicatorColor: Color?,
    private val onOpenAnnotation: () -> Unit,
    private val topLeftRadius: Int,
    private val topRightRadius: Int,
) : Function2<Any?, Any?, Any?> {
  /**
   * topLeftRadius and topRightRadius are both Int, so swapping them compiles. The casts throw on a
   * non-Composer p1 or a null p2.
   */
  override operator fun invoke(p1: Any?, p2: Any?): Any = albumPhotoViewerLambda8(tab, messages,
      animatedProgress, reviewQuizFailed, quizExpanded, indicatorColor, onOpenAnnotation,
      topLeftRadius, topRightRadius, p1 as Composer, p2 as Int)
}
