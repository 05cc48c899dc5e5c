/*
 * Orders album items by a wrapped comparator first, then by ascending numericId when that
 * comparator reports a tie.
 */
package com.qualazo.sharedcloudalbum.core

import kotlin.comparisons.compareValues

class AdjustAlbumRankNumericIdComparator(
    private val baseComparator: Comparator<ApiAlbumListItem>,
) : Comparator<ApiAlbumListItem> {
    override fun compare(a: ApiAlbumListItem, b: ApiAlbumListItem): Int {
        val previousCompare = baseComparator.compare(a, b)
        // A nonzero base result decides the order, so numericId is consulted only on ties.
        if (previousCompare != 0) return previousCompare
        return compareValues(a.numericId, b.numericId)
    }
}
