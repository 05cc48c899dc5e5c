/*
 * Requests a QR share URL through the generate_qr_share business call, using the token, album code
 * and share code, and throws ApiException.Server when no non-empty qr_url comes back.
 */
package com.qualazo.sharedcloudalbum.core

/** 相册二维码生成服务。 */
object QRShareService {

    suspend fun generate(token: String, albumCode: String, shareCode: String): String {
        val result = ApiClient.business(
            "generate_qr_share",
            mapOf(
                "token" to token,
                "album_code" to albumCode,
                "share_code" to shareCode,
            ),
        )
        return result.flexString("qr_url").orEmpty().ifEmpty {
            throw ApiException.Server("二维码生成失败")
        }
    }
}
