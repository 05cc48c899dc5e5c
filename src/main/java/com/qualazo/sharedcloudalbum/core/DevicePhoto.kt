package com.qualazo.sharedcloudalbum.core

import android.net.Uri

/**
 * One photo or video from the device's MediaStore; dateTaken is in milliseconds.
 */
data class DevicePhoto(
    val uri: Uri,
    val dateTaken: Long,
    val isVideo: Boolean,
    val mimeType: String?,
    val displayName: String?,
)
