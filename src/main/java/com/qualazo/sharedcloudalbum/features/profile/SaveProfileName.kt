/*
 * Saves a new profile name remotely, then in the session, skipping overlapping calls and reporting
 * failures through errorText.
 */
package com.qualazo.sharedcloudalbum.features.profile

import androidx.compose.runtime.MutableState
import com.qualazo.sharedcloudalbum.core.CloudAlbumService
import com.qualazo.sharedcloudalbum.core.SessionStore
import com.qualazo.sharedcloudalbum.core.apiMessage

internal suspend fun saveProfileName(
    session: SessionStore,
    newName: String,
    isSaving: MutableState<Boolean>,
    errorText: MutableState<String>,
) {
    // Ignores a call while an earlier save is still running.
    if (isSaving.value) return
    isSaving.value = true
    try {
        CloudAlbumService.updateProfile(session.token, newName, null)
        // Runs only after the server accepts the name.
        session.updateProfile(newName, null)
    } catch (error: Exception) {
        errorText.value = apiMessage(error, "保存昵称失败")
    } finally {
        isSaving.value = false
    }
}
