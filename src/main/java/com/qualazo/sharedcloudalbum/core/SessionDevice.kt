/*
 * Keeps a device ID in private SharedPreferences so it survives restarts, and supplies it with
 * fixed client fields through requestParams. initialize must run before requestParams, or
 * device_id is sent as an empty string.
 */
package com.qualazo.sharedcloudalbum.core

import android.content.Context
import java.util.Locale
import java.util.UUID

/**
 * 会话设备标识：首次生成后持久化，之后保持稳定，随会话接口请求一同发送。
 */
object SessionDevice {
    private const val PREFS_NAME = "sharedcloudalbum"
    private const val DEVICE_ID_KEY = "sharedcloudalbum.session.device-id"

    private var deviceId: String = ""

    /** App 启动时调用，读取或生成稳定设备 ID。 */
    fun initialize(context: Context) {
        // Once the ID is in memory, repeated calls return without touching storage.
        if (deviceId.isNotEmpty()) return
        val preferences = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        deviceId = preferences.getString(DEVICE_ID_KEY, "") ?: ""
        if (deviceId.isEmpty()) {
            // Generated only when no stored ID was found. It is written back with apply, so the
            // in-memory value is usable right away.
            deviceId = UUID.randomUUID().toString().lowercase(Locale.ROOT)
            preferences.edit().putString(DEVICE_ID_KEY, deviceId).apply()
        }
    }

    fun requestParams(): Map<String, String> = mapOf(
        "client_type" to "Android",
        "device_id" to deviceId,
        "device_name" to "Android",
    )
}
