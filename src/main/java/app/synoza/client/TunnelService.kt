/*
 * Runs the VPN tunnel and the core in a service, queuing every start and stop on one worker thread
 * so they never overlap. start() tears down any earlier session, establishes the tun interface and
 * starts the core on its descriptor with NodeConfig's config. It then posts the sampler, which
 * once a second turns the core's stats into rate and a TrafficHistory record. MainActivity reads
 * the companion's active, busy and rate; stop() resets active and rate, and busy drops when
 * start() finishes.
 */
package app.synoza.client

import android.content.Intent
import android.net.VpnService
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.widget.Toast
import go.Seq
import java.net.InetAddress
import java.util.concurrent.Executors
import libv2ray.CoreCallbackHandler
import libv2ray.CoreController
import libv2ray.Libv2ray
import org.json.JSONObject

/**
 * Holds the VPN tunnel and the core that carries its traffic through the selected node. Started
 * with the node as JSON in the "node" extra, stopped with the STOP action.
 */
class TunnelService : VpnService() {
    companion object {
        const val STOP = "app.synoza.client.STOP"
        @Volatile var active = false
        @Volatile var busy = false
        /** The latest one-second sample of the core's traffic through the node. */
        @Volatile internal var rate = TrafficRate.Sample()
    }

    /**
     * One thread, so commands run in the order they arrive.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    private var tunnel: ParcelFileDescriptor? = null
    private var controller: CoreController? = null
    /**
     * Time of the previous sample, so each rate divides by the real elapsed milliseconds.
     */
    private var sampledAt = 0L

    private val sampler = object : Runnable {
        override fun run() {
            // Ends the chain once stop() has cleared the core.
            val core = controller ?: return
            val now = SystemClock.elapsedRealtime()
            rate = TrafficRate.parse(core.queryStats(), now - sampledAt)
            sampledAt = now
            // Records this sample's downloaded plus uploaded bytes.
            TrafficHistory.record(this@TunnelService, rate.downBytes + rate.upBytes)
            main.postDelayed(this, 1000)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val node = intent?.getStringExtra("node")
        // STOP, or an intent without a node, stops the service; otherwise busy is raised at once
        // on the main thread, so the button shows connecting before the worker begins.
        if (intent?.action == STOP || node == null) worker.execute { stop(); stopSelf() }
        else { busy = true; worker.execute { start(nodeOf(JSONObject(node))) } }
        return START_NOT_STICKY
    }

    private fun start(node: Node) {
        try {
            // Clears any earlier session first, so a second start replaces it.
            stop()
            busy = true
            val label = NodePresentation.label(node)
            // establish() returns null when the system declines, and error() turns that into a
            // failure.
            tunnel = Builder().setSession("${label.title} · ${label.subtitle}").setMtu(1500)
                .addAddress(InetAddress.getByName("10.10.0.2"), 32)
                .addRoute(InetAddress.getByName("0.0.0.0"), 0)
                .addDnsServer(InetAddress.getByName("10.10.0.1"))
                .establish() ?: error("系统未建立 VPN 隧道")
            Seq.setContext(applicationContext)
            Libv2ray.initCoreEnv(filesDir.absolutePath, "")
            controller = Libv2ray.newCoreController(object : CoreCallbackHandler {
                override fun startup() = 0L
                override fun shutdown() = 0L
                override fun onEmitStatus(status: Long, message: String) = 0L
            }).also { it.startLoop(NodeConfig.config(node), tunnel!!.fd) }
            // A core that did not start throws, falling into the catch below.
            check(controller!!.isRunning) { "内核未启动" }
            active = true
            // Posted to the main thread, where the sampler also runs, so sampledAt is only touched
            // from that thread.
            main.post { sampledAt = SystemClock.elapsedRealtime(); main.postDelayed(sampler, 1000) }
        } catch (e: Exception) {
            stop()
            main.post { Toast.makeText(this, "连接失败：${e.message}", Toast.LENGTH_LONG).show() }
        } finally {
            // Cleared on success and failure alike.
            busy = false
        }
    }

    private fun stop() {
        main.removeCallbacks(sampler)
        // A failing stopLoop() is ignored so the tunnel still gets closed.
        try { controller?.stopLoop() } catch (_: Exception) {}
        controller = null
        tunnel?.close()
        tunnel = null
        // Zeroed so the home page shows no traffic after a stop.
        rate = TrafficRate.Sample()
        active = false
    }

    override fun onRevoke() { worker.execute { stop(); stopSelf() } }

    /**
     * stop() is queued before shutdown(), which still lets already queued tasks run.
     */
    override fun onDestroy() { worker.execute(::stop); worker.shutdown(); super.onDestroy() }
}
