/*
 * Unbinds WeChat for the session's token, then signs the returned user into the session, and turns
 * any Exception into a fallback message in bindError.
 */
package com.qualazo.sharedcloudalbum.features.profile

import androidx.compose.runtime.MutableState
import com.qualazo.sharedcloudalbum.core.CloudAlbumService
import com.qualazo.sharedcloudalbum.core.SessionStore
import com.qualazo.sharedcloudalbum.core.apiMessage

internal suspend fun unbindWechatAndSignIn(
    session: SessionStore,
    bindError: MutableState<String>,
) {
    try {
        val user = CloudAlbumService.unbindWechat(session.token)
        // Reached only when unbindWechat returns without throwing.
        session.signIn(user)
    } catch (error: Exception) {
        bindError.value = apiMessage(error, "解绑微信失败")
    }
}
