/*
 * Builds navigation routes into the album screens. Album detail gets all of its arguments
 * URI-encoded in the query string. The photo viewer gets its bulky state through a static payload
 * holder and only a start ID in the route.
 */
package com.qualazo.sharedcloudalbum.features.album

import android.net.Uri
import androidx.navigation.NavHostController

import com.qualazo.sharedcloudalbum.core.AlbumMediaItem
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumRoute

/**
 * Each string is passed through Uri.encode, so names containing & or = cannot split the query; an
 * empty share code and password are still sent as empty parameters.
 */
fun NavHostController.navigateToAlbumDetail(albumCode: String, name: String, albumType: Int, shareCode: String = "", password: String = "") {
    navigate(
        "${CloudAlbumRoute.ALBUM_DETAIL}?albumCode=${Uri.encode(albumCode)}&name=${Uri.encode(name)}&type=$albumType" +
            "&share=${Uri.encode(shareCode)}&password=${Uri.encode(password)}"
    )
}

// The payload slot carries the list; the route only names the start item.
fun openPhotoViewer(
    navController: NavHostController,
    mediaItems: List<AlbumMediaItem>,
    startMediaID: Int,
    collectedIDs: Set<Int>,
    canManage: Boolean,
    canDownload: Boolean,
    canFavorite: Boolean,
    showFilename: Boolean = false,
    sourceType: PhotoViewerPayloadHolder.SourceType = PhotoViewerPayloadHolder.SourceType.ALBUM,
    page: Int = 1,
    pageSize: Int = 48,
    hasMore: Boolean = false,
    shareCode: String? = null,
    sharePassword: String? = null,
) {
    // Must be written before navigate, because the viewer reads this slot; null share values are
    // stored as empty strings.
    PhotoViewerPayloadHolder.payload = PhotoViewerPayloadHolder.Payload(
        mediaItems, collectedIDs, canManage, canDownload, canFavorite, showFilename, sourceType,
        page, pageSize, hasMore, shareCode.orEmpty(), sharePassword.orEmpty()
    )
    navController.navigate("${CloudAlbumRoute.ALBUM_PHOTO_VIEWER}?startID=$startMediaID")
}
