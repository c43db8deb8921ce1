/*
 * Measures latency and download speed on two nodes, then checks that a measurement is refused
 * while the tunnel is up.
 */
package app.synoza.client

import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LineTestTest {
    @Test fun latencyAndSpeedOfTwoNodesAndRefusedWhileConnected() {
        signIn()
        val activity = launch()
        // The second title is already on the node page the first one opened, so nodeRow() clicks
        // nothing then.
        for (title in listOf("日本 · 东京", "中国 · 广州")) {
            val row = activity.nodeRow(title)
            // Child 2 of the title's column is the row's result line.
            val result = row.labelled(title).let { (it.parent as android.view.ViewGroup).getChildAt(2) as android.widget.TextView }
            row.labelled("延迟").performClick()
            settle(Duration.ofMillis(20)) { result.text.matches(Regex("\\d+ ms")) }
            row.labelled("测速").performClick()
            settle(Duration.ofMillis(20)) { result.text.matches(Regex("[\\d.]+ Mbps")) }
        }
        val service = activity.connect("日本 · 东京")
        val row = activity.nodeRow("香港")
        row.labelled("延迟").performClick()
        // The refusal arrives as the failure's message in the row's result line.
        settle { "请先断开 VPN 再测试" in activity.texts() }
        activity.labelled("返回").performClick()
        activity.disconnect(service)
    }
}
