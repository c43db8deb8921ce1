/*
 * Stand-in for the servers the client talks to, which can't be had here: the portal API (sign-in,
 * account, nodes, client updates), the download host and the speed-test host, all as HTTPS on
 * 127.0.0.1:443, plus a DNS resolver on 127.0.0.1:53 (UDP) that answers every A question with
 * 127.0.0.1. The code's fixed host names reach it through the JVM's hosts file; its key is the
 * trust store that the build makes (javax.net.ssl.trustStore). One made-up account.
 */
package portal

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

object Portal {
    const val EMAIL = "demo@synoza.app"
    const val PASSWORD = "synoza-demo"
    const val TOTAL = 100_000_000_000L
    const val USED = 23_500_000_000L
    /** Node names of several regions, and one that no region matches. */
    val NODES = listOf("🇭🇰 香港 01", "trial-jp-node-3", "🇺🇸 美国 02", "中国 · 广州 1", "Mystery Line")

    private val tokens = ConcurrentHashMap.newKeySet<String>()
    private var release: JSONObject? = null
    private var releaseFile: File? = null
    private var started = false

    @Synchronized
    fun start() {
        if (started) return
        val password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { File(System.getProperty("javax.net.ssl.trustStore")).inputStream().use { load(it, password) } }
        val managers = KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(keys, password) }
        val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) })
        server.executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
        resolver(DatagramSocket(InetSocketAddress("127.0.0.1", 53)))
        started = true
    }

    /** Publishes file as the newest client build; its size and hash are taken now, the bytes are served as they are when fetched. */
    @Synchronized
    fun publish(file: File, build: Int, version: String) {
        val sha256 = MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }
        releaseFile = file
        release = JSONObject().put("available", true).put("build", build).put("version", version).put("bytes", file.length())
            .put("sha256", sha256).put("url", "https://connect.vendor.example/portal/download/${file.name}")
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val signedIn = exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ") in tokens
        when {
            path == "/__down" -> {
                val size = Regex("(?:^|&)bytes=(\\d+)").find(exchange.requestURI.rawQuery.orEmpty())?.groupValues?.get(1)?.toLong() ?: 0L
                exchange.sendResponseHeaders(200, if (size == 0L) -1 else size)
                val zeros = ByteArray(65_536)
                var left = size
                while (left > 0) { val chunk = minOf(left, zeros.size.toLong()).toInt(); exchange.responseBody.write(zeros, 0, chunk); left -= chunk }
            }
            path == "/portal/api/v1/auth/login/" && exchange.requestMethod == "POST" -> {
                val body = try { JSONObject(exchange.requestBody.readBytes().decodeToString()) } catch (_: Exception) { JSONObject() }
                if (body.optString("email") == EMAIL && body.optString("password") == PASSWORD) {
                    val token = ByteArray(20).also(SecureRandom()::nextBytes).joinToString("") { "%02x".format(it) }
                    tokens += token
                    json(exchange, 200, JSONObject().put("token", token))
                } else json(exchange, 400, JSONObject().put("error", "邮箱或密码错误"))
            }
            path == "/portal/api/v1/account/" || path == "/portal/api/v1/nodes/" -> when {
                !signedIn -> json(exchange, 401, JSONObject().put("error", "未登录"))
                path.endsWith("account/") -> json(exchange, 200, JSONObject().put("email", EMAIL).put("total", TOTAL).put("used", USED))
                else -> json(exchange, 200, JSONObject().put("nodes", JSONArray(NODES.mapIndexed { index, name ->
                    // freedom out, redirected to this machine: nothing leaves it
                    JSONObject().put("name", name).put("host", "node${index + 1}.synoza.example").put("port", 443)
                        .put("outbound", JSONObject().put("protocol", "freedom").put("settings", JSONObject().put("redirect", "127.0.0.1:0")))
                })))
            }
            path == "/portal/api/v1/client-updates/" -> json(exchange, 200, synchronized(this) { release } ?: JSONObject().put("available", false))
            path.startsWith("/portal/download/") -> {
                val file = synchronized(this) { releaseFile }?.takeIf { path == "/portal/download/${it.name}" }
                if (file == null) json(exchange, 404, JSONObject().put("error", "Not found"))
                else { exchange.sendResponseHeaders(200, file.length()); file.inputStream().use { it.copyTo(exchange.responseBody) } }
            }
            else -> json(exchange, 404, JSONObject().put("error", "Not found"))
        }
    }

    private fun json(exchange: HttpExchange, code: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.set("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    /**
     * The question's type is never read, so every question gets the same fixed reply, whatever
     * record type it asks for; a real DNS resolver answers according to the type asked.
     */
    private fun resolver(socket: DatagramSocket) = thread(isDaemon = true) {
        val buffer = ByteArray(512)
        while (true) {
            val packet = DatagramPacket(buffer, buffer.size)
            socket.receive(packet)
            val query = packet.data.copyOf(packet.length)
            // The question ends after its name's zero label, then type and class.
            var end = 12
            while (end < query.size && query[end].toInt() != 0) end += (query[end].toInt() and 255) + 1
            end += 5
            if (query.size < end) continue
            val answer = ByteArrayOutputStream().apply {
                write(query, 0, 2)
                write(byteArrayOf(0x81.toByte(), 0x80.toByte(), 0, 1, 0, 1, 0, 0, 0, 0))
                write(query, 12, end - 12)
                write(byteArrayOf(0xC0.toByte(), 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4, 127, 0, 0, 1))
            }.toByteArray()
            socket.send(DatagramPacket(answer, answer.size, packet.socketAddress))
        }
    }
}
