// STAND-IN, not the real backend: one in-memory JDK HttpServer on 127.0.0.1 doing the work of the album
// servers for every call the app makes (api/<action> form posts, user/<path>, resource/resource/list, the
// upload URL it hands out, the ip-info GET, and plain GETs of media/avatar/QR images). State lives in memory.
package com.qualazo.sharedcloudalbum.stubs

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

private class Fail(msg: String, val ret: Int = 0) : Exception(msg)
private fun now() = System.currentTimeMillis() / 1000
private val rnd = SecureRandom()
private fun token(n: Int, chars: String = "abcdefghijkmnpqrstuvwxyz23456789") = String(CharArray(n) { chars[rnd.nextInt(chars.length)] })
private fun md5(b: ByteArray) = MessageDigest.getInstance("MD5").digest(b).joinToString("") { "%02x".format(it) }
private fun enc(s: String) = URLEncoder.encode(s, "UTF-8").replace("+", "%20")
private fun num(s: String) = s.trim().toDoubleOrNull()?.toInt() ?: 0
private fun canManage(r: String) = r == "owner" || r == "admin"
private fun canUpload(r: String) = r in setOf("owner", "admin", "upload_member", "member")
private val ASSIGNABLE = setOf("admin", "upload_member", "view_member")

private class User(val id: Int, var phone: String) {
    var name = if (phone.isNotEmpty()) "用户${phone.takeLast(4)}" else "微信用户$id"
    var openid = ""; var unionid = ""; var head = ""; var inviter = 0; var memberUntil = 0L; var boughtKB = 0L
}
private class Member(val uid: Int, var role: String, var alias: String = "", var desc: String = "") { var remark = ""; val ct = now() }
private class Album(val id: Int, val code: String, var name: String, val type: Int, val owner: Int, var father: String) {
    var rank = 0; var notice = ""; var view = "1"; var shareSet = 0; var downloadSet = 1; var filenameMode = 0
    var orderType = 1; var cover = ""; var ut = now(); val ct = now(); val members = LinkedHashMap<Int, Member>()
}
private class Blob(val md5: String, val bytes: ByteArray, val mime: String, val ext: String, val type: Int, val w: Int, val h: Int)
private class Media(val id: Int, var album: String, val blob: Blob, val uid: Int, val filename: String, val duration: String) {
    var desc = ""; var rank = 0; var pinned = false; val ct = now()
}
private class Share(val code: String, val album: String, val uid: Int) {
    var password = ""; var join = "1"; var approve = "0"; var role = "view_member"; var deadline = 0; val ct = now()
}
private class Req(val id: Int, val album: String, val uid: Int, val role: String, val text: String, val alias: String, val share: String) {
    var status = "pending"; val ct = now()
}
private class Notice(val id: Int, val uid: Int, val type: String, val album: String, val albumName: String, val op: User, val extra: JSONObject) {
    var read = 0; val ct = now()
}
private class Order(val number: String, val uid: Int, val goods: JSONObject, val prepay: String)
private class Temp(val id: String, val album: String, val ids: List<Int>, val uid: Int, val expire: Long)
private class P(val m: Map<String, String>) {
    fun s(k: String) = m[k].orEmpty().trim()
    fun i(k: String) = num(m[k].orEmpty())
    fun ids(k: String) = s(k).trim('[', ']').split(',').mapNotNull { it.trim().trim('"').toIntOrNull() }
}

private class State {
    var seq = 0
    fun next() = ++seq
    val users = LinkedHashMap<Int, User>(); val sessions = HashMap<String, Int>()
    val codes = HashMap<String, Pair<String, Long>>(); val lastCodes = HashMap<String, String>()
    val invites = HashMap<String, Int>(); val wx = HashMap<String, String>()
    val albums = LinkedHashMap<String, Album>(); val blobs = HashMap<String, Blob>(); val media = LinkedHashMap<Int, Media>()
    val shares = LinkedHashMap<String, Share>(); val joins = LinkedHashMap<Int, Req>(); val ups = LinkedHashMap<Int, Req>()
    val notices = ArrayList<Notice>(); val collects = HashMap<Int, LinkedHashMap<Int, Int>>(); val downloads = HashMap<Int, ArrayList<Int>>()
    val dl = HashMap<String, JSONObject>(); val subs = HashSet<String>(); val reports = ArrayList<JSONObject>()
    val temps = HashMap<String, Temp>(); val orders = LinkedHashMap<String, Order>(); val tickets = HashMap<String, Pair<Int, String>>()
    val scans = HashMap<String, Int>()
}

private val GOODS = listOf(
    JSONObject("""{"id":1,"title":"50G 空间 1个月","size":52428800,"origi_price":1200,"pres_price":900,"long_time":30,"apple_product_id":""}"""),
    JSONObject("""{"id":2,"title":"200G 空间 1年","size":209715200,"origi_price":12800,"pres_price":8800,"long_time":365,"apple_product_id":""}"""),
    JSONObject("""{"id":3,"title":"1T 空间 1年","size":1073741824,"origi_price":38800,"pres_price":29800,"long_time":365,"apple_product_id":""}"""),
)
private const val INIT_KB = 10L * 1024 * 1024

object BackendStub {
    private val lock = Any()
    private var server: HttpServer? = null
    private var base = ""
    private var st = State()

    /** Starts once per JVM (127.0.0.1, free port), sets System property sharedcloudalbum.server, returns the URL. */
    fun start(): String = synchronized(lock) {
        if (server == null) {
            System.setProperty("java.awt.headless", "true")
            val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            s.executor = Executors.newCachedThreadPool { r -> Thread(r, "BackendStub").apply { isDaemon = true } }
            s.createContext("/") { ex -> handle(ex) }
            s.start()
            server = s
            base = "http://127.0.0.1:${s.address.port}"
            println("[BackendStub] listening on $base")
        }
        System.setProperty("sharedcloudalbum.server", base)
        base
    }

    fun reset() = synchronized(lock) { st = State() }

    fun lastCode(phone: String): String? = synchronized(lock) { st.lastCodes[phone] }

    /**
     * Codes are made here and mapped to an openid in memory. In WeChat's own login, WeChat issues
     * the code and a server exchanges it with WeChat, which nothing here contacts.
     */
    fun wechatCode(openid: String): String = synchronized(lock) { token(24).also { st.wx[it] = openid } }

    // ---------------------------------------------------------------- HTTP
    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path
            val body = ex.requestBody.readBytes()
            when {
                path.startsWith("/api/") -> send(ex, 200, envelope { call(path.removePrefix("/api/"), P(form(String(body)))) })
                path.startsWith("/user/") -> send(ex, 200, try {
                    JSONObject().put("code", 0).put("data", synchronized(lock) { st.call(path.removePrefix("/user/"), P(form(String(body)))) })
                } catch (e: Fail) { JSONObject().put("code", if (e.ret == 2) 401 else 1).put("message", e.message) })
                path == "/resource/resource/list" -> send(ex, 200, envelope { resources(JSONObject(String(body))) })
                path.startsWith("/upload/") -> send(ex, 200, envelope {
                    upload(path.removePrefix("/upload/"), multipart(body, ex.requestHeaders.getFirst("Content-Type").orEmpty()))
                })
                path.startsWith("/ip") -> send(ex, 200, JSONObject().put("ip", ex.remoteAddress.address.hostAddress)
                    .put("city", "").put("province", "").put("country", "").put("isp", 0))
                path.startsWith("/media/") -> {
                    val b = synchronized(lock) { st.blobs[path.removePrefix("/media/")] }
                    if (b == null) send(ex, 404, JSONObject().put("ret", 0).put("error", JSONObject().put("msg", "资源不存在")))
                    else bytes(ex, b.bytes, b.mime)
                }
                path.startsWith("/qr/") -> {
                    val link = synchronized(lock) { st.shareLink(path.removePrefix("/qr/").removeSuffix(".png")) }
                    if (link == null) send(ex, 404, JSONObject().put("ret", 0).put("error", JSONObject().put("msg", "分享不存在")))
                    else bytes(ex, qrPng(link), "image/png")
                }
                else -> send(ex, 404, JSONObject().put("ret", 0).put("error", JSONObject().put("msg", "接口不存在：$path")))
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            runCatching { send(ex, 500, JSONObject().put("ret", 0).put("error", JSONObject().put("msg", "服务器错误"))) }
        } finally {
            ex.close()
        }
    }

    private fun envelope(f: State.() -> Any): JSONObject = try {
        JSONObject().put("ret", 1).put("data", synchronized(lock) { st.f() })
    } catch (e: Fail) {
        JSONObject().put("ret", e.ret).put("error", JSONObject().put("msg", e.message))
    }

    private fun send(ex: HttpExchange, code: Int, json: JSONObject) = bytes(ex, json.toString().toByteArray(), "application/json; charset=utf-8", code)

    private fun bytes(ex: HttpExchange, b: ByteArray, type: String, code: Int = 200) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, b.size.toLong())
        ex.responseBody.use { it.write(b) }
    }

    private fun form(s: String): Map<String, String> = s.split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }

    private class Part(val filename: String?, val type: String, val data: ByteArray)

    private fun multipart(body: ByteArray, ct: String): Map<String, Part> {
        val b = ("--" + ct.substringAfter("boundary=", "").substringBefore(';').trim('"')).toByteArray()
        val out = HashMap<String, Part>()
        var i = find(body, b, 0)
        while (i >= 0) {
            val start = i + b.size
            if (start + 1 < body.size && body[start] == '-'.code.toByte() && body[start + 1] == '-'.code.toByte()) break
            val hEnd = find(body, "\r\n\r\n".toByteArray(), start).takeIf { it >= 0 } ?: break
            val next = find(body, b, hEnd + 4).takeIf { it >= 0 } ?: break
            val head = String(body, start, hEnd - start)
            val name = Regex("; *name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: ""
            val fn = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
            val type = Regex("(?i)content-type: *([^\r\n;]+)").find(head)?.groupValues?.get(1)?.trim() ?: ""
            out[name] = Part(fn, type, body.copyOfRange(hEnd + 4, maxOf(hEnd + 4, next - 2)))
            i = next
        }
        return out
    }

    private fun find(h: ByteArray, n: ByteArray, from: Int): Int {
        outer@ for (i in from..h.size - n.size) {
            for (j in n.indices) if (h[i + j] != n[j]) continue@outer
            return i
        }
        return -1
    }

    private fun qrPng(text: String): ByteArray {
        val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400)
        val img = BufferedImage(m.width, m.height, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until m.width) for (y in 0 until m.height) img.setRGB(x, y, if (m.get(x, y)) 0 else 0xFFFFFF)
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    private fun size(b: ByteArray): Pair<Int, Int> = runCatching {
        ImageIO.createImageInputStream(ByteArrayInputStream(b)).use { s ->
            val r = ImageIO.getImageReaders(s).next()
            r.input = s
            r.getWidth(0) to r.getHeight(0)
        }
    }.getOrDefault(0 to 0)

    // ---------------------------------------------------------------- helpers on state
    private fun State.me(p: P): User {
        val t = p.s("token")
        if (t.isEmpty()) throw Fail("请先登录", 2)
        return sessions[t]?.let { users[it] } ?: throw Fail("登录已失效，请重新登录", 2)
    }
    private fun State.meOrNull(p: P) = if (p.s("token").isEmpty()) null else me(p)
    private fun State.album(code: String) = albums[code] ?: throw Fail("相册不存在或已被删除")
    private fun State.role(a: Album, u: User?): String =
        u?.let { a.members[it.id]?.role ?: albums[a.father]?.members?.get(it.id)?.role } ?: ""
    private fun State.managed(p: P, u: User, key: String = "album_code"): Album =
        album(p.s(key)).also { if (!canManage(role(it, u))) throw Fail("无权限，仅创建人或管理员可操作") }
    private fun State.liveShare(a: Album, code: String): Share {
        val sh = shares[code]?.takeIf { it.album == a.code || it.album == a.father } ?: throw Fail("分享不存在或已被删除")
        if (sh.deadline in 1 until now()) throw Fail("分享已过期")
        return sh
    }
    private fun State.viewable(p: P, u: User?, key: String = "album_code"): Album {
        val a = album(p.s(key))
        if (role(a, u).isNotEmpty()) return a
        if (p.s("share_code").isNotEmpty()) {
            val sh = liveShare(a, p.s("share_code"))
            if (sh.password.isNotEmpty() && sh.password != p.s("password")) throw Fail("密码错误")
            return a
        }
        throw Fail("无权限查看该相册")
    }
    private fun State.mediaOf(code: String) = media.values.filter { it.album == code }
    private fun State.children(a: Album) = albums.values.filter { it.father == a.code && a.code.isNotEmpty() }
    private fun State.mediaItem(p: P) = media[p.i("img_id")] ?: throw Fail("照片不存在或已被删除")
    private fun url(b: Blob) = "$base/media/${b.md5}"

    private fun State.coverUrl(a: Album): String {
        val all = mediaOf(a.code) + children(a).flatMap { mediaOf(it.code) }
        val b = blobs[a.cover]?.takeIf { c -> all.any { it.blob.md5 == c.md5 } } ?: all.lastOrNull { it.blob.type == 1 }?.blob
        return b?.let(::url) ?: ""
    }

    private fun State.userJson(u: User, token: String): JSONObject {
        val mine = media.values.filter { it.uid == u.id }
        return JSONObject().put("id", u.id).put("user_id", u.id).put("name", u.name).put("phone", u.phone).put("openid", u.openid)
            .put("unionid", u.unionid).put("head_img", u.head).put("init_space", INIT_KB)
            .put("use_space", mine.sumOf { it.blob.bytes.size.toLong() } / 1024).put("total_space", INIT_KB + u.boughtKB)
            .put("invitation_user_id", u.inviter).put("status", 1).put("token", token)
            .put("has_phone", if (u.phone.isNotEmpty()) 1 else 0).put("has_wechat", if (u.openid.isNotEmpty()) 1 else 0).put("has_apple", 0)
            .put("photo_count", mine.count { it.blob.type == 1 }).put("video_count", mine.count { it.blob.type == 2 })
            .put("member_expire_at", u.memberUntil)
    }

    private fun State.albumJson(a: Album, u: User?): JSONObject {
        val role = role(a, u)
        val all = mediaOf(a.code) + children(a).flatMap { mediaOf(it.code) }
        val pending = if (canManage(role)) joins.values.count { it.album == a.code && it.status == "pending" } else 0
        return JSONObject().put("id", a.id).put("album_code", a.code).put("name", a.name).put("album_type", a.type)
            .put("owner_user_id", a.owner).put("role", role).put("view_album", a.view).put("apply_for_join", 0)
            .put("img_num", all.count { it.blob.type == 1 }).put("video_num", all.count { it.blob.type == 2 })
            .put("user_num", a.members.size).put("album_num", children(a).size)
            .put("share_num", shares.values.count { it.album == a.code }).put("pendingnum", pending)
            .put("pending_join_request_count", pending).put("father_code", a.father).put("album_rank", a.rank)
            .put("index_show", 1).put("status", 1).put("u_t", a.ut).put("c_t", a.ct).put("cover_img", coverUrl(a))
            .put("album_notice", a.notice).put("share_set", a.shareSet).put("download_set", a.downloadSet)
            .put("filename_mode", a.filenameMode).put("order_type", a.orderType)
    }

    private fun State.mediaJson(m: Media): JSONObject {
        val b = m.blob
        return JSONObject().put("id", m.id).put("album_code", m.album).put("img_code", "img${m.id}").put("user_id", m.uid)
            .put("filename", m.filename).put("resource_md5", b.md5).put("img_desc", m.desc).put("type", b.type)
            .put("size", b.bytes.size).put("file_type", b.ext).put("width", b.w).put("height", b.h).put("duration", m.duration)
            .put("album_rank", m.rank).put("is_pinned", m.pinned).put("small_img", "${url(b)}?s=small")
            .put("origin_img", url(b)).put("download_url", url(b)).put("c_t", m.ct)
            .put("img_user_name", users[m.uid]?.name ?: "").put("img_user_role", albums[m.album]?.members?.get(m.uid)?.role ?: "")
    }

    private fun State.memberJson(a: Album, m: Member): JSONObject = JSONObject().put("id", m.uid).put("user_id", m.uid)
        .put("album_code", a.code).put("role", m.role).put("user_alias_name", m.alias).put("user_name", users[m.uid]?.name ?: "")
        .put("head_img", users[m.uid]?.head ?: "").put("join_description", m.desc).put("manager_remark", m.remark)

    private fun State.reqJson(r: Req): JSONObject = JSONObject().put("id", r.id).put("request_id", r.id).put("album_code", r.album)
        .put("share_code", r.share).put("applicant_user_id", r.uid).put("applicant_name", r.alias.ifEmpty { users[r.uid]?.name ?: "" })
        .put("applicant_head", users[r.uid]?.head ?: "").put("join_description", r.text).put("reason", r.text).put("role", r.role)
        .put("status", r.status).put("request_time", r.ct).put("c_t", r.ct)

    private fun shareJson(s: Share): JSONObject = JSONObject().put("album_code", s.album).put("share_code", s.code)
        .put("password", s.password).put("join_switch", s.join).put("approve", s.approve).put("join_role", s.role)
        .put("deadline_time", s.deadline).put("deadline", s.deadline).put("c_t", s.ct)
        .put("status", if (s.deadline in 1 until now()) 0 else 1)

    private fun <T> page(list: List<T>, p: P, sizeKey: String = "size", key: String = "list", f: (T) -> JSONObject): JSONObject {
        val pg = maxOf(1, p.i("page")); val size = p.i(sizeKey).takeIf { it > 0 } ?: 20
        return JSONObject().put(key, JSONArray(list.drop((pg - 1) * size).take(size).map(f))).put("page", pg)
            .put("size", size).put("page_size", size).put("total", list.size)
    }

    private fun State.notify(uid: Int, type: String, a: Album, op: User, extra: JSONObject = JSONObject()) {
        if (uid != op.id) notices += Notice(next(), uid, type, a.code, a.name, op, extra)
    }

    private fun State.newSession(u: User): JSONObject = token(32).let { sessions[it] = u.id; userJson(u, it) }

    private fun State.checkCode(phone: String, code: String) {
        val c = codes[phone]
        if (code.isEmpty() || c == null || c.first != code || c.second < now()) throw Fail("验证码错误")
        codes.remove(phone)
    }

    /**
     * Besides a code from wechatCode, a bare openid parameter is taken as is, with no check.
     */
    private fun State.wxOpenid(p: P): String =
        if (p.s("code").isNotEmpty()) wx.remove(p.s("code")) ?: throw Fail("微信授权失败，请重试")
        else p.s("openid").ifEmpty { throw Fail("微信授权失败，请重试") }

    private fun State.removeAlbum(a: Album, op: User) {
        children(a).forEach { removeAlbum(it, op) }
        a.members.keys.forEach { notify(it, "album_removed", a, op) }
        albums.remove(a.code); media.values.removeAll { it.album == a.code }; shares.values.removeAll { it.album == a.code }
    }

    private fun State.shareLink(code: String): String? {
        val s = shares[code] ?: return null
        val a = albums[s.album] ?: return null
        return "sharedcloudalbum://album.detail?albumCode=${enc(a.code)}&name=${enc(a.name)}&type=${a.type}" +
            "&share=${enc(s.code)}&password=${enc(s.password)}"
    }

    private fun State.editShare(s: Share, p: P) {
        if (p.m.containsKey("deadline_time")) s.deadline = p.i("deadline_time")
        if (p.s("join_switch").isNotEmpty()) s.join = p.s("join_switch")
        if (p.s("approve").isNotEmpty()) s.approve = p.s("approve")
        if (p.s("role").isNotEmpty()) s.role = p.s("role").takeIf { it in ASSIGNABLE } ?: throw Fail("角色无效")
        when (p.s("password_switch")) { "1", "true" -> if (s.password.isEmpty()) s.password = token(4, "0123456789"); "0", "false" -> s.password = "" }
    }

    private fun State.siblings(father: String, u: User) = albums.values.filter {
        if (father.isEmpty() || father == "0") role(it, u).isNotEmpty() && (it.father.isEmpty() || albums[it.father]?.members?.containsKey(u.id) != true)
        else it.father == father
    }.sortedWith(compareByDescending<Album> { it.rank }.thenByDescending { it.ut })

    private fun State.resources(body: JSONObject): JSONArray {
        val keys = body.optJSONArray("resourcelist") ?: JSONArray()
        return JSONArray((0 until keys.length()).mapNotNull { blobs[keys.optString(it)] }.map { b ->
            JSONObject().put("md5", b.md5).put("small_img", "${url(b)}?s=small").put("origin_img", url(b)).put("download_url", url(b))
                .put("type", b.type).put("file_type", b.ext).put("width", b.w).put("height", b.h).put("size", b.bytes.size).put("duration", "0")
        })
    }

    private fun State.upload(ticket: String, parts: Map<String, Part>): JSONObject {
        val t = tickets[ticket] ?: throw Fail("上传凭证无效")
        if (parts["token"]?.let { sessions[String(it.data)] } != t.first) throw Fail("登录已失效，请重新登录")
        val f = parts["file"] ?: throw Fail("缺少文件")
        val ext = f.filename.orEmpty().substringAfterLast('.', "").lowercase()
        val video = f.type.startsWith("video") || ext in setOf("mp4", "mov", "m4v", "3gp", "webm", "mkv")
        val (w, h) = if (video) 0 to 0 else size(f.data)
        val b = blobs.getOrPut(md5(f.data)) { Blob(md5(f.data), f.data, f.type.ifEmpty { "application/octet-stream" }, ext, if (video) 2 else 1, w, h) }
        return JSONObject().put("md5", b.md5).put("file_size", b.bytes.size).put("file_type", b.ext).put("type", b.type)
            .put("category", if (video) "video" else "image").put("width", b.w).put("height", b.h).put("duration", "0")
            .put("path", "/media/${b.md5}")
    }

    // ---------------------------------------------------------------- actions
    private fun State.call(action: String, p: P): JSONObject {
        val ok = JSONObject()
        when (action) {
            "send_code" -> {
                val phone = p.s("phone")
                if (!Regex("1\\d{10}").matches(phone)) throw Fail("手机号格式错误")
                val code = token(6, "0123456789")
                codes[phone] = code to now() + 300; lastCodes[phone] = code
                if (p.i("invitation_user_id") > 0) invites[phone] = p.i("invitation_user_id")
                // The code is printed and kept for lastCode instead of being sent by SMS.
                println("[BackendStub] SMS code for $phone: $code")
            }
            "login_by_code" -> {
                checkCode(p.s("phone"), p.s("code"))
                val u = users.values.firstOrNull { it.phone == p.s("phone") }
                    ?: User(next(), p.s("phone")).also { it.inviter = invites[it.phone] ?: 0; users[it.id] = it }
                return newSession(u)
            }
            "wechat_login" -> {
                val openid = wxOpenid(p)
                val u = users.values.firstOrNull { it.openid == openid }
                    ?: User(next(), "").also { it.openid = openid; it.unionid = p.s("unionid").ifEmpty { "u_$openid" }; users[it.id] = it }
                return newSession(u)
            }
            "access" -> return userJson(me(p), p.s("token"))
            "scan_login" -> { val u = me(p); scans[p.s("code").ifEmpty { throw Fail("二维码无效") }] = u.id }
            "logout" -> sessions.remove(p.s("token"))
            "del_account" -> {
                val u = me(p)
                albums.values.filter { it.owner == u.id }.forEach { if (albums.containsKey(it.code)) removeAlbum(it, u) }
                albums.values.forEach { it.members.remove(u.id) }
                users.remove(u.id); sessions.values.removeAll { it == u.id }
            }
            "modify_name" -> me(p).name = p.s("name").ifEmpty { throw Fail("昵称不能为空") }
            "modify_head" -> me(p).head = p.s("head_img")
            "bind_phone" -> {
                val u = me(p)
                if (users.values.any { it.phone == p.s("phone") && it !== u }) throw Fail("该手机号已绑定其他账号")
                checkCode(p.s("phone"), p.s("code")); u.phone = p.s("phone"); return userJson(u, p.s("token"))
            }
            "bind_wechat" -> {
                val u = me(p); val openid = wxOpenid(p)
                if (users.values.any { it.openid == openid && it !== u }) throw Fail("该微信已绑定其他账号")
                u.openid = openid; u.unionid = p.s("unionid").ifEmpty { "u_$openid" }; return userJson(u, p.s("token"))
            }
            "unbind_phone" -> {
                val u = me(p); if (u.openid.isEmpty()) throw Fail("请先绑定微信，否则将无法登录")
                u.phone = ""; return userJson(u, p.s("token"))
            }
            "unbind_wechat" -> {
                val u = me(p); if (u.phone.isEmpty()) throw Fail("请先绑定手机号，否则将无法登录")
                u.openid = ""; u.unionid = ""; return userJson(u, p.s("token"))
            }
            "get_upload_url" -> {
                val u = me(p); val code = p.s("album_code")
                if (code.isNotEmpty() && !canUpload(role(album(code), u))) throw Fail("无上传权限")
                val used = media.values.filter { it.uid == u.id }.sumOf { it.blob.bytes.size.toLong() }
                if (code.isNotEmpty() && used + p.i("file_size") > (INIT_KB + u.boughtKB) * 1024) throw Fail("空间不足，请扩容")
                val t = token(16); tickets[t] = u.id to code
                return ok.put("url", "$base/upload/$t").put("disk", t)
            }
            "save_uploaded_media" -> {
                val u = me(p); val a = album(p.s("album_code"))
                if (!canUpload(role(a, u))) throw Fail("无上传权限")
                val b = blobs[p.s("resource_md5")] ?: throw Fail("文件未上传")
                mediaOf(a.code).firstOrNull { it.blob.md5 == b.md5 }?.let { return ok.put("img_id", it.id).put("duplicate", 1) }
                val m = Media(next(), a.code, b, u.id, p.s("filename").ifEmpty { "file.${b.ext}" }, p.s("duration").ifEmpty { "0" })
                media[m.id] = m; a.ut = now()
                return ok.put("img_id", m.id).put("duplicate", 0)
            }
            "my_album_list" -> { val u = me(p); return page(siblings("", u), p) { albumJson(it, u) } }
            "create_album" -> {
                val u = me(p); val type = p.i("album_type").takeIf { it == 1 } ?: 2
                val father = p.s("father_code").takeIf { it != "0" }.orEmpty()
                if (father.isNotEmpty()) { val f = album(father); if (f.type != 1 || !canManage(role(f, u))) throw Fail("无权限在该合集中创建相册") }
                val a = Album(next(), token(10), p.s("name").ifEmpty { throw Fail("相册名称不能为空") }, type, u.id, father)
                a.members[u.id] = Member(u.id, "owner"); albums[a.code] = a
                return ok.put("album_code", a.code)
            }
            "album_info" -> {
                val u = meOrNull(p); if (!albums.containsKey(p.s("album_code"))) return ok
                val a = viewable(p, u); val mgr = canManage(role(a, u))
                val jr = if (mgr) joins.values.filter { it.album == a.code && it.status == "pending" } else emptyList()
                val ur = if (mgr) ups.values.filter { it.album == a.code && it.status == "pending" } else emptyList()
                return ok.put("album_info", albumJson(a, u)).put("pending_join_request_count", jr.size)
                    .put("pending_join_request_list", JSONArray(jr.map { reqJson(it) })).put("pending_upload_request_count", ur.size)
                    .put("pending_upload_request_list", JSONArray(ur.map { reqJson(it) }))
                    .put("my_upload_permission_request_status", ups.values.lastOrNull { it.album == a.code && it.uid == u?.id }?.status ?: "")
                    .put("my_join_request_status", joins.values.lastOrNull { it.album == a.code && it.uid == u?.id }?.status ?: "")
            }
            "album_content_list" -> {
                val u = meOrNull(p); val a = viewable(p, u)
                val list = mediaOf(a.code).let { l -> if (a.orderType == 2) l else l.reversed() }
                return page(list, p, key = "media_list") { mediaJson(it) }
                    .put("child_album_list", JSONArray(children(a).map { albumJson(it, u) }))
            }
            "edit_album" -> {
                val a = managed(p, me(p))
                p.s("name").takeIf { p.m.containsKey("name") }?.let { a.name = it.ifEmpty { throw Fail("相册名称不能为空") } }
                if (p.m.containsKey("view_album")) a.view = p.s("view_album")
                if (p.m.containsKey("order_type")) a.orderType = p.i("order_type")
                if (p.m.containsKey("album_notice")) a.notice = p.s("album_notice")
                (p.m["share_set"] ?: p.m["allow_other_set"])?.let { a.shareSet = num(it) }
                (p.m["download_set"] ?: p.m["allow_download"])?.let { a.downloadSet = num(it) }
                (p.m["filename_mode"] ?: p.m["filename_prefix_mode"])?.let { a.filenameMode = num(it) }
                a.ut = now()
            }
            "remove_album" -> {
                val u = me(p); val a = album(p.s("album_code"))
                if (a.owner != u.id) throw Fail("只有创建人可以删除相册")
                removeAlbum(a, u)
            }
            "move_album" -> {
                val u = me(p); val a = managed(p, u); val to = p.s("father_code").takeIf { it != "0" }.orEmpty()
                if (to.isNotEmpty()) {
                    val f = album(to)
                    if (f.type != 1 || a.type == 1 || f.code == a.code || !canManage(role(f, u))) throw Fail("无法移动到该合集")
                }
                a.father = to; a.ut = now()
            }
            "get_movable_album_sets" -> {
                val u = me(p); val a = managed(p, u)
                val sets = if (a.type == 1) emptyList() else albums.values.filter { it.type == 1 && canManage(role(it, u)) }
                return ok.put("movable_sets", JSONArray(listOf(JSONObject().put("album_code", "0").put("name", "首页")) + sets.map { albumJson(it, u) }))
            }
            "up_down_album" -> {
                val u = me(p); val a = album(p.s("album_code")); if (role(a, u).isEmpty()) throw Fail("无权限")
                val sib = siblings(p.s("father_code").ifEmpty { a.father }, u).sortedWith(compareBy<Album>({ it.rank }, { it.id })).toMutableList()
                val i = sib.indexOf(a); if (i < 0) throw Fail("相册不在该位置")
                when (p.s("updown")) {
                    "up" -> if (i > 0) { sib.removeAt(i); sib.add(i - 1, a) }
                    "down" -> if (i < sib.size - 1) { sib.removeAt(i); sib.add(i + 1, a) }
                    "top", "pin" -> { sib.removeAt(i); sib.add(0, a) }
                    "bottom", "unpin", "cancel" -> { sib.removeAt(i); sib.add(a) }
                    else -> throw Fail("操作无效")
                }
                sib.forEachIndexed { k, s -> s.rank = k + 1 }
                return ok.put("child_album_list", JSONArray(sib.map { albumJson(it, u) }))
            }
            "leave_album" -> {
                val u = me(p); val a = album(p.s("album_code"))
                if (a.owner == u.id) throw Fail("创建人不能退出相册")
                a.members.remove(u.id) ?: throw Fail("你不是相册成员")
            }
            "report_album" -> {
                val u = me(p); album(p.s("album_code"))
                reports += JSONObject(p.m).put("user_id", u.id).put("c_t", now())
            }
            "get_subscribe_status" -> { val u = me(p); return ok.put("subscribed", if ("${u.id}/${p.s("album_code")}" in subs) 1 else 0) }
            "subscribe_album" -> { val u = me(p); album(p.s("album_code")); subs += "${u.id}/${p.s("album_code")}" }
            "unsubscribe_album" -> { val u = me(p); subs -= "${u.id}/${p.s("album_code")}" }
            "get_old_album_code" -> {
                val a = albums.values.firstOrNull { it.id == p.i("album_id") } ?: throw Fail("相册不存在或已被删除")
                return ok.put("album_code", a.code).put("share_code", shares.values.lastOrNull { it.album == a.code }?.code ?: "")
            }
            "remove_media", "edit_media_desc" -> {
                val u = me(p); val m = mediaItem(p); val a = album(m.album)
                if (!canManage(role(a, u)) && m.uid != u.id) throw Fail("无权限")
                if (action == "remove_media") media.remove(m.id) else m.desc = p.s("img_desc")
            }
            "move_media", "copy_media" -> {
                val u = me(p); val m = mediaItem(p); val from = album(m.album); val to = album(p.s("to_album_code"))
                if (to.type == 1 || !canUpload(role(to, u))) throw Fail("无目标相册的上传权限")
                if (action == "move_media" && !canManage(role(from, u)) && m.uid != u.id) throw Fail("无权限")
                if (action == "move_media" && mediaOf(to.code).none { it.blob.md5 == m.blob.md5 }) m.album = to.code
                else if (action == "move_media") media.remove(m.id)
                else if (mediaOf(to.code).none { it.blob.md5 == m.blob.md5 }) next().let { media[it] = Media(it, to.code, m.blob, u.id, m.filename, m.duration) }
                to.ut = now()
            }
            "pin_media" -> {
                val u = me(p); val a = managed(p, u); val m = mediaItem(p).takeIf { it.album == a.code } ?: throw Fail("照片不存在")
                m.pinned = p.s("action") == "pin"; m.rank = if (m.pinned) (mediaOf(a.code).maxOf { it.rank } + 1) else 0
                return ok.put("album_rank", m.rank).put("is_pinned", m.pinned)
            }
            "get_access_url" -> {
                val u = me(p); val a = viewable(p, u)
                val m = mediaOf(a.code).firstOrNull { "img${it.id}" == p.s("img_code") } ?: throw Fail("照片不存在或已被删除")
                return ok.put("access_url", url(m.blob))
            }
            "get_cover_candidates" -> {
                val u = me(p); val a = managed(p, u)
                return page((mediaOf(a.code) + children(a).flatMap { mediaOf(it.code) }).reversed(), p) { mediaJson(it) }
            }
            "set_cover" -> {
                val u = me(p); val a = managed(p, u); val m = mediaItem(p)
                if (m.album != p.s("source_album_code").ifEmpty { a.code } || (m.album != a.code && albums[m.album]?.father != a.code)) throw Fail("照片不在该相册中")
                a.cover = m.blob.md5; a.ut = now()
            }
            "v3/download/allocate" -> {
                val u = meOrNull(p); val a = viewable(p, u)
                if ("local" in p.s("exclude_server_ids").split(',')) throw Fail("没有可用的下载服务器")
                val target = if (p.s("kind") == "origin") {
                    val m = mediaItem(p)
                    if (m.album != a.code) throw Fail("照片不在该相册中")
                    if (a.downloadSet == 0 && !canManage(role(a, u))) throw Fail("该相册已关闭下载")
                    url(m.blob)
                } else coverUrl(a).ifEmpty { throw Fail("相册暂无封面") }
                val id = token(20)
                dl[id] = JSONObject().put("user_id", u?.id ?: 0).put("img_id", p.i("img_id")).put("purpose", p.s("purpose")).put("status", "allocated")
                return ok.put("request_id", id).put("url", target).put("server_id", "local")
            }
            "v3/download/report" -> {
                val r = dl[p.s("request_id")] ?: throw Fail("下载请求不存在")
                r.put("status", p.s("status")).put("bytes_received", p.i("bytes_received")).put("error_code", p.s("error_code"))
            }
            "record_download" -> {
                val u = me(p); val m = mediaItem(p)
                downloads.getOrPut(u.id) { ArrayList() }.apply { remove(m.id); add(0, m.id) }
            }
            "get_download_list" -> {
                val u = me(p); return page(downloads[u.id].orEmpty().mapNotNull { media[it] }, p) { mediaJson(it) }
            }
            "delete_download_record" -> downloads[me(p).id]?.remove(p.i("img_id"))
            "collect_media" -> {
                val u = me(p); val c = collects.getOrPut(u.id) { LinkedHashMap() }
                val ids = p.ids("img_ids").ifEmpty { throw Fail("请选择照片") }
                ids.forEach { id -> if (media[id] == null) throw Fail("照片不存在或已被删除"); c.remove(id); c[id] = p.i("tag_id") }
            }
            "uncollect_media" -> collects[me(p).id]?.remove(p.i("img_id"))
            "get_collect_status" -> {
                val c = collects[me(p).id].orEmpty()
                return ok.put("collected_ids", JSONArray(p.ids("img_ids").filter { it in c }))
            }
            "get_collect_list" -> {
                val u = me(p); return page(collects[u.id].orEmpty().keys.reversed().mapNotNull { media[it] }, p) { mediaJson(it) }
            }
            "get_tag_list" -> {
                val tags = collects[me(p).id].orEmpty().values.filter { it > 0 }.distinct()
                return ok.put("list", JSONArray(tags.map { JSONObject().put("id", it).put("tag_name", "标签$it").put("color", "") }))
            }
            "get_member_list" -> {
                val u = me(p); val a = album(p.s("album_code")); if (role(a, u).isEmpty()) throw Fail("无权限")
                return ok.put("member_list", JSONArray(a.members.values.map { memberJson(a, it) }))
            }
            "get_join_request_list" -> {
                val a = managed(p, me(p))
                return ok.put("request_list", JSONArray(joins.values.filter { it.album == a.code && it.status == "pending" }.map { reqJson(it) }))
            }
            "approve_join", "handle_upload_permission_request" -> {
                val u = me(p); val join = action == "approve_join"
                val r = (if (join) joins else ups)[p.i("request_id")] ?: throw Fail("申请不存在")
                val a = album(r.album); if (!canManage(role(a, u))) throw Fail("无权限")
                if (r.status != "pending") throw Fail("该申请已处理")
                r.status = if (p.s("status") == "approved") "approved" else "rejected"
                if (r.status == "approved") {
                    if (join) a.members.getOrPut(r.uid) { Member(r.uid, r.role, r.alias, r.text) }
                    else a.members[r.uid]?.takeIf { it.role == "view_member" || it.role == "non_upload_member" }?.role = "upload_member"
                }
                notify(r.uid, if (join) "join_result" else "upload_permission_result", a, u,
                    JSONObject().put("request_id", r.id).put("applicant_user_id", r.uid).put("status", r.status).put("reason", r.text))
            }
            "update_member_role", "update_member_remark", "remove_member" -> {
                val u = me(p); val a = managed(p, u); val m = a.members[p.i("user_id")] ?: throw Fail("成员不存在")
                when (action) {
                    "update_member_remark" -> m.remark = p.s("remark")
                    else -> {
                        if (m.role == "owner") throw Fail("不能修改创建人")
                        if (m.role == "admin" && role(a, u) != "owner") throw Fail("只有创建人可以修改管理员")
                        if (action == "remove_member") { a.members.remove(m.uid); notify(m.uid, "member_kicked", a, u) }
                        else m.role = p.s("role").takeIf { it in ASSIGNABLE } ?: throw Fail("角色无效")
                    }
                }
            }
            "join_album", "apply_join" -> {
                val u = me(p); val a = album(p.s("album_code")); val s = liveShare(a, p.s("share_code"))
                if (s.password.isNotEmpty() && s.password != p.s("password")) throw Fail("密码错误")
                if (s.join != "1") throw Fail("该分享不允许加入相册")
                if (a.members.containsKey(u.id)) throw Fail("你已是相册成员")
                if (action == "join_album") {
                    if (s.approve == "1") throw Fail("加入该相册需要管理员审核")
                    a.members[u.id] = Member(u.id, s.role, p.s("user_alias_name"), p.s("join_description"))
                } else {
                    val r = joins.values.firstOrNull { it.album == a.code && it.uid == u.id && it.status == "pending" }
                        ?: Req(next(), a.code, u.id, s.role, p.s("join_description"), p.s("user_alias_name"), s.code).also { r ->
                            joins[r.id] = r
                            a.members.values.filter { canManage(it.role) }.forEach {
                                notify(it.uid, "join_requested", a, u, JSONObject().put("request_id", r.id).put("applicant_user_id", u.id).put("status", "pending").put("reason", r.text))
                            }
                        }
                    return ok.put("request_id", r.id)
                }
            }
            "request_upload_permission" -> {
                val u = me(p); val a = album(p.s("album_code")); val role = role(a, u)
                if (canUpload(role)) throw Fail("你已有上传权限")
                if (role.isEmpty()) throw Fail("你不是相册成员")
                val r = ups.values.firstOrNull { it.album == a.code && it.uid == u.id && it.status == "pending" }
                    ?: Req(next(), a.code, u.id, "upload_member", p.s("reason"), "", "").also { r ->
                        ups[r.id] = r
                        a.members.values.filter { canManage(it.role) }.forEach {
                            notify(it.uid, "upload_permission_requested", a, u, JSONObject().put("request_id", r.id).put("applicant_user_id", u.id).put("status", "pending").put("reason", r.text))
                        }
                    }
                return ok.put("request_id", r.id)
            }
            "get_upload_permission_requests" -> {
                val a = managed(p, me(p))
                return ok.put("request_list", JSONArray(ups.values.filter { it.album == a.code }.reversed().map { reqJson(it) }))
            }
            "share_album" -> {
                val u = me(p); val a = album(p.s("album_code")); val role = role(a, u)
                if (!canManage(role) && !(role.isNotEmpty() && a.shareSet == 1)) throw Fail("无权限分享该相册")
                val s = Share(token(8), a.code, u.id); editShare(s, p); shares[s.code] = s
                return shareJson(s)
            }
            "get_share_info" -> {
                val s = shares[p.s("share_code")]?.takeIf { it.album == p.s("album_code") } ?: return ok
                return ok.put("share_info", shareJson(s))
            }
            "get_share_list", "edit_share", "delete_share", "generate_qr_share" -> {
                val u = me(p); val a = album(p.s("album_code")); val mgr = canManage(role(a, u))
                if (action == "get_share_list") {
                    if (role(a, u).isEmpty()) throw Fail("无权限")
                    return ok.put("share_list", JSONArray(shares.values.filter { it.album == a.code && (mgr || it.uid == u.id) }.reversed().map(::shareJson)))
                }
                val s = shares[p.s("share_code")]?.takeIf { it.album == a.code } ?: throw Fail("分享不存在或已被删除")
                if (!mgr && s.uid != u.id) throw Fail("无权限")
                when (action) {
                    "edit_share" -> { editShare(s, p); return ok.put("share_info", shareJson(s)) }
                    "delete_share" -> shares.remove(s.code)
                    else -> return ok.put("qr_url", "$base/qr/${s.code}.png").put("share_url", shareLink(s.code))
                }
            }
            "create_photo_temp_share" -> {
                val u = me(p); val a = album(p.s("album_code")); if (role(a, u).isEmpty()) throw Fail("无权限")
                val ids = p.ids("img_ids").ifEmpty { throw Fail("请选择照片") }
                if (ids.any { media[it]?.album != a.code }) throw Fail("照片不存在或已被删除")
                val t = Temp(token(16), a.code, ids, u.id, now() + 7 * 86400); temps[t.id] = t
                return ok.put("unique_id", t.id).put("share_url", "sharedcloudalbum://album.photo.temp-share?uniqueId=${t.id}")
                    .put("photo_count", ids.size).put("expire_time", t.expire)
            }
            "get_photo_temp_share" -> {
                val t = temps[p.s("unique_id")]?.takeIf { it.expire > now() } ?: throw Fail("分享已失效")
                val list = t.ids.mapNotNull { media[it] }
                return ok.put("photo_list", JSONArray(list.map { mediaJson(it) })).put("total", list.size)
                    .put("share_info", JSONObject().put("unique_id", t.id).put("album_code", t.album).put("album_name", albums[t.album]?.name ?: "")
                        .put("user_name", users[t.uid]?.name ?: "").put("expire_time", t.expire).put("photo_count", list.size))
            }
            "get_notice_list" -> {
                val u = me(p); val mine = notices.filter { it.uid == u.id }.reversed()
                return page(mine, p, "page_size", "notice_list") { n ->
                    JSONObject().put("id", n.id).put("type", n.type).put("album_code", n.album).put("album_name", n.albumName)
                        .put("operator_id", n.op.id).put("operator_name", n.op.name).put("is_read", n.read).put("c_t", n.ct).put("extra", n.extra)
                }.put("unread_count", mine.count { it.read == 0 })
            }
            "read_notice" -> { val u = me(p); notices.firstOrNull { it.id == p.i("notice_id") && it.uid == u.id }?.read = 1 }
            "read_all_notice" -> { val u = me(p); notices.filter { it.uid == u.id }.forEach { it.read = 1 } }
            "delete_notices" -> {
                val u = me(p); val ids = p.ids("notice_ids"); val n = notices.size
                notices.removeAll { it.uid == u.id && it.id in ids }; ok.put("deleted_count", n - notices.size)
            }
            "get_unread_count" -> {}
            "get_goods_list" -> { me(p); return ok.put("goods_list", JSONArray(GOODS)).put("ios_pay_channel", "apple") }
            "create_order" -> {
                val u = me(p); val g = GOODS.firstOrNull { it.getInt("id") == p.i("goods_id") } ?: throw Fail("商品不存在")
                val appid = runCatching { Class.forName("com.qualazo.sharedcloudalbum.core.AppConfig").getField("WECHAT_APP_ID").get(null) as String }.getOrDefault("wx_stub_app")
                // WeChat Pay takes its prepay id from WeChat's order API and appends the merchant
                // key before the MD5 sign. Here the prepay id is random, the partner id is fixed
                // and the sign hashes no key.
                val o = Order("SCA" + now() + token(6, "0123456789"), u.id, g, "wx" + token(28)); orders[o.number] = o
                val nonce = token(32); val ts = now()
                return ok.put("appid", appid).put("partnerid", "1900000109").put("prepayid", o.prepay).put("package", "Sign=WXPay")
                    .put("noncestr", nonce).put("timestamp", ts).put("order_number", o.number)
                    .put("sign", md5("appid=$appid&noncestr=$nonce&package=Sign=WXPay&partnerid=1900000109&prepayid=${o.prepay}&timestamp=$ts".toByteArray()).uppercase())
            }
            else -> throw Fail("接口不存在：$action")
        }
        if (action in setOf("read_notice", "read_all_notice", "delete_notices", "get_unread_count")) {
            val u = me(p); ok.put("unread_count", notices.count { it.uid == u.id && it.read == 0 })
        }
        return ok
    }
}

/** Runs the backend stand-in alone (for the README start): prints its URL and serves until killed. */
fun main() {
    println(BackendStub.start())
    Thread.currentThread().join()
}
