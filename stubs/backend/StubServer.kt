/*
 * Stand-in for the vendor backend, used by the tests and the start (never shipped): one JDK
 * HttpsServer on 127.0.0.1 with a self-signed certificate made at run time, serving the API under
 * /api/, signed uploads under /upload/ and stored files under /files/, all in memory.
 * This file: the class, HTTP/TLS, routing, sessions, spaces and uploads. StubWorkspace.kt holds
 * projects, episodes, storyboards and materials; StubOpenGen.kt inspiration, assets, points, billing.
 */
package stubs

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

/** A refusal answered as {code, message} with HTTP 200 (401 is sent as an HTTP status instead). */
class Refusal(val code: Int, message: String) : Exception(message)

fun refuse(code: Int, message: String): Nothing = throw Refusal(code, message)

/** One API request: merged query + JSON body in [p], the caller's session and the scoping headers. */
class Call(val path: String, val post: Boolean, val p: JsonObject, val session: Session?, val user: Account?,
           val teamId: String, val projectId: String, val userAgent: String) {
    var message = ""
    fun s(key: String): String = p.get(key)?.takeIf { it.isJsonPrimitive }?.asString?.trim().orEmpty()
    fun need(key: String, label: String = key): String = s(key).ifBlank { refuse(400, "缺少参数：$label") }
    fun arr(key: String): JsonArray = p.get(key)?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray()
    fun obj(key: String): JsonObject = p.get(key)?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
    fun bool(key: String): Boolean = p.get(key)?.takeIf { it.isJsonPrimitive }?.let { runCatching { it.asBoolean }.getOrNull() } ?: false
    fun int(key: String, default: Int): Int = s(key).toIntOrNull() ?: default
}

class Account(val id: String, val phone: String, var nickname: String, val createdAt: String) { var avatar = "" }
class Session(val id: String, var token: String, val userId: String, val fingerprint: String, var deviceName: String, var lastSeenAt: String) {
    var active = true
}
class Space(val id: String, var name: String, var description: String, val ownerId: String, val createdAt: String) {
    val memberIds = mutableSetOf(ownerId)
    val pointLots = mutableListOf<PointLot>()
}
class PointLot(val id: String, val amount: Int, var availablePoints: Int, val expiresAt: Instant, val source: String)

/** An uploaded or generated file; [sig] is non-blank while its signed PUT is still open. */
class StoredFile(val key: String, var contentType: String, val name: String, val kind: String) {
    var bytes: ByteArray? = null
    var sizeLimit = 0L
    var sig = ""
    var teamId = ""
    var projectId = ""
}

/** Work that finishes over later reads: every read of one of [owners] counts down [left]. */
class Job(val owners: Set<String>, var left: Int, val step: () -> Unit = {}, val done: () -> Unit)

class StubServer {
    val codes: MutableMap<String, String> = linkedMapOf()
    var lastLogin = ""                                     // the phone that signed in last
    @Volatile var offline = false                          // drops every request unanswered, as a lost connection does
    val accounts = linkedMapOf<String, Account>()          // by phone
    val sessions = linkedMapOf<String, Session>()          // by session id
    val spaces = linkedMapOf<String, Space>()
    val projects = linkedMapOf<String, Project>()
    val episodes = linkedMapOf<String, Episode>()
    val storyboards = linkedMapOf<String, Storyboard>()
    val materials = linkedMapOf<String, Material>()
    val files = linkedMapOf<String, StoredFile>()          // by object key
    val conversations = linkedMapOf<String, Conversation>()
    val records = linkedMapOf<String, GenRecord>()
    val runs = linkedMapOf<String, AgentRun>()
    val orders = linkedMapOf<String, Order>()
    val products = mutableListOf(
        Product("pass-1", "单次信号包", "9.90".toBigDecimal(), 1, "1 道闸门 · 8 小时"),
        Product("pass-4", "四道信号包", "29.90".toBigDecimal(), 4, "4 道闸门 · 8 小时"),
        Product("pass-8", "全通信号包", "49.90".toBigDecimal(), 8, "8 道闸门 · 8 小时"),
    )
    val jobs = mutableListOf<Job>()
    val gson = Gson()

    private var server: HttpsServer? = null
    private var pool: ExecutorService? = null
    private var seq = 0L
    private var lastMs = 0L
    private val random = SecureRandom()
    var port = 0; private set
    val origin get() = "https://127.0.0.1:$port"
    val baseUrl get() = "$origin/api/"
    val filesBase get() = "$origin/files/"

    fun start(): StubServer {
        val ssl = SSLContext.getInstance("TLS")
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(load(keystore), PASS.toCharArray())
        ssl.init(kmf.keyManagers, null, null)
        pool = Executors.newCachedThreadPool { Thread(it, "stub-backend").apply { isDaemon = true } }
        server = HttpsServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            createContext("/") { handle(it) }
            executor = pool
            start()
        }
        port = server!!.address.port
        return this
    }

    fun stop() {
        server?.stop(0); pool?.shutdownNow(); server = null
    }

    // ---- small helpers shared by the domain files (call them inside the server's lock) ----
    fun id(prefix: String) = "$prefix${++seq}"
    fun secret(): String = ByteArray(16).also(random::nextBytes).joinToString("") { "%02x".format(it) }
    fun nowInstant(): Instant {
        var ms = Instant.now().toEpochMilli(); if (ms <= lastMs) ms = lastMs + 1; lastMs = ms
        return Instant.ofEpochMilli(ms)
    }
    fun now(): String = ISO.format(nowInstant())
    fun tree(value: Any): JsonObject = gson.toJsonTree(value).asJsonObject
    fun list(items: List<JsonElement>) = JsonArray().apply { items.forEach(::add) }
    fun json(vararg pairs: Pair<String, Any?>) = JsonObject().apply {
        pairs.forEach { (k, v) -> add(k, if (v is JsonElement) v else gson.toJsonTree(v)) }
    }
    /** Counts one read of each key; a job is stepped at most once per call. */
    fun tick(vararg keys: String) {
        jobs.filter { job -> keys.any { it in job.owners } }.forEach { job ->
            job.left--
            if (job.left <= 0) { jobs.remove(job); job.done() } else job.step()
        }
    }
    /** Stores bytes under a new key and answers its public URL. */
    fun store(folder: String, ext: String, contentType: String, bytes: ByteArray, name: String = ""): String {
        val key = "$folder/${id("f")}.$ext"
        files[key] = StoredFile(key, contentType, name.ifBlank { key.substringAfterLast('/') }, folder).also { it.bytes = bytes }
        return filesBase + key
    }

    fun Call.space(): Space {
        if (teamId.isBlank()) refuse(1003, "请先选择工作空间")
        val space = spaces[teamId] ?: refuse(1003, "工作空间不存在")
        if (user!!.id !in space.memberIds) refuse(1003, "你不是该工作空间的成员")
        return space
    }

    // ---- HTTP ----
    private fun handle(ex: HttpExchange) {
        try {
            if (offline) return
            val path = ex.requestURI.rawPath
            when {
                path.startsWith("/api/") -> api(ex, path.removePrefix("/api/").trim('/'))
                path.startsWith("/upload/") -> upload(ex, decode(path.removePrefix("/upload/")))
                path.startsWith("/files/") -> serve(ex, decode(path.removePrefix("/files/")))
                else -> send(ex, 404, "text/plain", "not found".toByteArray())
            }
        } catch (e: Exception) {
            runCatching { send(ex, 500, "application/json", json("code" to 500, "message" to "服务异常：${e.message}").toString().toByteArray()) }
        } finally {
            ex.close()
        }
    }

    private fun send(ex: HttpExchange, status: Int, type: String, body: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        val head = ex.requestMethod == "HEAD"
        ex.sendResponseHeaders(status, if (head || body.isEmpty()) -1 else body.size.toLong())
        if (!head && body.isNotEmpty()) ex.responseBody.use { it.write(body) }
    }

    private fun decode(s: String) = URLDecoder.decode(s.replace("+", "%2B"), "UTF-8")

    private fun query(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }
        .associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=', "")) }

    private val open = setOf("auth/send-phone-code", "auth/phone-login")

    private fun api(ex: HttpExchange, path: String) {
        val post = ex.requestMethod == "POST"
        val p = JsonObject()
        query(ex.requestURI.rawQuery).forEach { (k, v) -> p.addProperty(k, v) }
        val raw = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        if (raw.isNotBlank()) runCatching { JsonParser.parseString(raw) }.getOrNull()?.takeIf { it.isJsonObject }
            ?.asJsonObject?.entrySet()?.forEach { p.add(it.key, it.value) }
        val h = ex.requestHeaders
        val token = h.getFirst("Authorization").orEmpty().removePrefix("Bearer").trim()
        val answer = synchronized(this) {
            val session = sessions.values.firstOrNull { it.active && token.isNotEmpty() && it.token == token }
            if (session == null && path !in open) return@synchronized null
            session?.lastSeenAt = now()
            val user = session?.let { s -> accounts.values.first { it.id == s.userId } }
            val call = Call(path, post, p, session, user, h.getFirst("i-team-id").orEmpty(), h.getFirst("i-project-id").orEmpty(), h.getFirst("User-Agent").orEmpty())
            try {
                val data = route(call)
                json("code" to 0, "message" to call.message, "data" to data)
            } catch (r: Refusal) {
                json("code" to r.code, "message" to (r.message ?: ""))
            }
        }
        if (answer == null) send(ex, 401, "application/json", json("code" to 401, "message" to "登录已失效，请重新登录").toString().toByteArray())
        else send(ex, 200, "application/json; charset=utf-8", answer.toString().toByteArray())
    }

    private fun route(c: Call): JsonObject = when {
        c.path.startsWith("auth/") || c.path.startsWith("team/") -> accountRoute(c)
        c.path == "upload/public-token" || c.path == "workspace/upload/sign" -> sign(c)
        c.path.startsWith("workspace/open-gen/") -> openGen(c, c.path.removePrefix("workspace/open-gen/"))
        c.path.startsWith("personal/") || c.path.startsWith("payment/") -> personal(c)
        c.path == "models" || c.path.startsWith("workspace/") -> workspace(c)
        else -> refuse(404, "接口不存在：${c.path}")
    }

    // ---- accounts, sessions, spaces ----
    private fun userJson(a: Account) = json("id" to a.id, "phone" to a.phone, "nickname" to a.nickname, "avatar" to a.avatar, "createdAt" to a.createdAt)
    private fun spaceJson(s: Space, userId: String) = json("id" to s.id, "name" to s.name, "description" to s.description,
        "createdAt" to s.createdAt, "role" to if (s.ownerId == userId) "owner" else "member", "memberCount" to s.memberIds.size)

    private fun sendCode(c: Call): JsonObject {
        val phone = c.s("phone")
        if (!phone.matches(Regex("^1[3-9]\\d{9}$"))) refuse(400, "请输入有效的手机号")
        if (c.s("captchaValidate").isBlank()) refuse(400, "请先完成安全验证")
        val code = (100000 + random.nextInt(900000)).toString()
        codes[phone] = code
        println("[sms] $phone $code")
        return json("phone" to phone, "expiresIn" to 300)
    }

    private fun accountRoute(c: Call): JsonObject {
        val user = c.user
        return when (c.path) {
            "auth/send-phone-code", "auth/send-phone-code/auth" -> sendCode(c)
            "auth/phone-login" -> {
                val phone = c.need("phone", "手机号")
                val expected = codes[phone] ?: refuse(400, "请先获取验证码")
                if (c.s("code") != expected) refuse(400, "验证码错误")
                codes.remove(phone)
                lastLogin = phone
                val account = accounts.getOrPut(phone) { Account(id("u"), phone, "用户${phone.takeLast(4)}", now()) }
                val fingerprint = c.s("deviceFingerprint")
                val name = c.s("deviceName").ifBlank {
                    if (c.userAgent.isNotBlank() && !c.userAgent.startsWith("okhttp")) c.userAgent
                    else "Android 设备" + if (fingerprint.isBlank()) "" else " · ${fingerprint.takeLast(6)}"
                }
                val session = sessions.values.firstOrNull { it.active && it.userId == account.id && fingerprint.isNotBlank() && it.fingerprint == fingerprint }
                    ?: Session(id("s"), "", account.id, fingerprint, name, now()).also { sessions[it.id] = it }
                session.token = secret() + secret(); session.deviceName = name; session.lastSeenAt = now()
                json("token" to session.token, "user" to userJson(account))
            }
            "auth/profile" -> json("user" to userJson(user!!))
            "auth/profile/update" -> {
                c.s("nickname").takeIf { c.p.has("nickname") }?.let { if (it.isBlank()) refuse(400, "昵称不能为空"); user!!.nickname = it.take(30) }
                if (c.p.has("avatar")) user!!.avatar = c.s("avatar")
                json("user" to userJson(user!!))
            }
            "auth/devices" -> json("devices" to list(sessions.values.filter { it.active && it.userId == user!!.id }.map {
                json("id" to it.id, "deviceName" to it.deviceName, "lastSeenAt" to it.lastSeenAt.replace('T', ' ').take(19), "current" to (it.id == c.session!!.id))
            }))
            "auth/device-kick" -> {
                val target = sessions[c.need("sessionId")]?.takeIf { it.active && it.userId == user!!.id } ?: refuse(404, "设备不存在或已下线")
                if (target.id == c.session!!.id) refuse(400, "不能移除当前设备，请使用退出登录")
                target.active = false
                c.message = "设备已移除"
                json("sessionId" to target.id, "removed" to true)
            }
            "team/list" -> json("list" to list(spaces.values.filter { user!!.id in it.memberIds }.map { spaceJson(it, user!!.id) }))
            "team/create" -> {
                val name = c.need("name", "空间名称").take(40)
                val space = Space(id("t"), name, c.s("description"), user!!.id, now())
                space.pointLots += PointLot(id("lot"), 500, 500, nowInstant().plusSeconds(30L * 86400), "注册赠送")
                space.pointLots += PointLot(id("lot"), 100, 100, nowInstant().plusSeconds(7L * 86400), "活动赠送")
                spaces[space.id] = space
                spaceJson(space, user.id)
            }
            else -> refuse(404, "接口不存在：${c.path}")
        }
    }

    // ---- uploads ----
    private fun sign(c: Call): JsonObject {
        val script = c.path == "workspace/upload/sign"
        val fileName = c.s("fileName").ifBlank { "upload" }
        val kind = if (script) "scripts" else c.s("type").ifBlank { "common" }
        val contentType = c.s("contentType").ifBlank { "application/octet-stream" }
        var projectId = ""
        if (script) projectId = project(c).id
        val ext = fileName.substringAfterLast('.', "bin").lowercase().filter { it.isLetterOrDigit() }.take(8).ifBlank { "bin" }
        val key = "$kind/${id("f")}.$ext"
        val file = StoredFile(key, contentType, fileName, kind).apply {
            sizeLimit = when (kind) { "scripts" -> 10L shl 20; "episodes-video", "reference-video" -> 200L shl 20; else -> 20L shl 20 }
            sig = secret(); teamId = c.teamId; this.projectId = projectId
        }
        files[key] = file
        return json("signedUrl" to "$origin/upload/$key?sig=${file.sig}", "host" to filesBase.trimEnd('/'), "objectKey" to key,
            "headers" to JsonObject(), "sizeLimit" to file.sizeLimit, "url" to filesBase + key, "method" to "PUT")
    }

    private fun readLimited(input: InputStream, limit: Long): ByteArray? {
        val out = java.io.ByteArrayOutputStream(); val buf = ByteArray(8192)
        while (true) {
            val n = input.read(buf); if (n < 0) break
            out.write(buf, 0, n); if (out.size() > limit) return null
        }
        return out.toByteArray()
    }

    private fun upload(ex: HttpExchange, key: String) {
        val sig = query(ex.requestURI.rawQuery)["sig"].orEmpty()
        val file = synchronized(this) { files[key]?.takeIf { it.sig.isNotEmpty() && it.sig == sig } }
        if (ex.requestMethod != "PUT" || file == null) return send(ex, 403, "text/plain", "invalid signature".toByteArray())
        val declared = ex.requestHeaders.getFirst("Content-Length")?.toLongOrNull() ?: -1
        val bytes = if (declared > file.sizeLimit) null else readLimited(ex.requestBody, file.sizeLimit)
        if (bytes == null) return send(ex, 413, "text/plain", "file exceeds sizeLimit".toByteArray())
        synchronized(this) {
            file.bytes = bytes; file.sig = ""
            ex.requestHeaders.getFirst("Content-Type")?.takeIf { it.isNotBlank() }?.let { file.contentType = it }
            if (file.kind == "scripts") projects[file.projectId]?.let { attachScript(it, file) }
        }
        send(ex, 200, "text/plain", ByteArray(0))
    }

    private fun serve(ex: HttpExchange, key: String) {
        val file = synchronized(this) { files[key] }
        val bytes = file?.bytes
        if (file == null || bytes == null) return send(ex, 404, "text/plain", "not found".toByteArray())
        send(ex, 200, file.contentType, bytes)
    }

    companion object {
        const val PASS = "stubpass"
        val ISO: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)

        /** The server's key pair (PKCS12), made once per JVM with the JDK's keytool. */
        val keystore: File by lazy {
            // Shared through a system property, so every class loader (e.g. Robolectric's sandboxes) uses one key.
            System.getProperty("stubs.backend.keystore")?.let(::File)?.takeIf { it.exists() }?.let { return@lazy it }
            val file = File.createTempFile("stub-backend", ".p12").apply { delete(); deleteOnExit() }
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            val process = ProcessBuilder(keytool, "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-dname", "CN=localhost", "-ext", "san=ip:127.0.0.1,dns:localhost",
                "-keystore", file.path, "-storetype", "PKCS12", "-storepass", PASS, "-keypass", PASS)
                .redirectErrorStream(true).start()
            val output = process.inputStream.readBytes().toString(Charsets.UTF_8)
            check(process.waitFor() == 0) { "keytool failed: $output" }
            System.setProperty("stubs.backend.keystore", file.path)
            file
        }

        /** A trust store holding only the server's certificate. */
        val truststore: File by lazy {
            val cert = load(keystore).getCertificate("stub")
            val trust = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("stub", cert) }
            File.createTempFile("stub-trust", ".p12").apply { deleteOnExit(); outputStream().use { trust.store(it, PASS.toCharArray()) } }
        }

        fun load(file: File): KeyStore = KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, PASS.toCharArray()) } }

        /** Makes this JVM (OkHttp's platform trust manager, HttpsURLConnection, SSLContext default) trust the server. */
        fun trustSelfSigned() {
            System.setProperty("javax.net.ssl.trustStore", truststore.path)
            System.setProperty("javax.net.ssl.trustStorePassword", PASS)
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
            val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(load(truststore)) }
            val context = SSLContext.getInstance("TLS").apply { init(null, tmf.trustManagers, null) }
            SSLContext.setDefault(context)
            HttpsURLConnection.setDefaultSSLSocketFactory(context.socketFactory)
        }
    }
}
