/*
 * Snapshot of loading an original preview; every field defaults to the not-yet-loaded state.
 */
package com.qualazo.sharedcloudalbum.features.album

internal data class OriginalPreviewState(
    val localUrl: String? = null,
    val isLoading: Boolean = false,
    val isLoaded: Boolean = false,
    val speedKbps: Int = 0,
    val progress: Int = 0
)
