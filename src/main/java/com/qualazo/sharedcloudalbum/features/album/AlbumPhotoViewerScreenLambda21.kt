package com.qualazo.sharedcloudalbum.features.album

import androidx.compose.runtime.Composer
import com.qualazo.sharedcloudalbum.core.AlbumMediaItem
import com.qualazo.sharedcloudalbum.core.SessionStore
import kotlin.jvm.functions.Function2

/**
 * Holds the store, the item and the flags and callbacks for the annotation and verify views.
 * Several callbacks take Any? arguments, so no argument type is checked here.
 */
internal class AlbumPhotoViewerScreenLambda21(
    private val store: SessionStore,
    private val item: AlbumMediaItem,
    private val isAnnotationEditable: Boolean,
    private val isAnnotationInputFocused: Boolean,
    private val isCertificateTrusted: Boolean,
    private val isCompact: Boolean,
    private val isReferenceMedia: Boolean,
    private val isSelectedAnnotationFinalized: Boolean,
    private val timelineTitle: String,
    private val timelineDetail: String,
    private val sourceType: PhotoViewerPayloadHolder.SourceType,
    private val previewState: OriginalPreviewState,
    private val onOpenSimilarGallery: () -> Unit,
    private val onToggleFavorite: () -> Unit,
    private val onEdit: () -> Unit,
    private val onDismissAnnotationSheet: (Any?) -> Unit,
    private val onHideAnnotation: () -> Unit,
    private val onShareMetadata: (Any?) -> Unit,
    private val onShowAnnotation: () -> Unit,
    private val onShowAnnotationVerify: (Any?, Any?) -> Unit,
    private val onCloseAnnotationVerify: (Any?) -> Unit,
    private val backgroundVerifyDragOffsetPx: Int,
    private val annotationBodyScrollState: Int,
    private val imeBottomInsetPx: Int,
) : Function2<Any?, Any?, Any?> {
  /**
   * The order must match albumPhotoViewerLambda21 exactly. Eight Booleans, four () -> Unit
   * callbacks and the three trailing Ints each sit beside same-typed neighbours, so a misordered
   * argument compiles silently. p1 must be a Composer and p2 a non-null Int, or the casts throw.
   */
  override operator fun invoke(p1: Any?, p2: Any?): Any = albumPhotoViewerLambda21(store, item,
      isAnnotationEditable, isAnnotationInputFocused, isCertificateTrusted, isCompact,
      isReferenceMedia, isSelectedAnnotationFinalized, timelineTitle, timelineDetail, sourceType,
      previewState, onOpenSimilarGallery, onToggleFavorite, onEdit, onDismissAnnotationSheet,
      onHideAnnotation, onShareMetadata, onShowAnnotation, onShowAnnotationVerify,
      onCloseAnnotationVerify, backgroundVerifyDragOffsetPx, annotationBodyScrollState,
      imeBottomInsetPx, p1 as Composer, p2 as Int)
}
