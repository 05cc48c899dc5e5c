/*
 * Wraps the WeChat Open SDK for sign-in, payment and mini-program sharing in one process-wide
 * singleton. Sign-in and payment suspend the caller and park its continuation in a field.
 * handleAuthResponse and handlePayResponse take the SDK's result and resolve that continuation
 * through finishAuth or finishPay. At most one sign-in and one payment can be pending at a time,
 * and each check is independent of the other. The IWXAPI is created on first use by requireApi
 * unless register ran earlier, and sharing sends its request without waiting for any result.
 */
package com.qualazo.sharedcloudalbum.core

import android.content.Context
import android.graphics.Bitmap
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.io.ByteArrayOutputStream
import java.util.UUID
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

object WeChatAuthManager {
    /**
     * Shared by every call; stays null until register or requireApi runs, and calling register
     * again replaces it.
     */
    private var api: IWXAPI? = null
    /**
     * Non-null exactly while a sign-in is pending, so it also serves as the in-progress flag.
     */
    private var continuation: Continuation<String>? = null
    /**
     * The state sent with the pending sign-in; it is always cleared together with continuation.
     */
    private var pendingState: String? = null
    private var payContinuation: Continuation<Unit>? = null

    fun register(context: Context) {
        // The application context keeps the singleton from holding on to the short-lived context
        // that was passed in.
        api = WXAPIFactory.createWXAPI(context.applicationContext, AppConfig.WECHAT_APP_ID, true)
        api?.registerApp(AppConfig.WECHAT_APP_ID)
    }

    private fun requireApi(context: Context): IWXAPI {
        api?.let { return it }
        register(context)
        // Safe to assert non-null here because register has just assigned api.
        return api!!
    }

    suspend fun requestAuthCode(context: Context): String {
        val wx = requireApi(context)
        if (!wx.isWXAppInstalled) {
            throw WeChatAuthException.NotInstalled()
        }
        // A second request while one is pending fails at once instead of overwriting the parked
        // continuation.
        if (continuation != null) {
            throw WeChatAuthException.AuthInProgress()
        }
        // Random state, checked against the one returned in the auth response
        val state = UUID.randomUUID().toString().replace("-", "")
        // Set before the request goes out so the response can be matched against it.
        pendingState = state
        return suspendCancellableCoroutine { cont ->
            continuation = cont
            // Clearing both fields on cancellation lets a later request start instead of being
            // rejected as in progress.
            cont.invokeOnCancellation {
                continuation = null
                pendingState = null
            }
            val req =
                SendAuth.Req().apply {
                    scope = "snsapi_userinfo"
                    this.state = state
                }
            val sent = wx.sendReq(req)
            // If sendReq returns false, no response will come, so the request is resolved right
            // away with SendFailed, which records whether the app is still installed.
            if (!sent) {
                finishAuth(
                    Result.failure(
                        WeChatAuthException.SendFailed("installed=${wx.isWXAppInstalled}"),
                    ),
                )
            }
        }
    }

    fun handleAuthResponse(
        errCode: Int,
        errStr: String?,
        code: String?,
        state: String?,
    ) {
        when (errCode) {
            BaseResp.ErrCode.ERR_OK -> {
                // With nothing pending, both states may be null and compare equal, but finishAuth
                // then has no continuation and resumes nothing.
                if (state != pendingState) {
                    finishAuth(Result.failure(WeChatAuthException.StateMismatch()))
                    return
                }
                if (code.isNullOrEmpty()) {
                    finishAuth(Result.failure(WeChatAuthException.MissingCode()))
                    return
                }
                finishAuth(Result.success(code))
            }
            BaseResp.ErrCode.ERR_USER_CANCEL -> {
                finishAuth(Result.failure(WeChatAuthException.Cancelled()))
            }
            else -> {
                // Every error code other than OK and user-cancel, including unknown ones, becomes
                // Denied, with an empty message when errStr is null.
                finishAuth(Result.failure(WeChatAuthException.Denied(errStr ?: "")))
            }
        }
    }

    private fun finishAuth(result: Result<String>) {
        // The fields are cleared before resuming, so code resumed by the continuation can start a
        // new sign-in at once.
        val cont = continuation
        continuation = null
        pendingState = null
        result.onSuccess { cont?.resumeWith(Result.success(it)) }
            .onFailure { cont?.resumeWith(Result.failure(it)) }
    }

    suspend fun pay(
        context: Context,
        order: CloudAlbumService.WxPayOrder,
    ) {
        val wx = requireApi(context)
        if (!wx.isWXAppInstalled) {
            throw WeChatAuthException.NotInstalled()
        }
        // A pending payment reuses AuthInProgress; it is tracked apart from a pending sign-in.
        if (payContinuation != null) {
            throw WeChatAuthException.AuthInProgress()
        }
        suspendCancellableCoroutine<Unit> { cont ->
            payContinuation = cont
            cont.invokeOnCancellation {
                payContinuation = null
            }
            val req =
                PayReq().apply {
                    appId = order.appid
                    partnerId = order.partnerid
                    prepayId = order.prepayid
                    nonceStr = order.noncestr
                    // PayReq takes the timestamp as a string, so the numeric order value is
                    // converted here.
                    timeStamp = order.timestamp.toString()
                    packageValue = order.packageValue
                    sign = order.sign
                }
            val sent = wx.sendReq(req)
            // As with sign-in, a failed send resolves the payment immediately, because no response
            // will follow.
            if (!sent) finishPay(Result.failure(WeChatAuthException.SendFailed("installed=${wx.isWXAppInstalled}")))
        }
    }

    fun handlePayResponse(
        errCode: Int,
        errStr: String?,
    ) {
        when (errCode) {
            // Success only reflects the SDK's ERR_OK result code.
            BaseResp.ErrCode.ERR_OK -> finishPay(Result.success(Unit))
            BaseResp.ErrCode.ERR_USER_CANCEL -> finishPay(Result.failure(WeChatAuthException.Cancelled()))
            else -> finishPay(Result.failure(WeChatAuthException.Denied(errStr ?: "")))
        }
    }

    private fun finishPay(result: Result<Unit>) {
        val cont = payContinuation
        payContinuation = null
        // If no payment is pending, cont is null and the result is dropped.
        result.onSuccess { cont?.resume(Unit) }
            .onFailure { cont?.resumeWithException(it) }
    }

    fun shareMiniProgram(
        context: Context,
        title: String,
        description: String,
        webpageURL: String,
        path: String,
        thumbnail: Bitmap?,
    ) {
        val wx = requireApi(context)
        if (!wx.isWXAppInstalled) {
            throw WeChatAuthException.NotInstalled()
        }
        val userName = "gh_YOUR_MINI_PROGRAM_ID".trim()
        // Throws SendFailed unless the configured mini-program user name starts with "gh_".
        if (!userName.startsWith("gh_")) {
            throw WeChatAuthException.SendFailed("未配置小程序原始 ID（gh_ 开头）")
        }
        val miniProgram =
            WXMiniProgramObject().apply {
                this.webpageUrl = webpageURL
                this.userName = userName
                this.path = path
                this.miniprogramType = WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE // the SDK spells it so
                this.withShareTicket = true
            }
        val message =
            WXMediaMessage(miniProgram).apply {
                this.title = title
                this.description = description
                // 60 * 1024 is 61440 bytes; a null thumbnail leaves thumbData unset.
                compressThumb(thumbnail, 60 * 1024)?.let { this.thumbData = it }
            }
        val req =
            SendMessageToWX.Req().apply {
                // The millisecond clock makes the transaction tag differ between shares sent at
                // different moments.
                transaction = "miniProgram${System.currentTimeMillis()}"
                this.message = message
                scene = SendMessageToWX.Req.WXSceneSession
            }
        // The boolean from sendReq is ignored, so a failed send raises no error here.
        wx.sendReq(req)
    }

    // Scales the image down to at most 200px per side and lowers JPEG quality until it fits maxBytes
    private fun compressThumb(
        image: Bitmap?,
        maxBytes: Int,
    ): ByteArray? {
        if (image == null) return null
        val maxSide = 200f
        // For example, a 1000x500 image gives min(1, 200 / 1000) = 0.2 and is scaled to 200x100;
        // images with a longest side of 200 or less keep scale 1 and are not copied.
        val scale =
            minOf(
                1f,
                maxSide / maxOf(image.width, image.height),
            )
        val scaled =
            if (scale < 1f) {
                Bitmap.createScaledBitmap(
                    image,
                    (image.width * scale).toInt(),
                    (image.height * scale).toInt(),
                    true,
                )
            } else {
                image
            }
        var quality = 80
        while (true) {
            val stream = ByteArrayOutputStream()
            scaled.compress(Bitmap.CompressFormat.JPEG, quality, stream)
            val bytes = stream.toByteArray()
            // Quality is lowered before the check, so encodings run at 80, 70 and so on down to
            // 20. If none fits, the bytes encoded at 20 are returned even when they are larger
            // than maxBytes.
            quality -= 10
            if (bytes.size <= maxBytes || quality <= 10) return bytes
        }
    }
}
