/*
 * Describes one thumbnail cell: its id, a nullable image URL, its media kind, resourceMd5 text
 * (empty by default) and a favorite flag.
 */
package com.qualazo.sharedcloudalbum.components

/**
 * 媒体资源网格项，用于共享缩略图数据模型。
 */
data class ThumbnailGridItem(
    val id: Int,
    val imageUrl: String?,
    val mediaType: MediaType,
    val resourceMd5: String = "",
    val isFavorite: Boolean = false
) {
    /**
     * Because this is sealed, a when over it must cover Image, Video and Live, and only Video
     * carries a duration string.
     */
    sealed interface MediaType {
        data object Image : MediaType
        data class Video(val duration: String) : MediaType
        data object Live : MediaType
    }
}
