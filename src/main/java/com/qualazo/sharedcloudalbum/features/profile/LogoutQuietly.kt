/*
 * Asks the service to end the token's session and ignores any Exception, so callers always
 * continue.
 */
package com.qualazo.sharedcloudalbum.features.profile

import com.qualazo.sharedcloudalbum.core.CloudAlbumService

internal suspend fun logoutQuietly(token: String) {
    try {
        CloudAlbumService.logout(token)
    } catch (error: Exception) {
        // Server-side logout failures are ignored.
    }
}
