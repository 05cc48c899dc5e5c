/*
 * Binds a WeChat account to the signed-in user. It gets an authorization code from WeChat, sends
 * it with the current session token, and signs the session in again with the returned result. A
 * user cancel is ignored silently.
 */
package com.qualazo.sharedcloudalbum.features.profile

import android.content.Context
import androidx.compose.runtime.MutableState
import com.qualazo.sharedcloudalbum.core.CloudAlbumService
import com.qualazo.sharedcloudalbum.core.SessionStore
import com.qualazo.sharedcloudalbum.core.WeChatAuthException
import com.qualazo.sharedcloudalbum.core.WeChatAuthManager
import com.qualazo.sharedcloudalbum.core.apiMessage

/** 微信授权拿 code 后绑定到当前账号；用户取消不提示，其余错误写入 bindError */
internal suspend fun bindWechat(
    context: Context,
    session: SessionStore,
    bindError: MutableState<String>,
) {
    try {
        val code = WeChatAuthManager.requestAuthCode(context)
        session.signIn(CloudAlbumService.bindWechatByCode(session.token, code))
    } catch (_: WeChatAuthException.Cancelled) {
    } catch (error: WeChatAuthException) {
        // Its own text ("请先安装微信" ...) says more than the generic fallback would.
        bindError.value = error.message.orEmpty()
    } catch (error: Exception) {
        // Any other failure uses apiMessage with the bind fallback.
        bindError.value = apiMessage(error, "绑定微信失败")
    }
}
