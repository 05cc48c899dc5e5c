/*
 * Defines the closed set of API failures; Unauthorized, Server and Transport turn an empty detail
 * into a fixed message, and Decoding always uses its fixed message.
 */
package com.qualazo.sharedcloudalbum.core

sealed class ApiException(message: String) : Exception(message) {
    class NotConfigured : ApiException("尚未配置 appid")
    class Unauthorized(detail: String) : ApiException(detail.ifEmpty { "请先登录" })
    class Server(detail: String) : ApiException(if (detail.isEmpty()) "请求失败" else detail)
    class Decoding(detail: String) : ApiException("数据解析失败")
    class Transport(detail: String) : ApiException(if (detail.isEmpty()) "网络连接失败" else detail)
}
