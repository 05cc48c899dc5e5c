/*
 * Removes one member from an album on the server, then drops them from the shared member list,
 * marking them busy meanwhile and recording any failure text.
 */
package com.qualazo.sharedcloudalbum.features.album

import androidx.compose.runtime.MutableState
import com.qualazo.sharedcloudalbum.core.ApiMember
import com.qualazo.sharedcloudalbum.core.CloudAlbumService
import com.qualazo.sharedcloudalbum.core.SessionStore
import com.qualazo.sharedcloudalbum.core.apiMessage

internal suspend fun removeAlbumMember(member: ApiMember, session: SessionStore, albumCode: String, updatingUserID: MutableState<Int?>, members: MutableState<List<ApiMember>>, errorText: MutableState<String?>) {
    updatingUserID.value = member.userId
    try {
        CloudAlbumService.removeMember(session.token, albumCode, member.userId)
        // Runs only if removeMember did not throw, so the list stays unchanged on failure.
        members.value = members.value.filter { local -> local.userId != member.userId }
    } catch (error: Exception) {
        errorText.value = error.apiMessage("移出失败")
    } finally {
        updatingUserID.value = null
    }
}
