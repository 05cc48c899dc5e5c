/*
 * Orders album items by ascending albumRank; equal ranks return 0, so a chaining comparator
 * decides them.
 */
package com.qualazo.sharedcloudalbum.core

import kotlin.comparisons.compareValues

class AlbumViewComparator : Comparator<ApiAlbumListItem> {
  override fun compare(a: ApiAlbumListItem, b: ApiAlbumListItem): Int {
      return compareValues(a.albumRank, b.albumRank)
  }
}
