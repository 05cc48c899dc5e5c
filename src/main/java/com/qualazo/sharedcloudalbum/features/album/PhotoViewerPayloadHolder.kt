/*
 * Process-wide singleton slot that carries one Payload, which holds media, ids, permission flags,
 * source and paging state, from the code that sets it to the code that reads it.
 */
package com.qualazo.sharedcloudalbum.features.album

import com.qualazo.sharedcloudalbum.core.AlbumMediaItem

object PhotoViewerPayloadHolder {
    /**
     * Mutable and unsynchronized: each assignment replaces the previous payload, and null means
     * none is set.
     */
    var payload: Payload? = null

    data class Payload(
        val media: List<AlbumMediaItem>,
        val collectedIDs: Set<Int>,
        val canManage: Boolean,
        val canDownload: Boolean,
        val canFavorite: Boolean,
        val showFilename: Boolean,
        val sourceType: SourceType,
        val page: Int,
        val pageSize: Int,
        val hasMore: Boolean,
        val shareCode: String,
        val accessPassword: String
    )

    enum class SourceType {
        ALBUM,
        FAVORITES,
        DOWNLOADS
    }
}
