package com.qualazo.sharedcloudalbum.components

/**
 * 缩略图展示类型：3 列或 5 列。
 */
enum class ThumbnailGridLayout(val columnCount: Int) {
    /**
     * Each entry's name spells out its columnCount, so THREE gives three columns.
     */
    THREE(3),
    FIVE(5)
}
