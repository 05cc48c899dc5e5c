/*
 * Pairs a day's start timestamp with the device photos grouped under it.
 */
package com.qualazo.sharedcloudalbum.features.album

import com.qualazo.sharedcloudalbum.core.DevicePhoto

internal data class PhotoDayGroup(
    val dayStart: Long,
    val photos: List<DevicePhoto>
)
