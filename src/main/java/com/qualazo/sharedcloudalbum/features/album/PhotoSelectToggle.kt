package com.qualazo.sharedcloudalbum.features.album

import androidx.compose.runtime.MutableState

import com.qualazo.sharedcloudalbum.core.DevicePhoto

/** Adds or removes a single photo from the selection; queued photos are ignored. */
internal fun toggleSelect(
    photo: DevicePhoto,
    selectedUris: Set<String>,
    queuedIds: Set<String>,
    selected: MutableState<List<DevicePhoto>>
) {
    if (queuedIds.contains(photo.uri.toString())) return
    // Relies on selectedUris mirroring selected.value; a stale set would add a duplicate or miss a
    // removal.
    selected.value = if (selectedUris.contains(photo.uri.toString())) {
        selected.value.filterNot { it.uri == photo.uri }
    } else {
        selected.value + photo
    }
}
