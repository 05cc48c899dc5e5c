/*
 * One media grid entry: image link, shape, kind and favorite flag.
 */
package com.qualazo.sharedcloudalbum.components

data class LargeMediaItem(
    val id: Int,
    val imageUrl: String?,
    val aspectRatio: Float,
    val mediaType: MediaType = MediaType.Image,
    val isFavorite: Boolean = false
) {
    sealed interface MediaType {
        data object Image : MediaType
        data object Live : MediaType
        data class Video(val duration: String) : MediaType
    }

    /**
     * Zero, negative or NaN ratios fall back to 1f, so 0f renders square.
     */
    val resolvedAspectRatio: Float
        get() = aspectRatio.takeIf { it > 0f } ?: 1f
}
