/*
 * Forwards to bindWechat with the same context, session and error state, and adds no logic of its
 * own.
 */
package com.qualazo.sharedcloudalbum.features.profile

import android.content.Context
import androidx.compose.runtime.MutableState
import com.qualazo.sharedcloudalbum.core.SessionStore

internal suspend fun startWechatBind(
    context: Context,
    session: SessionStore,
    bindError: MutableState<String>,
) {
    bindWechat(context, session, bindError)
}
