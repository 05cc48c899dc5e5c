/*
 * Models what a viewer page shows: an image by URL, or a video by URL with an optional preview
 * URL.
 */
package com.qualazo.sharedcloudalbum.components

sealed interface MediaViewerContent {
    data class Image(
        val url: String,
        val resourceMd5: String = ""
    ) : MediaViewerContent

    data class Video(
        val url: String,
        val previewUrl: String? = null,
        val resourceMd5: String = ""
    ) : MediaViewerContent
}
