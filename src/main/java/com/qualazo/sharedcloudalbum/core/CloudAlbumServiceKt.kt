@file:JvmName("CloudAlbumServiceKt")

package com.qualazo.sharedcloudalbum.core

import kotlin.comparisons.compareByDescending
import kotlin.comparisons.thenByDescending

/**
 * Returns a new list; empty input gives an empty list. The sort is stable, so full ties keep input
 * order.
 */
fun sortPinnedApiMedia(items: List<ApiMedia>): List<ApiMedia> {
    // 置顶项按相册排序值、创建时间、ID 倒序排在前面，其余项保持原有顺序。
    return items
        .filter { it.isPinned }
        .sortedWith(
            compareByDescending<ApiMedia> { it.albumRank }
                .thenByDescending { it.createdAt }
                .thenByDescending { it.id }
        ) + items.filterNot { it.isPinned }
}
