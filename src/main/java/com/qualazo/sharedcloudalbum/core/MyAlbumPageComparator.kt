/*
 * Orders album items by descending updatedAt, because b is compared with a, so the most recently
 * updated items come first.
 */
package com.qualazo.sharedcloudalbum.core

import kotlin.comparisons.compareValues

class MyAlbumPageComparator : Comparator<ApiAlbumListItem> {
    override fun compare(a: ApiAlbumListItem, b: ApiAlbumListItem): Int {
        return compareValues(b.updatedAt, a.updatedAt)
    }
}
