/*
 * Enum selecting whether the pin manager works on media items or on albums.
 */
package com.qualazo.sharedcloudalbum.features.album

internal enum class AlbumPinManagerMode {
    MEDIA,
    ALBUMS
}
