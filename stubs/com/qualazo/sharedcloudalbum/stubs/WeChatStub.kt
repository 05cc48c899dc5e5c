// STAND-IN for the WeChat app under Robolectric, not WeChat itself. install() makes the real OpenSDK 6.8.0
// see com.tencent.mm installed (the signature WXApiImplComm checks, the OPEN_SDK_VERSION and pay-entry
// meta-data BaseWXApiImplV10 reads). The SDK's sendReq starts an activity in com.tencent.mm; Robolectric keeps
// that intent, and deliverPending() answers it the way WeChat does: an intent with the SDK's own Resp.toBundle
// plus the _mmessage_* extras, checksum and wx_token_key that IWXAPI.handleIntent checks, into the app's
// .wxapi.WXEntryActivity (auth, share) or .wxapi.WXPayEntryActivity (pay). Tests call deliverPending() after
// the UI sent the request. Auth answers with BackendStub.wechatCode(openid); pay always answers cancelled (-2),
// so every order stays unpaid; share answers success.
package com.qualazo.sharedcloudalbum.stubs

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Bundle
import android.os.Looper
import com.tencent.mm.opensdk.channel.a.a as WxChannel
import com.tencent.mm.opensdk.constants.Build
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.modelpay.PayResp
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

object WeChatStub {
    private const val WX = "com.tencent.mm"
    private var app: Application? = null

    /** The WeChat user that auth answers for. */
    var openid: String = "wx-openid-test"

    /** Call per test (@Before): also resets openid to its default. */
    fun install(app: Application) {
        this.app = app
        openid = "wx-openid-test"
        val sig = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE")
            .apply { isAccessible = true }.get(null) as String
        val meta = Bundle().apply {
            putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", Build.SDK_INT)
            putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.plugin.base.stub.WXPayEntryActivity")
        }
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = WX
            versionName = "8.0.50"
            @Suppress("DEPRECATION")
            signatures = arrayOf(Signature(sig))
            applicationInfo = ApplicationInfo().apply { packageName = WX; metaData = meta }
        })
    }

    /** Answers the last request sent to WeChat, if the last started activity is one. */
    fun deliverPending(): Boolean {
        val app = app ?: return false
        val sent = shadowOf(app).peekNextStartedActivity()?.takeIf { it.component?.packageName == WX } ?: return false
        shadowOf(app).nextStartedActivity
        val req = sent.extras ?: Bundle()
        val resp: BaseResp
        var entry = ".wxapi.WXEntryActivity"
        when (req.getInt("_wxapi_command_type")) {
            ConstantsAPI.COMMAND_SENDAUTH -> resp = SendAuth.Resp().apply {
                code = BackendStub.wechatCode(openid); state = SendAuth.Req(req).state; authResult = true
            }
            ConstantsAPI.COMMAND_PAY_BY_WX -> {
                val pay = PayReq().apply { fromBundle(req) }
                entry = ".wxapi.WXPayEntryActivity"
                resp = PayResp().apply {
                    prepayId = pay.prepayId; extData = pay.extData
                    errCode = BaseResp.ErrCode.ERR_USER_CANCEL
                }
            }
            else -> resp = SendMessageToWX.Resp()
        }
        resp.transaction = req.getString("_wxapi_basereq_transaction")
        resp.openId = openid
        val content = "weixin://sendresp?openid=$openid"
        val answer = Intent().setClassName(app.packageName, app.packageName + entry)
            .putExtras(Bundle().also { resp.toBundle(it) })
            .putExtra("_mmessage_content", content)
            .putExtra("_mmessage_sdkVersion", Build.SDK_INT)
            .putExtra("_mmessage_appPackage", WX)
            .putExtra("_mmessage_checksum", WxChannel.a(content, Build.SDK_INT, WX))
            .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(app.packageName + entry, true, app.classLoader) as Class<Activity>
        Robolectric.buildActivity(cls, answer).setup()
        shadowOf(Looper.getMainLooper()).idle()
        return true
    }
}
