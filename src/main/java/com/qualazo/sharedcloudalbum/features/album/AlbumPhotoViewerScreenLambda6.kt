package com.qualazo.sharedcloudalbum.features.album

import androidx.compose.runtime.Composer
import androidx.navigation.NavHostController
import com.qualazo.sharedcloudalbum.core.SessionStore
import kotlin.jvm.functions.Function2

/**
 * albums and deletedIds are star-projected, so their element types are not checked here.
 * colorScheme and typography are carried as Int.
 */
internal class AlbumPhotoViewerScreenLambda6(
    private val navController: NavHostController,
    private val store: SessionStore,
    private val albums: List<*>,
    private val targetIndex: Int,
    private val deletedIds: Set<*>,
    private val canFavorite: Boolean,
    private val showErrorState: Boolean,
    private val showEmptyState: Boolean,
    private val canManage: Boolean,
    private val sourceType: PhotoViewerPayloadHolder.SourceType,
    private val colorScheme: Int,
    private val typography: Int,
    private val isWideScreen: Boolean,
    private val infoAnchorWindowX: String,
    private val infoAnchorWindowY: String,
    private val reviewSimilarCount: Int,
    private val reviewSnackColor: Int,
    private val reviewSnackTextColor: Int,
) : Function2<Any?, Any?, Any?> {
  /**
   * Forwards every field in declared order. Adjacent Booleans, Ints and the two anchor Strings
   * would still compile if swapped. p1 must be a Composer and p2 a non-null Int.
   */
  override operator fun invoke(p1: Any?, p2: Any?): Any = albumPhotoViewerLambda6(navController,
      store, albums, targetIndex, deletedIds, canFavorite, showErrorState, showEmptyState,
      canManage, sourceType, colorScheme, typography, isWideScreen,
      infoAnchorWindowX, infoAnchorWindowY, reviewSimilarCount, reviewSnackColor,
      reviewSnackTextColor, p1 as Composer, p2 as Int)
}
