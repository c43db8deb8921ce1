/*
 * Connects through the core, downloads through the core's local http inbound, and checks that the
 * traffic shows as speed and in today's stored history.
 */
package app.synoza.client

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.net.URL
import java.time.Duration
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TunnelTest {
    /**
     * Today's entry in the chart's description, whose entries are separated by the full-width
     * semicolon.
     */
    private fun MainActivity.today() = window.decorView.all().filterIsInstance<TrafficChartView>().single().contentDescription.toString()
        .split("；").single { it.startsWith("${LocalDate.now()}：") }

    @Test fun trafficThroughTheConnectedCoreShowsAsSpeedAndTodaysBar() {
        signIn()
        val activity = launch()
        val service = activity.connect("日本 · 东京")
        assertEquals("${LocalDate.now()}：无记录", activity.today())
        // 300,000 bytes fetched through the proxy port pass through the core and the node.
        val download = URL("https://speed.cloudflare.com/__down?bytes=300000")
            .openConnection(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", NodeConfig.PORT)))
        assertEquals(300_000, download.getInputStream().use { it.readBytes() }.size)
        // One-second steps drive both the sampler and the ticker; about 300 KB in one sample reads
        // as a down rate starting with 3 in KB/s.
        settle(Duration.ofSeconds(1)) { activity.texts().any { it.startsWith("↓ 3") && it.contains("KB/s") } }
        assertFalse(activity.today().endsWith("无记录"))
        // A new launch shows the same entry for today, so the history is stored.
        assertEquals(activity.today(), launch().today())

        activity.disconnect(service)
        // Binding the port again succeeds only if the core has released it.
        ServerSocket(NodeConfig.PORT, 1, InetAddress.getByName("127.0.0.1")).close()
    }
}
