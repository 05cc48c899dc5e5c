/*
 * Nested immutable value holders reached as CloudAlbumService.PagedResult and so on; only
 * WxPayOrder carries logic, mapping a JSON object onto its fields.
 */
package com.qualazo.sharedcloudalbum.core

import org.json.JSONObject

// Result holders returned by the album service, and the WeChat payment order
// with its parser in the companion object.
class CloudAlbumService {
    data class PagedResult<T>(
        val list: List<T>,
        val pageInfo: ApiPageInfo
    )

    data class PinMediaResult(
        val albumRank: Int,
        val isPinned: Boolean
    )

    data class PhotoTempShareResult(
        val shareInfo: JSONObject,
        val photoList: List<ApiMedia>,
        val total: Int
    )

    /**
     * total and unreadCount are stored apart from list, so either may differ from list.size.
     */
    data class NoticeListResult(
        val list: List<ApiNotice>,
        val total: Int,
        val unreadCount: Int,
        val pageInfo: ApiPageInfo
    )

    data class OriginalDownloadAllocation(
        val requestId: String,
        val url: String,
        val serverId: String
    )

    /**
     * packageValue is filled from the JSON key package, and orderNumber from order_number.
     */
    data class WxPayOrder(
        val appid: String,
        val partnerid: String,
        val prepayid: String,
        val packageValue: String,
        val noncestr: String,
        val timestamp: Int,
        val sign: String,
        val orderNumber: String
    ) {
        companion object {
            /**
             * Each field falls back to a default when its lookup yields null, so no field is ever
             * null: missing strings become empty, timestamp becomes 0, and packageValue becomes
             * Sign=WXPay.
             */
            fun from(c: JSONObject) = WxPayOrder(
                appid = flexString(c, "appid") ?: "",
                partnerid = flexString(c, "partnerid") ?: "",
                prepayid = flexString(c, "prepayid") ?: "",
                packageValue = flexString(c, "package") ?: "Sign=WXPay",
                noncestr = flexString(c, "noncestr") ?: "",
                timestamp = flexInt(c, "timestamp") ?: 0,
                sign = flexString(c, "sign") ?: "",
                orderNumber = flexString(c, "order_number") ?: ""
            )
        }
    }

}
