/*
 * Route keys are dot-separated strings whose first part groups them. As const vals they inline at
 * each use, so changing a value changes every matching route.
 */
package com.qualazo.sharedcloudalbum.designsystem

object CloudAlbumRoute {
    const val ALBUM_HOME = "album.home"
    const val ALBUM_DETAIL = "album.detail"
    const val ALBUM_PHOTO_VIEWER = "album.photo.viewer"
    const val PHOTO_TEMP_SHARE = "album.photo.temp-share"
    const val PROFILE_HOME = "profile.home"
    const val PROFILE_SETTINGS = "profile.settings"
    const val MEMBERSHIP = "profile.membership"
    const val FAVORITE_HOME = "favorite.home"
    const val DOWNLOAD_HOME = "download.home"
    const val NOTIFICATION_HOME = "notification.home"
}
