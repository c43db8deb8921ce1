/*
 * Measures one node through a temporary V2Ray core, giving either DNS round-trip latency in
 * milliseconds or download throughput in megabits per second. run adds a single loopback inbound
 * on a freshly picked port to the node's config and starts a core controller. It then either sends
 * DNS queries through a UDP forwarding inbound via dnsLatency, or downloads through an HTTP proxy
 * inbound. It refuses to start while the tunnel service is active or busy, and it is synchronized
 * so measurements cannot overlap.
 */
package app.synoza.client

import android.content.Context
import android.os.SystemClock
import go.Seq
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.net.URL
import java.security.SecureRandom
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.HttpsURLConnection
import libv2ray.CoreCallbackHandler
import libv2ray.Libv2ray
import org.json.JSONArray
import org.json.JSONObject

object LineMeasurement {
    @Synchronized
    fun run(context: Context, node: Node, download: Boolean): Double {
        check(!TunnelService.active && !TunnelService.busy) { "请先断开 VPN 再测试" }
        Seq.setContext(context.applicationContext)
        Libv2ray.initCoreEnv(context.filesDir.absolutePath, "")
        val target = LineProbeTarget.forNode(node)
        // Binding port 0 lets the OS pick a free loopback port, and the socket is closed at once
        // so the core can bind it: TCP for the HTTP inbound, UDP for the DNS forwarder.
        val port = if (download) {
            ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
        } else {
            DatagramSocket(0, InetAddress.getByName("127.0.0.1")).use { it.localPort }
        }
        val inbound = JSONObject()
            .put("listen", "127.0.0.1")
            .put("port", port)
            .put("protocol", if (download) "http" else "dokodemo-door")
            .put("settings", if (download) JSONObject() else JSONObject().put("address", target.resolver).put("port", 53).put("network", "udp"))
        // Any inbounds already in the node config are replaced by this single one.
        val configured = JSONObject(NodeConfig.config(node)).put("inbounds", JSONArray().put(inbound)).toString()
        val controller = Libv2ray.newCoreController(object : CoreCallbackHandler {
            override fun startup() = 0L
            override fun shutdown() = 0L
            override fun onEmitStatus(status: Long, message: String) = 0L
        })
        // A daemon timer, so a pending task cannot keep the process alive.
        val timer = Timer(true)
        val stopped = AtomicBoolean(false)
        var connection: HttpsURLConnection? = null
        try {
            controller.startLoop(configured, 0)
            check(controller.isRunning) { "测试内核未启动" }
            if (!download) {
                val latency = dnsLatency(port, target)
                timer.cancel()
                return latency
            }
            var totalBytes = 0L
            val startedAt = SystemClock.elapsedRealtime()
            val opened = URL("https://speed.cloudflare.com/__down?bytes=20000000&synoza=${System.nanoTime()}")
                .openConnection(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", port))) as HttpsURLConnection
            connection = opened.apply {
                connectTimeout = 8_000
                readTimeout = 10_000
                instanceFollowRedirects = false
                useCaches = false
                setRequestProperty("Accept-Encoding", "identity")
                setRequestProperty("Cache-Control", "no-store")
            }
            // After 20 s the timer marks the run as stopped and disconnects, which unblocks a read
            // stuck waiting for data.
            timer.schedule(object : TimerTask() {
                override fun run() { stopped.set(true); opened.disconnect() }
            }, 20_000)
            // Anything other than a 200 response with exactly the requested length is rejected
            // before any reading.
            check(opened.responseCode == 200 && opened.contentLengthLong == 20_000_000L) { "下载响应无效" }
            val buffer = ByteArray(64 * 1024)
            try {
                opened.inputStream.use { input ->
                    while (true) {
                        // The loop also stops itself at 20 s, which covers a stream that keeps
                        // returning data.
                        if (SystemClock.elapsedRealtime() - startedAt >= 20_000) { stopped.set(true); break }
                        val read = input.read(buffer)
                        if (read < 0) break
                        totalBytes += read
                        if (totalBytes > 20_000_000L) throw IllegalStateException("下载响应过大")
                    }
                }
            } catch (exception: IOException) {
                // An I/O error caused by the timer's disconnect counts as a normal stop if some
                // bytes arrived; otherwise it propagates.
                if (!stopped.get() || totalBytes <= 0L) throw exception
            }
            // A stream that ends short without the timer firing fails here.
            check(totalBytes > 0L && (totalBytes == 20_000_000L || stopped.get())) { "下载未完成" }
            val elapsed = (SystemClock.elapsedRealtime() - startedAt).coerceAtLeast(1L)
            // Bytes times 8, divided by milliseconds and then by 1000, gives Mbit/s: 20,000,000
            // bytes in 8,000 ms gives 160,000,000 / 8,000 / 1000 = 20.
            val mbps = totalBytes * 8.0 / elapsed / 1000
            timer.cancel()
            return mbps
        } finally {
            timer.cancel()
            connection?.disconnect()
            // Errors while stopping the core are swallowed so they cannot replace the result or
            // the original exception.
            try { controller.stopLoop() } catch (ignored: Exception) {}
        }
    }

    /**
     * Sends four DNS queries for the target name through the local forwarder, drops the first, and
     * returns the median of the other three in milliseconds.
     */
    private fun dnsLatency(port: Int, target: LineProbeTarget.Target): Double {
        val random = SecureRandom()
        DatagramSocket().use { socket ->
            socket.connect(InetAddress.getByName("127.0.0.1"), port)
            val samples = mutableListOf<Double>()
            repeat(4) { attempt ->
                val transaction = random.nextInt(65536)
                val request = DnsProbe.query(transaction, target.name)
                val sentAt = SystemClock.elapsedRealtimeNanos()
                socket.send(DatagramPacket(request, request.size))
                val deadline = SystemClock.elapsedRealtime() + 5_000
                while (true) {
                    val remaining = deadline - SystemClock.elapsedRealtime()
                    check(remaining > 0) { "DNS 查询超时" }
                    // Each receive waits only for what is left of the 5 s deadline, and replies
                    // that fail validation are skipped while the wait goes on, so that time counts
                    // toward the sample.
                    socket.soTimeout = remaining.toInt()
                    val response = DatagramPacket(ByteArray(4096), 4096)
                    socket.receive(response)
                    if (DnsProbe.valid(request, response.data.copyOf(response.length))) break
                }
                // The first answer only warms up the path and is not sampled.
                if (attempt > 0) samples += (SystemClock.elapsedRealtimeNanos() - sentAt) / 1_000_000.0
            }
            // With three sorted samples, index 1 is the median, so [40, 55, 120] gives 55.
            return samples.sorted()[1]
        }
    }
}
