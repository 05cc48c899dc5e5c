/*
 * Immutable value grouping one device album's id, title, photos and a filtering flag.
 */
package com.qualazo.sharedcloudalbum.core

data class DeviceAlbum(
    val id: String,
    val title: String,
    val photos: List<DevicePhoto>,
    val filtersNonCameraImages: Boolean,
)
