package com.qualazo.sharedcloudalbum.wxapi

import com.qualazo.sharedcloudalbum.core.WeChatAuthManager
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseResp

/**
 * WeChat Pay answers here; the result goes to WeChatAuthManager, which resumes the waiting pay().
 */
class WXPayEntryActivity : WXEntryActivity() {
    override fun onResp(resp: BaseResp) {
        if (resp.type == ConstantsAPI.COMMAND_PAY_BY_WX) WeChatAuthManager.handlePayResponse(resp.errCode, resp.errStr)
        finish()
    }
}
