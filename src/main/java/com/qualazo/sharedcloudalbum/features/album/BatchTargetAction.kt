/*
 * Batch target actions, each pairing an action title with the title shown on the navigation
 * screen.
 */
package com.qualazo.sharedcloudalbum.features.album

internal enum class BatchTargetAction(val title: String, val navigationTitle: String) {
    MOVE("移动", "移到"),
    COPY("复制", "复制到相册")
}
