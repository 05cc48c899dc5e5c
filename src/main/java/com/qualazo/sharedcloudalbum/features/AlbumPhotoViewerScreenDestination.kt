/*
 * Builds the photo viewer screen from two sources. The starting photo id comes from the back-stack
 * entry's string argument, and the media list, permissions and paging state come from the shared
 * PhotoViewerPayloadHolder. When a payload field is missing, or the whole payload is null, that
 * field falls back to a fixed default.
 */
package com.qualazo.sharedcloudalbum.features

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.qualazo.sharedcloudalbum.core.SessionStore
import com.qualazo.sharedcloudalbum.features.album.AlbumPhotoViewerScreen
import com.qualazo.sharedcloudalbum.features.album.PhotoViewerPayloadHolder

class AlbumPhotoViewerScreenDestination(
    private val navController: NavHostController,
    private val session: SessionStore,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing or non-numeric startID becomes 0.
        val startId = entry.arguments?.getString("startID")?.toIntOrNull() ?: 0
        // Viewer state is handed over through the holder; defaults apply when none was set
        val payload = PhotoViewerPayloadHolder.payload
        // With no payload the viewer gets an empty photo list and no collected ids, and it cannot
        // manage, but downloading and favoriting stay enabled.
        val media = payload?.media ?: emptyList()
        AlbumPhotoViewerScreen(
            navController = navController,
            session = session,
            photos = media,
            startId = startId,
            collectedIds = payload?.collectedIDs ?: emptySet(),
            canManage = payload?.canManage ?: false,
            canDownload = payload?.canDownload ?: true,
            canFavorite = payload?.canFavorite ?: true,
            showFilename = payload?.showFilename ?: false,
            sourceType = payload?.sourceType ?: PhotoViewerPayloadHolder.SourceType.ALBUM,
            initialPage = payload?.page ?: 1,
            pageSize = payload?.pageSize ?: 48,
            initialHasMore = payload?.hasMore ?: false,
            shareCode = payload?.shareCode.orEmpty(),
            accessPassword = payload?.accessPassword.orEmpty()
        )
    }
}
