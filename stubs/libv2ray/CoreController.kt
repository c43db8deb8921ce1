/*
 * Stand-in for libv2ray's CoreController (the proxy core can't be had here). It really forwards,
 * on this machine: an "http" inbound (CONNECT) and a "dokodemo-door" UDP inbound, out through the
 * first outbound, which must be "freedom" (its settings.redirect is honoured; port 0 keeps the
 * port). With "stats" in the config it counts bytes per outbound tag. It builds no proxy protocol
 * and reads nothing from the tun fd.
 */
package libv2ray

import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread
import org.json.JSONObject

class CoreController(private val handler: CoreCallbackHandler) {
    private val open = CopyOnWriteArrayList<Closeable>()
    private val counters = ConcurrentHashMap<String, AtomicLong>()
    /** The accepting and receiving threads; a port is free only once its thread has left the call. */
    private val loops = CopyOnWriteArrayList<Thread>()
    private var stats = false
    @Volatile var isRunning = false
        private set

    fun startLoop(config: String, tunFd: Int) {
        val json = JSONObject(config)
        val outbound = json.getJSONArray("outbounds").getJSONObject(0)
        require(outbound.getString("protocol") == "freedom") { "stand-in core: only freedom outbounds" }
        // Any "stats" key turns counting on in this stub, whereas the real core also needs the
        // policy's system flags for outbound uplink and downlink before it counts traffic per
        // outbound.
        stats = json.has("stats")
        val tag = outbound.optString("tag")
        val redirect = outbound.optJSONObject("settings")?.optString("redirect").orEmpty()
        val route = { host: String, port: Int ->
            if (redirect.isEmpty()) InetSocketAddress(host, port)
            else InetSocketAddress(redirect.substringBeforeLast(':'), redirect.substringAfterLast(':').toInt().takeIf { it != 0 } ?: port)
        }
        try {
            val inbounds = json.getJSONArray("inbounds")
            for (index in 0 until inbounds.length()) {
                val inbound = inbounds.getJSONObject(index)
                val address = InetSocketAddress(inbound.optString("listen", "127.0.0.1"), inbound.getInt("port"))
                val settings = inbound.optJSONObject("settings") ?: JSONObject()
                when (inbound.getString("protocol")) {
                    "http" -> http(address, route, tag)
                    "dokodemo-door" -> {
                        // A network such as "tcp,udp" passes this check, but this stub opens only
                        // a UDP socket for the inbound and leaves TCP unserved, unlike the real
                        // core, which listens on both for that setting.
                        require("udp" in settings.optString("network")) { "stand-in core: dokodemo-door forwards udp only" }
                        udp(address, route(settings.getString("address"), settings.getInt("port")), tag)
                    }
                    else -> error("stand-in core: unsupported inbound")
                }
            }
        } catch (e: Exception) {
            stopLoop()
            throw e
        }
        isRunning = true
        handler.startup()
    }

    fun stopLoop() {
        isRunning = false
        open.forEach { try { it.close() } catch (_: IOException) {} }
        open.clear()
        loops.forEach { it.join() }
        loops.clear()
        handler.shutdown()
    }

    /** "tag,downlink|uplink,bytes" records joined by ';'; each counter restarts from zero. */
    fun queryStats(): String = counters.entries.joinToString(";") { "${it.key},${it.value.getAndSet(0)}" }

    private fun count(key: String, bytes: Int) {
        if (stats) counters.getOrPut(key) { AtomicLong() }.addAndGet(bytes.toLong())
    }

    private fun http(address: InetSocketAddress, route: (String, Int) -> InetSocketAddress, tag: String) {
        val server = ServerSocket().apply { bind(address) }
        open += server
        loops += thread(isDaemon = true) {
            while (true) {
                val client = try { server.accept() } catch (_: IOException) { break }
                open += client
                thread(isDaemon = true) { tunnel(client, route, tag) }
            }
        }
    }

    private fun tunnel(client: Socket, route: (String, Int) -> InetSocketAddress, tag: String) = try {
        val input = client.getInputStream()
        val request = line(input).split(' ')
        while (line(input).isNotEmpty()) Unit
        // This stub tunnels only CONNECT and answers every other method with 405, whereas the real
        // core's http inbound also forwards plain HTTP requests that carry an absolute URI.
        if (request.size < 2 || request[0] != "CONNECT") {
            client.getOutputStream().write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".toByteArray())
        } else {
            val remote = Socket()
            open += remote
            remote.connect(route(request[1].substringBeforeLast(':'), request[1].substringAfterLast(':').toInt()), 10_000)
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
            thread(isDaemon = true) { pump(input, remote.getOutputStream(), "$tag,uplink"); try { remote.shutdownOutput() } catch (_: IOException) {} }
            pump(remote.getInputStream(), client.getOutputStream(), "$tag,downlink")
            remote.close()
            open -= remote
        }
    } catch (_: Exception) {
    } finally {
        client.close()
        open -= client
    }

    private fun line(input: InputStream): String {
        val bytes = StringBuilder()
        while (true) {
            val next = input.read()
            if (next < 0 || next == '\n'.code) return bytes.toString().trimEnd('\r')
            bytes.append(next.toChar())
        }
    }

    private fun pump(from: InputStream, to: OutputStream, key: String) {
        val buffer = ByteArray(65_536)
        try {
            while (true) {
                val read = from.read(buffer)
                if (read < 0) break
                count(key, read)
                to.write(buffer, 0, read)
            }
        } catch (_: IOException) {}
    }

    private fun udp(address: InetSocketAddress, destination: InetSocketAddress, tag: String) {
        val socket = DatagramSocket(address)
        open += socket
        val upstreams = ConcurrentHashMap<SocketAddress, DatagramSocket>()
        loops += thread(isDaemon = true) {
            val buffer = ByteArray(65_535)
            while (true) {
                val packet = DatagramPacket(buffer, buffer.size)
                try { socket.receive(packet) } catch (_: IOException) { break }
                val client = packet.socketAddress
                val upstream = upstreams.getOrPut(client) {
                    DatagramSocket().also { upstream ->
                        open += upstream
                        thread(isDaemon = true) { answer(upstream, socket, client, "$tag,downlink") }
                    }
                }
                count("$tag,uplink", packet.length)
                try { upstream.send(DatagramPacket(packet.data, packet.length, destination)) } catch (_: IOException) {}
            }
        }
    }

    private fun answer(upstream: DatagramSocket, socket: DatagramSocket, client: SocketAddress, key: String) {
        val buffer = ByteArray(65_535)
        while (true) {
            val packet = DatagramPacket(buffer, buffer.size)
            try { upstream.receive(packet) } catch (_: IOException) { break }
            count(key, packet.length)
            try { socket.send(DatagramPacket(packet.data, packet.length, client)) } catch (_: IOException) { break }
        }
    }
}
