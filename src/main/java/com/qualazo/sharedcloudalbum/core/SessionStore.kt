/*
 * Holds the signed-in session as Compose state: the token plus a profile cache of name, phone,
 * head image and id, backed by SharedPreferences. The display properties prefer non-empty fields
 * of the live user and otherwise fall back to the cache or to defaults. refresh fetches a user
 * through CloudAlbumService.access, then passes it to signIn, or calls expireIfMatching when the
 * token is rejected. signIn and updateProfile write through persist, and signOut clears both
 * memory and storage. get hands out one shared instance built on the application context.
 */
package com.qualazo.sharedcloudalbum.core

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 会话状态仓库。
 *
 * 职责：
 * - 持有当前 token / ApiUser；
 * - 在 SharedPreferences 中缓存昵称/手机号/头像，作为离线兜底（首屏未拉取接口时展示用，
 *   对应 sharedcloudalbum.user.* 键）；
 * - 对外只读暴露 displayX 这类聚合属性给页面；
 * - 登出时清状态 + 清存储。
 */
class SessionStore(context: Context) {

    /**
     * Same file name as SessionDevice uses. The key sets differ, so both live in one preferences
     * file.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** 当前会话用户；为 null 表示未登录。 */
    var user: ApiUser? by mutableStateOf<ApiUser?>(null)
        private set

    /** 当前会话 token；空串视为未登录。 */
    var token: String by mutableStateOf(prefs.getString(TOKEN_KEY, "").orEmpty())
        private set

    // 昵称/手机号/头像/id 的离线缓存
    private var cachedName: String by mutableStateOf("")
    private var cachedPhone: String by mutableStateOf("")
    private var cachedHead: String by mutableStateOf("")
    /**
     * 0 means no cached id. Both display id properties treat 0 as absent.
     */
    private var cachedId: Int by mutableStateOf(0)

    /** 最近一次 refresh 成功的时间。 */
    var spaceRefreshedAt: Long? by mutableStateOf(null)
        private set

    /**
     * user always starts null, so until refresh or signIn runs, every display property reads only
     * the cached fields loaded here.
     */
    init {
        // 若已持有 token，预置上一次缓存的资料，避免登录前界面闪一下默认值。
        if (token.isNotEmpty()) {
            cachedName = prefs.getString(NAME_KEY, "").orEmpty()
            cachedPhone = prefs.getString(PHONE_KEY, "").orEmpty()
            cachedHead = prefs.getString(HEAD_KEY, "").orEmpty()
            cachedId = prefs.getInt(ID_KEY, 0)
        }
    }

    /** 是否已登录。 */
    val isLoggedIn: Boolean get() = token.isNotEmpty()

    /** 会员到期（10 位秒级 Unix 时间戳）。 */
    val memberExpireAt: Long? get() = user?.memberExpireAt

    /** 是否为会员（到期时间戳存在且未过期）。 */
    val isMember: Boolean
        get() {
            val expireAt = memberExpireAt ?: return false
            val nowMillis = System.currentTimeMillis()
            // The stored value is in seconds, so it is scaled to milliseconds before comparing.
            // For example, 1_700_000_000 becomes 1_700_000_000_000 ms.
            return expireAt * 1000 > nowMillis
        }

    /** 会员到期显示文本，如 "2026-12-31到期"，无到期时间返回空串。 */
    val memberExpireText: String
        get() {
            val expireAt = memberExpireAt ?: return ""
            // Month and day are not zero-padded. The text is formatted in the device's default
            // time zone and locale.
            val formatter = SimpleDateFormat("yyyy-M-d", Locale.getDefault())
            return formatter.format(Date(expireAt * 1000)) + "到期"
        }

    /** 展示用用户 ID；未登录时 0。 */
    val displayUserId: Int
        get() = user?.takeIf { it.id != 0 }?.id ?: cachedId

    /** 展示用用户 ID（字符串）；未登录时空串。 */
    val userID: String
        get() = displayUserId.takeIf { it != 0 }?.toString().orEmpty()

    /** 展示用昵称。 */
    val displayName: String
        get() = user?.takeIf { it.name.isNotEmpty() }?.name
            ?: cachedName.ifEmpty { DEFAULT_NAME }

    /** 展示用脱敏手机号（存在时才返回非空）。 */
    val displayPhone: String
        get() {
            // A user phone that is empty falls back to the cached phone rather than hiding it.
            val raw = user?.takeIf { it.phone.isNotEmpty() }?.phone ?: cachedPhone
            if (raw.isEmpty()) return ""
            return maskPhone(raw)
        }

    /** 展示用头像地址。 */
    val headImg: String
        get() = user?.takeIf { it.headImg.isNotEmpty() }?.headImg ?: cachedHead

    /** 已用空间 KB。 */
    val usedSpaceKB: Long get() = user?.useSpace ?: 0L

    /**
     * 总空间 KB：优先用接口返回的 totalSpace（大于 0 时），
     * 否则回退到 initSpace（基础额度）。
     */
    val totalSpaceKB: Long
        get() = user?.totalSpace?.takeIf { it > 0 } ?: user?.initSpace ?: 0L

    /** 照片数。 */
    val photoCount: Int get() = user?.photoCount ?: 0

    /** 视频数。 */
    val videoCount: Int get() = user?.videoCount ?: 0

    /** 已用空间展示文本。 */
    val usedSpaceText: String get() = fmtKB(usedSpaceKB)

    /** 总空间展示文本。 */
    val totalSpaceText: String get() = fmtKB(totalSpaceKB)

    /** 空间用量展示文本，如 "72M/10G"。 */
    val spaceUsageText: String get() = "$usedSpaceText/$totalSpaceText"

    /** KB → 易读字符串（K/M/G）。 */
    private fun fmtKB(kb: Long): String = when {
        // Zero and negative sizes both render as 0K.
        kb <= 0 -> "0K"
        // Locale.US keeps a dot as the decimal separator. For example, 1,572,864 KB gives 1.5G,
        // and 75,000 KB gives 73.2M via the branch below.
        kb >= 1024L * 1024L -> String.format(Locale.US, "%.1fG", kb.toDouble() / 1024 / 1024)
        kb >= 1024 -> String.format(Locale.US, "%.1fM", kb.toDouble() / 1024)
        else -> "${kb}K"
    }

    /** 空间占用比例（0~1），用于进度条。 */
    val spaceUsageRatio: Double
        get() {
            val total = totalSpaceKB
            // A total of 0 returns 0.0 instead of dividing by zero. Above this line, usage over
            // quota is capped, so 2048 used of 1024 total gives 1.0.
            if (total <= 0) return 0.0
            return (usedSpaceKB.toDouble() / total.toDouble()).coerceAtMost(1.0)
        }

    /** 是否已绑定手机号。 */
    val hasPhone: Boolean get() = user?.hasPhone ?: cachedPhone.isNotEmpty()

    /** 是否已绑定微信；未拉取到用户时返回 false。 */
    val hasWechat: Boolean get() = user?.hasWechat ?: false

    /**
     * 刷新登录态与资料。
     * 静默失败：未登录/网络错误不改变现有资料；仅 Unauthorized（token 失效）清登录态。
     */
    suspend fun refresh() {
        // The token is captured before suspending, so the check after the call and
        // expireIfMatching can tell whether the session changed meanwhile.
        val requestToken = token
        if (requestToken.isEmpty()) return
        try {
            val freshUser = CloudAlbumService.access(requestToken)
            // 请求期间已切账号/登出：不回写旧会话，避免错用户态短暂闪回。
            if (token != requestToken) return
            signIn(freshUser)
            // Set only on a successful fetch that was applied. Failures leave the previous time in
            // place.
            spaceRefreshedAt = System.currentTimeMillis()
        } catch (error: ApiException.Unauthorized) {
            // Signs out only if the rejected token is still the current one. A newer login
            // survives a late failure.
            expireIfMatching(requestToken)
        } catch (_: Exception) {
            // 静默失败；仅 Unauthorized 清登录态。
        }
    }

    /** 登录/切换账号时调用：写入 token 与缓存资料。 */
    fun signIn(user: ApiUser) {
        this.user = user
        // The token comes from the ApiUser itself, so whatever token the server returns replaces
        // the one used for the request.
        token = user.token
        cachedName = user.name
        cachedPhone = user.phone
        cachedHead = user.headImg
        cachedId = user.id
        persist()
    }

    /** 仅更新缓存资料，不改变 token。 */
    fun updateProfile(name: String?, headImg: String?) {
        // A null argument leaves that field unchanged, but an empty string overwrites it.
        name?.let { cachedName = it }
        headImg?.let { cachedHead = it }
        // Without a live user, only the cache and storage change.
        user?.let { current ->
            user = current.copy(name = name ?: current.name, headImg = headImg ?: current.headImg) // 触发 Compose 重组
        }
        // persist also rewrites the unchanged token.
        persist()
    }

    /** 登出或 token 失效：清内存态 + 清存储。 */
    fun signOut() {
        user = null
        token = ""
        cachedName = ""
        cachedPhone = ""
        cachedHead = ""
        cachedId = 0
        // The token is stored as an empty string rather than removed. Reading it back with orEmpty
        // yields an empty string either way.
        prefs.edit()
            .remove(NAME_KEY).remove(PHONE_KEY).remove(HEAD_KEY).remove(ID_KEY)
            .putString(TOKEN_KEY, "")
            .apply()
    }

    /** 仅当 expiredToken 仍是当前 token 时清登录态。 */
    fun expireIfMatching(expiredToken: String): Boolean {
        // An empty expiredToken never matches, so it cannot trigger a sign-out of an already
        // signed-out session.
        if (expiredToken.isEmpty() || token != expiredToken) return false
        signOut()
        return true
    }

    private fun persist() {
        // apply writes asynchronously, while the in-memory state above has already changed.
        prefs.edit()
            .putString(TOKEN_KEY, token)
            .putString(NAME_KEY, cachedName)
            .putString(PHONE_KEY, cachedPhone)
            .putString(HEAD_KEY, cachedHead)
            .putInt(ID_KEY, cachedId)
            .apply()
    }

    private fun maskPhone(phone: String): String {
        // 前3 + **** + 后4
        if (phone.length < 11) return phone
        // Strings shorter than 11 characters come back unmasked. Otherwise only the first 3 and
        // last 4 are kept, so 12345678901 becomes 123****8901.
        return phone.take(3) + "****" + phone.takeLast(4)
    }

    companion object {
        private const val PREFS_NAME = "sharedcloudalbum"
        private const val TOKEN_KEY = "sharedcloudalbum.token"
        private const val NAME_KEY = "sharedcloudalbum.user.name"
        private const val PHONE_KEY = "sharedcloudalbum.user.phone"
        private const val HEAD_KEY = "sharedcloudalbum.user.head"
        private const val ID_KEY = "sharedcloudalbum.user.id"
        private const val DEFAULT_NAME = "云相册用户"

        @Volatile
        private var instance: SessionStore? = null

        /** 单例：整个 App 共享一份会话状态。 */
        fun get(context: Context): SessionStore =
            instance ?: synchronized(this) {
                // The second null check inside the lock stops two threads from each building an
                // instance. The application context keeps any Activity from being retained.
                instance ?: SessionStore(context.applicationContext).also { instance = it }
            }
    }
}
