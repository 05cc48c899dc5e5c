package com.qualazo.sharedcloudalbum.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.qualazo.sharedcloudalbum.core.AppConfig
import com.qualazo.sharedcloudalbum.core.WeChatAuthManager
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * WeChat answers sign-in and share requests here. A sign-in answer goes to WeChatAuthManager; a
 * share answer needs nothing. The activity closes right after. WXPayEntryActivity takes the pay answers.
 */
open class WXEntryActivity : Activity(), IWXAPIEventHandler {
    private lateinit var api: IWXAPI

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        api = WXAPIFactory.createWXAPI(this, AppConfig.WECHAT_APP_ID, false)
        if (!api.handleIntent(intent, this)) finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        if (!api.handleIntent(intent, this)) finish()
    }

    override fun onReq(req: BaseReq) {
        finish()
    }

    override fun onResp(resp: BaseResp) {
        if (resp is SendAuth.Resp) WeChatAuthManager.handleAuthResponse(resp.errCode, resp.errStr, resp.code, resp.state)
        finish()
    }
}
