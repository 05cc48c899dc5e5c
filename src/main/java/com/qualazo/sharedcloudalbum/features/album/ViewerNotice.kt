/*
 * A text notice whose integer id keeps otherwise equal texts distinct under equality.
 */
package com.qualazo.sharedcloudalbum.features.album

internal data class ViewerNotice(
    val id: Int,
    val text: String
)
