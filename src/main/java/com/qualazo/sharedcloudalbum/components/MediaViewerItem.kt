/*
 * Pairs an id and optional captions with one viewer content value.
 */
package com.qualazo.sharedcloudalbum.components

data class MediaViewerItem(
    val id: Int,
    val title: String? = null,
    val subtitle: String? = null,
    val content: MediaViewerContent
)
