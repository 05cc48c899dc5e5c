/*
 * Sends HTTP requests to three server tiers through one shared OkHttp client and unwraps their
 * JSON envelopes into data or an ApiException. Business and user calls pass through send, which
 * form-encodes the non-null parameters, and then execute, which bridges OkHttp's async callback
 * into a cancellable coroutine. Resource and upload calls build their own requests but also end in
 * execute. Only business and user calls check and inject the app id. Bodies are then judged by
 * jsonObject or dataPart, and failures outside the envelope surface as Transport or Decoding
 * exceptions.
 */
package com.qualazo.sharedcloudalbum.core

import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.suspendCancellableCoroutine

import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import org.json.JSONArray
import org.json.JSONObject

/**
 * HTTP 客户端（业务层 / 用户层 / 资产层级）。
 *
 * 服务器基本约定：
 * - 业务 API：`POST <业务域名>/api/<action>`，body 为 form-urlencoded；
 * - 用户 API：`POST <用户域名>/<path>`，body 为 form-urlencoded；
 * - 资产 API：`GET <资产域名>/<path>?args` 或 `POST <full>` + JSON `{}`；
 * - 业务成功信封：`{ ret: 1, data: ...}`，失败时 `{ ret: 2, error: {msg: ...} }` 抛 Unauthorized，
 *   其他 ret 抛 Server。
 * - 用户成功信封：`{ code: 0, data: ...}`，否则抛 Server。
 * - 资产成功信封：`{ ret: 1, data: ...}` / `{ code: 0, data: ...}` / raw `{...}`，否则抛 Server。
 *
 * 业务层 [business] 在发起 `get_upload_url` 时会先拿一次公网 IP 信息（`fetchUploadNetworkInfo`）。
 */
object ApiClient {

    /**
     * Multipart uploads use this same client, so a request body may take up to 300 seconds to
     * write, while reading a response may take up to 60.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(300, TimeUnit.SECONDS)
        .build()

    /**
     * 业务层会话过期回调。
     *
     * 一旦业务调用返回 `ret == 2` 且请求带有非空 token 就调用，参数为发起请求时的 token。
     */
    @Volatile
    private var sessionExpiredHandler: ((sessionKey: String) -> Unit)? = null

    /**
     * Passing null removes the handler; the field is volatile, so a handler set on one thread is
     * seen by calls that finish on another.
     */
    fun setSessionExpiredHandler(handler: ((String) -> Unit)?) {
        sessionExpiredHandler = handler
    }

    // ============================================================================
    // MARK: - 业务层 API
    // ============================================================================

    /** 业务调用（POST <业务域名>/api/<action>）—— 拿 JSONObject 形态。
     *
     * 注意：业务层 `data` 可能是 `{` 对象 / `[` 数组 / 或字符串；
     * 这里固定返回**容错对象**：data 不是 JSONObject 时返回空 JSONObject。
     */
    suspend fun business(
        action: String,
        params: Map<String, Any?> = emptyMap(),
    ): JSONObject {
        // A JSONArray or string payload, or a missing data field, comes back as an empty object,
        // so array-shaped data is not reachable through this method.
        val raw = businessRaw(action, params)
        return raw as? JSONObject ?: JSONObject()
    }

    /** 业务调用不关心返回 data。 */
    suspend fun businessVoid(action: String, params: Map<String, Any?> = emptyMap()) {
        // This still throws on configuration, transport, decoding and non-success envelopes; only
        // the data is discarded.
        businessRaw(action, params)
    }

    /** 业务调用，拿回原始 data（可能是 JSONObject / JSONArray / String）。 */
    private suspend fun businessRaw(action: String, params: Map<String, Any?>): Any? {
        if (!AppConfig.hasValidAppID) throw ApiException.NotConfigured()

        val url = AppConfig.BUSINESS_BASE_URL + action
        // The caller's map is copied, so the injected fields never change it; an appid the caller
        // supplies is overwritten.
        val merged = params.toMutableMap()
        merged["appid"] = AppConfig.APPID
        // 所有业务请求都带 download_v3 = 1
        merged["download_v3"] = 1

        // 仅 get_upload_url 传公网 IP 相关字段；获取失败时各字段为空
        if (action == "get_upload_url") {
            // This adds a lookup of up to five seconds before the request itself; any failure
            // leaves empty strings and isp 0 instead of throwing.
            val net = fetchUploadNetworkInfo()
            merged["ip"] = net.ip
            merged["city"] = net.city
            merged["country"] = net.country
            merged["province"] = net.province
            merged["isp"] = net.isp
        }

        val body = send(url, merged)
        val envelope = jsonObject(body)

        // A missing or unparsable ret becomes 0, which is neither 1 nor 2, so it ends in the
        // Server error below.
        val ret = flexInt(envelope.opt("ret")) ?: 0
        // An absent or empty error.msg falls back to the default message, for example {ret:3,
        // error:{msg:""}}.
        val errMsg = envelope.optJSONObject("error")?.optString("msg")?.takeIf { it.isNotEmpty() } ?: "请求失败"

        if (ret == 2) {
            // The token is read from the merged params, so only calls whose caller passed a
            // non-empty token trigger the handler; it runs before the exception is thrown.
            val sessionKey = merged["token"]?.toString() ?: ""
            if (sessionKey.isNotEmpty()) sessionExpiredHandler?.invoke(sessionKey)
            throw ApiException.Unauthorized(errMsg)
        }
        if (ret != 1) throw ApiException.Server(errMsg)
        // The result is null when data is absent, or JSONObject.NULL when the JSON holds an
        // explicit null.
        return envelope.opt("data")
    }

    // ============================================================================
    // MARK: - 用户层 API
    // ============================================================================

    /** 用户层调用，`appid` 自动注入。
     *
     * 成功：`code == 0`，返回 `data` 字段（缺失时返回空 JSONObject，方便上层直接 `optInt("key")` 取字段）。
     * 失败：`code != 0`，抛 Server（携带 `message` 字段，缺失时兜底 "请求失败"）。
     */
    suspend fun user(
        path: String,
        params: Map<String, Any?> = emptyMap(),
    ): JSONObject {
        if (!AppConfig.hasValidAppID) throw ApiException.NotConfigured()

        val url = AppConfig.USER_BASE_URL + path
        val merged = params.toMutableMap()
        merged["appid"] = AppConfig.APPID

        val body = send(url, merged)
        val envelope = jsonObject(body)

        // A missing code becomes -1, so a body with no code counts as a failure here, unlike
        // dataPart, which passes bodies without an envelope through.
        val code = flexInt(envelope.opt("code")) ?: -1
        if (code != 0) {
            val msg = envelope.optString("message").ifEmpty { "请求失败" }
            throw ApiException.Server(msg)
        }
        // Data that is not an object, such as an array, also yields an empty object.
        return envelope.optJSONObject("data") ?: JSONObject()
    }

    // ============================================================================
    // MARK: - 资产层级 API
    // ============================================================================

    /** 资产 JSON GET，参数拼到 query 里。 */
    suspend fun resourceGet(
        path: String,
        params: Map<String, Any?> = emptyMap(),
    ): Any? {
        // Unlike business and user calls, this neither requires nor injects an app id.
        val base = AppConfig.RESOURCE_BASE_URL + path
        // An unparsable URL fails as a Transport error before any network work starts.
        val baseUrl = base.toHttpUrlOrNull() ?: throw ApiException.Transport("URL 无效")
        val builder = baseUrl.newBuilder()
        for ((k, v) in params) {
            // Null values are skipped; all others are added through toString, and OkHttp's builder
            // handles the query encoding.
            if (v != null) builder.addQueryParameter(k, v.toString())
        }
        val request = Request.Builder()
            .url(builder.build())
            .get()
            .build()
        val body = execute(request)
        return dataPart(body, defaultError = "请求失败")
    }

    /** 资产 POST（JSON body）。 */
    suspend fun resourcePostJson(
        path: String,
        json: JSONObject,
    ): Any? {
        val urlPath = AppConfig.RESOURCE_BASE_URL + path
        // Here the URL string goes straight to Request.Builder.url, which throws
        // IllegalArgumentException on a malformed URL instead of the Transport error resourceGet
        // raises.
        val request = Request.Builder()
            .url(urlPath)
            .post(json.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        val body = execute(request)
        return dataPart(body, defaultError = "请求失败")
    }

    // ============================================================================
    // MARK: - 网络信息提取（仅获取成功后上报，失败默认空不阻塞上传）
    // ============================================================================

    private suspend fun fetchUploadNetworkInfo(): UploadNetworkInfo {
        // This default is returned on timeout, on a transport failure or on an unparsable body.
        val defaultValue = UploadNetworkInfo(ip = "", city = "", country = "", province = "", isp = 0)
        val body = try {
            val request = Request.Builder()
                .url(AppConfig.NETWORK_INFO_URL)
                .header("Accept", "application/json")
                .get()
                .build()
            // withTimeoutOrNull gives null after five seconds, and the default is returned; the
            // timeout cancels the coroutine inside execute, which also cancels the HTTP call.
            withTimeoutOrNull(5_000) { execute(request) } ?: return defaultValue
        } catch (_: Exception) {
            return defaultValue
        }
        return try {
            val root = JSONObject(body)
            // Both a wrapped {data:{...}} response and a flat object are accepted.
            val data = (root.optJSONObject("data") ?: root)
            // A non-numeric or non-positive isp becomes 0; for example "-1" gives 0 and "3.7"
            // gives 3.
            val isp = flexInt(data.opt("isp"))?.takeIf { it > 0 } ?: 0
            UploadNetworkInfo(
                ip = data.optString("ip").trim(),
                city = data.optString("city").trim(),
                country = data.optString("country").trim(),
                province = data.optString("province").trim(),
                isp = isp,
            )
        } catch (_: Exception) {
            defaultValue
        }
    }

    // ============================================================================
    // MARK: - 文件直传
    // ============================================================================

    /**
     * 以 multipart 表单把文件 POST 到指定 URL + 可选进度回调 + 信封校验。
     *
     * 传了 [onProgress] 时文件体包一层 `ProgressRequestBody` 汇报进度。
     *
     * 错误信封校验（同 [dataPart]）：
     * - 响应 body 是 JSON 数组：原样返回；既不是对象也不是数组：抛 Decoding；
     * - 含 `ret`：`ret == 1` 时返回 `data`（缺省返回 envelope 原体），否则抛 Server；
     * - 含 `code`：`code == 0` 时返回 `data`（缺省返回 envelope 原体），否则抛 Server 携带 message；
     * - 两个字段都没有：当成功返回 envelope。
     *
     * @param uploadUrl   上传目标 URL
     * @param params      附加的表单字段；null 值自动跳过
     * @param fileField   服务端期望的 multipart 字段名（默认 `file`）
     * @param fileName    multipart filename 段的文件名
     * @param mimeType    文件部分的 Content-Type（如 "image/jpeg" / "audio/wav"）
     * @param file        待上传的本地文件
     * @param onProgress  进度回调（nullable）
     */
    suspend fun uploadFileToUrl(
        uploadUrl: String,
        params: Map<String, Any?> = emptyMap(),
        fileField: String = "file",
        fileName: String,
        mimeType: String,
        file: File,
        onProgress: ((Double) -> Unit)? = null,
    ): Any? {
        // Form fields are added before the file part, so they come first in the body; null values
        // are left out.
        val bodyBuilder = MultipartBody.Builder().setType(MultipartBody.FORM)
        for ((k, v) in params) {
            if (v != null) bodyBuilder.addFormDataPart(k, v.toString())
        }
        val rawBody = file.asRequestBody(mimeType.toMediaType())
        // Without a callback, the plain file body is sent and no progress is counted.
        val progressBody: RequestBody = onProgress?.let { ProgressRequestBody(rawBody, it) } ?: rawBody
        bodyBuilder.addFormDataPart(fileField, fileName, progressBody)
        val body = bodyBuilder.build()

        val request = Request.Builder()
            .url(uploadUrl)
            .post(body)
            .build()
        // The file is read only while OkHttp writes the request, so a missing or unreadable file
        // shows up here as a Transport error.
        val raw = execute(request)
        return dataPart(raw, defaultError = "上传失败")
    }

    // ============================================================================
    // MARK: - 内核：POST form-urlencoded + execute() 桥
    // ============================================================================

    private suspend fun send(url: String, params: Map<String, Any?>): String {
        // Null values are dropped, never sent as text; other values go through toString, so
        // download_v3 is sent as "1".
        val form = FormBody.Builder()
        for ((k, v) in params) {
            if (v != null) form.add(k, v.toString())
        }
        val request = Request.Builder().url(url).post(form.build()).build()
        return execute(request)
    }

    /**
     * The coroutine suspends until exactly one callback resumes it, with the response text or a
     * Transport error.
     */
    private suspend fun execute(request: Request): String = withContext(Dispatchers.IO) {
        suspendCancellableCoroutine { cont ->
            val call = client.newCall(request)
            // Cancelling the coroutine, including by a timeout, cancels the HTTP call; the
            // onFailure that follows resumes a continuation that is already cancelled, and that
            // resume is ignored.
            cont.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    cont.resumeWithException(
                        ApiException.Transport(e.message ?: "网络连接失败"),
                    )
                }

                override fun onResponse(call: Call, response: Response) {
                    // use closes the response on every path, so the connection is released even
                    // when reading the body throws.
                    response.use { r ->
                        try {
                            // Any HTTP status is accepted: a 4xx or 5xx body is returned as text
                            // and judged only by the envelope parsers, and a missing body becomes
                            // an empty string, which then fails JSON parsing.
                            val text = r.body?.string() ?: ""
                            cont.resume(text)
                        } catch (e: Exception) {
                            cont.resumeWithException(
                                ApiException.Transport(e.message ?: "读取响应失败"),
                            )
                        }
                    }
                }
            })
        }
    }

    // ============================================================================
    // MARK: - 信封解析助手
    // ============================================================================

    private fun jsonObject(body: String): JSONObject = try {
        // JSON arrays and non-JSON text both end as Decoding, whose message ignores the detail
        // given here.
        JSONObject(body)
    } catch (_: Exception) {
        throw ApiException.Decoding("响应不是合法 JSON 对象")
    }

    /** 从 ret / code 两种信封里取出 data 字段。
     *  - `{ ret: 1, data: ... }` → 返回 `data`（缺省则返回 envelope 本身）；
     *  - `{ code: 0, data: ... }` → 同上；
     *  - 其他形态：envelope 原样返回（让调用方做字段级解析）。
     *
     *  失败时抛 Server，携带 `error.msg` / `msg` / `message` 字段或兜底 `defaultError`。
     */
    private fun dataPart(body: String, defaultError: String): Any? {
        // The body is tried first as an object, then as an array; arrays are returned as they are,
        // without any envelope check.
        val root: JSONObject
        try {
            root = JSONObject(body)
        } catch (_: Exception) {
            // 让数组形态兜底
            return try {
                JSONArray(body)
            } catch (_: Exception) {
                throw ApiException.Decoding("响应不是合法 JSON")
            }
        }

        // ret takes priority, so a body holding both ret and code is judged only by ret. For
        // example, {ret:"1"} parses to 1 through the String branch and, with no data, returns the
        // whole object.
        val ret = flexInt(root.opt("ret"))
        if (ret != null) {
            if (ret != 1) {
                val err = root.optJSONObject("error")
                // Messages are looked up in this order: error.msg, then msg, then defaultError;
                // the code branch below reads only message.
                val msg = err?.optString("msg")?.takeIf { it.isNotEmpty() }
                    ?: root.optString("msg").takeIf { it.isNotEmpty() }
                    ?: defaultError
                throw ApiException.Server(msg)
            }
            return root.opt("data") ?: root
        }
        val code = flexInt(root.opt("code"))
        if (code != null) {
            if (code != 0) {
                val msg = root.optString("message").ifEmpty { defaultError }
                throw ApiException.Server(msg)
            }
            // An explicit JSON null in data is returned as JSONObject.NULL, not replaced by the
            // envelope.
            return root.opt("data") ?: root
        }

        // 没有信封：原样返回
        return root
    }

    /**
     * Doubles are truncated toward zero, so 2.9 gives 2 and "-1.5" gives -1, and Longs outside the
     * Int range wrap. JSON null, strings that are not numbers such as "true", and other types all
     * give null.
     */
    fun flexInt(value: Any?): Int? {
        when (value) {
            null, JSONObject.NULL -> return null
            is Int -> return value
            is Long -> return value.toInt()
            is Double -> return value.toInt()
            is Boolean -> return if (value) 1 else 0
            is String -> return value.toIntOrNull() ?: value.toDoubleOrNull()?.toInt()
            else -> return null
        }
    }

    /**
     * Holds the location fields sent with get_upload_url; empty strings and 0 mean the lookup
     * failed or returned nothing.
     */
    private data class UploadNetworkInfo(
        val ip: String,
        val city: String,
        val country: String,
        val province: String,
        val isp: Int,
    )
}

/**
 * Only ApiException messages pass through; any other Throwable yields the fallback, even when it
 * has a message of its own.
 */
fun Throwable.apiMessage(fallback: String): String =
    (this as? ApiException)?.message ?: fallback

/**
 * The separate JVM name keeps this static function from clashing with the extension, which
 * compiles to the same signature in this file's class.
 */
@JvmName("apiMessageOf") fun apiMessage(error: Throwable, fallback: String): String = error.apiMessage(fallback)
