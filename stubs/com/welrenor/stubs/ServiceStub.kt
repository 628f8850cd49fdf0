/*
 * Stand-in for the Welrenor service: an in-process HTTP server on 127.0.0.1, state in memory,
 * every answer computed from what was sent to it. The app reaches it through the system property
 * welrenor.server. Here: accounts, devices, sessions and pairing; each area's routes stand beside.
 */
package com.welrenor.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

class ServiceStub : AutoCloseable {
    class Failure(val code: Int, message: String) : Exception(message)
    class Redirect(val location: String)

    class User(val id: Long, val email: String)
    class Device(val id: Long, val user: User, val installationId: String, var token: String)
    class Session(val device: Device, val access: String, val refresh: String, var expiresAt: Long)

    class Call(val exchange: HttpExchange, val groups: List<String>, val stub: ServiceStub) {
        val body: ByteArray = exchange.requestBody.readBytes()
        val query: Map<String, String> = exchange.requestURI.rawQuery.orEmpty().split('&')
            .filter { it.isNotEmpty() }
            .associate { p -> p.substringBefore('=').let(::decode) to p.substringAfter('=', "").let(::decode) }
        fun json() = JSONObject(body.decodeToString().ifEmpty { "{}" })
        private val bearer get() = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")

        /// The device whose token signs this call, else 401.
        fun device(): Device = stub.devices.values.firstOrNull { it.token == bearer }
            ?: throw Failure(401, "设备凭据无效")

        /// The account session whose unexpired access token signs this call, else 401.
        fun session(): Session = stub.sessions[bearer]?.takeIf { it.expiresAt > System.currentTimeMillis() }
            ?: throw Failure(401, "登录已过期")

        private fun decode(s: String) = URLDecoder.decode(s, "UTF-8")
    }

    private class Route(val method: String, val path: Regex, val handler: (Call) -> Any?)
    private val routes = mutableListOf<Route>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val ids = AtomicLong(100)
    val users = ConcurrentHashMap<String, User>()
    val devices = ConcurrentHashMap<Long, Device>()
    val sessions = ConcurrentHashMap<String, Session>()
    private val codes = ConcurrentHashMap<String, User>()
    /// How long a new access token lives; tests shorten it to see a refresh.
    @Volatile var accessTtlSeconds = 900L

    val url get() = "http://127.0.0.1:${server.address.port}"

    fun route(method: String, path: String, handler: (Call) -> Any?) {
        routes += Route(method, Regex(path), handler)
    }

    fun nextId() = ids.incrementAndGet()

    /// The sign-in page's stand-in: signing in as this email yields a one-time pairing code.
    fun mintCode(email: String): String {
        val user = users.getOrPut(email) { User(nextId(), email) }
        return UUID.randomUUID().toString().take(8).also { codes[it] = user }
    }

    private fun session(device: Device): JSONObject {
        val s = Session(device, UUID.randomUUID().toString(), UUID.randomUUID().toString(),
            System.currentTimeMillis() + accessTtlSeconds * 1000)
        sessions.values.removeIf { it.device === device }
        sessions[s.access] = s
        return JSONObject()
            .put("user", JSONObject().put("id", device.user.id).put("email", device.user.email))
            .put("device", JSONObject().put("id", device.id))
            .put("access_token", s.access).put("refresh_token", s.refresh).put("expires_in", accessTtlSeconds)
    }

    val accounts = AccountRoutes(this)
    val uploads = UploadRoutes(this)
    val agent = AgentRoutes(this)
    val releases = ReleaseRoutes(this)

    init {
        route("GET", "/signin") { c ->
            val email = c.query["email"]?.takeIf { it.contains('@') } ?: throw Failure(400, "请输入邮箱")
            Redirect("${c.query["return"]}?code=${mintCode(email)}")
        }
        route("POST", "/api/pairing/exchange") { c ->
            val body = c.json()
            val user = codes.remove(body.optString("code")) ?: throw Failure(400, "配对码无效或已使用")
            val installation = body.getString("installation_id")
            // Pairing the same installation again replaces its device rather than adding one.
            devices.values.removeIf { it.installationId == installation }
            val device = Device(nextId(), user, installation, UUID.randomUUID().toString())
            devices[device.id] = device
            session(device).put("device_token", device.token)
        }
        route("POST", "/api/session/refresh") { c ->
            val refresh = c.json().optString("refresh_token")
            val old = sessions.values.firstOrNull { it.refresh == refresh } ?: throw Failure(401, "登录已失效，请重新登录")
            session(old.device)
        }
        server.createContext("/") { ex -> handle(ex) }
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, "service-stub").apply { isDaemon = true } }
        server.start()
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val (code, type, bytes) = try {
            val match = routes.firstNotNullOfOrNull { r ->
                if (r.method != ex.requestMethod) null else r.path.matchEntire(path)?.let { r to it }
            } ?: throw Failure(404, "没有这个接口")
            when (val out = match.first.handler(Call(ex, match.second.groupValues.drop(1), this))) {
                is ByteArray -> Triple(200, "application/octet-stream", out)
                is Redirect -> { ex.responseHeaders.add("Location", out.location); Triple(302, "text/plain", ByteArray(0)) }
                is JSONObject, is JSONArray -> Triple(200, "application/json", out.toString().toByteArray())
                else -> Triple(200, "application/json", "{}".toByteArray())
            }
        } catch (e: Exception) {
            Triple((e as? Failure)?.code ?: 400, "application/json", JSONObject().put("error", e.message ?: "请求无效").toString().toByteArray())
        }
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
        ex.close()
    }

    override fun close() = server.stop(0)
}
