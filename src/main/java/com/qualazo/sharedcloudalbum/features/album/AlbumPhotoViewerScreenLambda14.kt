package com.qualazo.sharedcloudalbum.features.album

import androidx.compose.runtime.Composer
import com.qualazo.sharedcloudalbum.core.AlbumMediaItem
import kotlin.jvm.functions.Function2

/**
 * Captures everything the viewer body needs, so a caller supplies only the Composer and the Int at
 * invoke time. Every field is fixed at construction.
 */
internal class AlbumPhotoViewerScreenLambda14(
    private val item: AlbumMediaItem,
    private val sourceType: PhotoViewerPayloadHolder.SourceType,
    private val showBasicInfo: Boolean,
    private val hasOriginalData: Boolean,
    private val showMeta: Boolean,
    private val isPreviewingOriginal: Boolean,
    private val showAnnotationSheet: Boolean,
    private val forceHideSystemBars: Boolean,
    private val certificateQrValue: String,
    private val certificateQrSize: Int,
    private val reviewFavoriteEnabled: Boolean,
    private val onSelectAnnotationPhoto: () -> Unit,
    private val onMediaDoubleTap: () -> Unit,
    private val onDeleteTap: () -> Unit,
    private val onShareTap: () -> Unit,
    private val onQrPrompt: () -> Unit,
    private val topReservedPx: Int,
    private val bottomReservedPx: Int,
) : Function2<Any?, Any?, Any?> {
  /**
   * p1 must be a Composer and p2 a non-null Int, or the casts throw. The order must match
   * albumPhotoViewerLambda14's parameters: many neighbours share Boolean, Int or () -> Unit types,
   * so a swap still compiles.
   */
  override operator fun invoke(p1: Any?, p2: Any?): Any = albumPhotoViewerLambda14(item, sourceType,
      showBasicInfo, hasOriginalData, showMeta, isPreviewingOriginal, showAnnotationSheet,
      forceHideSystemBars, certificateQrValue, certificateQrSize, reviewFavoriteEnabled,
      onSelectAnnotationPhoto, onMediaDoubleTap, onDeleteTap, onShareTap, onQrPrompt,
      topReservedPx, bottomReservedPx, p1 as Composer, p2 as Int)
}
