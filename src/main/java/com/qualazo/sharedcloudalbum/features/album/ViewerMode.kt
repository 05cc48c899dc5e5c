/*
 * Two modes, each storing the toggle title that names the opposite mode.
 */
package com.qualazo.sharedcloudalbum.features.album

internal enum class ViewerMode(val toggleTitle: String) {
    BROWSE("操作模式"),
    ACTION("浏览模式")
}
