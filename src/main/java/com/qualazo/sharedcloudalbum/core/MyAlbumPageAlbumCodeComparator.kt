/*
 * Orders album items by a wrapped comparator first, then by descending albumCode when that
 * comparator reports a tie.
 */
package com.qualazo.sharedcloudalbum.core

import kotlin.comparisons.compareValues

class MyAlbumPageAlbumCodeComparator(
    private val baseComparator: Comparator<ApiAlbumListItem>,
) : Comparator<ApiAlbumListItem> {
    override fun compare(a: ApiAlbumListItem, b: ApiAlbumListItem): Int {
        val previousCompare = baseComparator.compare(a, b)
        if (previousCompare != 0) return previousCompare
        // The arguments are swapped, so on a tie the larger code sorts first, e.g. "B" before "A".
        return compareValues(b.albumCode, a.albumCode)
    }
}
