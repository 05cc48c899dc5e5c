/*
 * Enumerates the three share destinations as plain constants without extra data.
 */
package com.qualazo.sharedcloudalbum.features.album

internal enum class ShareTarget {
    WECHAT,
    QRCODE,
    COPY
}
