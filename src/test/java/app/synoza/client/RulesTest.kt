/*
 * Unit tests of the rules behind the screens: rate parsing, daily traffic history, DNS reply
 * checks and node labels.
 */
package app.synoza.client

import app.synoza.client.NodePresentation.Label
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {
    @Test fun trafficRateSumsOnlyTheProxysWellFormedRecords() {
        // Only the well-formed proxy records count: 5000 down and 1000 up over 2000 ms give 2500
        // and 500 bytes per second, and the direct, negative, non-numeric and two-field records
        // are skipped.
        val sample = TrafficRate.parse("proxy,downlink,5000;proxy,uplink,1000;direct,downlink,7000;proxy,downlink,-3;proxy,uplink,x;proxy,downlink", 2000)
        assertEquals(TrafficRate.Sample(2500.0, 500.0, true, 5000, 1000), sample)
        // Zero elapsed milliseconds gives a sample that is not ready.
        assertFalse(TrafficRate.parse("proxy,downlink,5000", 0).ready)
        // 2500 bytes per second shows as 2.5 KB/s, while zero shows in MB/s.
        assertEquals(listOf("2.5" to " KB/s", "0.0" to " MB/s"), listOf(2500.0, 0.0).map(TrafficRate::display))
    }

    @Test fun trafficDaysKeepThirtyDaysAndTheWeekShowsGaps() {
        val today = LocalDate.of(2026, 12, 16)
        // Two adds of 100 and 50 on the same day sum to 150, and an entry 31 days old is dropped
        // while one 30 days old stays.
        val days = TrafficDays.add(TrafficDays.add(mapOf("2026-11-15" to 9L, "2026-11-16" to 8L), today, 100), today, 50)
        assertEquals(mapOf("2026-11-16" to 8L, "2026-12-16" to 150L), days)
        // Adding zero changes nothing.
        assertEquals(days, TrafficDays.add(days, today, 0))
        val week = TrafficDays.week(days + ("2026-12-14" to 5L), today)
        assertEquals(LocalDate.of(2026, 12, 10), week.first().first)
        // The week runs from six days before today to today, with null for days without records;
        // the entry two days back lands at index 4.
        assertEquals(listOf(null, null, null, null, 5L, null, 150L), week.map { it.second })
    }

    @Test fun dnsProbeAcceptsOnlyTheAnswerToItsQuestion() {
        val query = DnsProbe.query(0x1234, "a.b")
        // 12 header bytes, 5 for the name as two one-letter labels and a terminator, and 4 for
        // type and class make 21.
        assertEquals(21, query.size)
        val answer = query + byteArrayOf(0xC0.toByte(), 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4, 127, 0, 0, 1)
        answer[2] = 0x81.toByte(); answer[3] = 0x80.toByte(); answer[7] = 1
        assertTrue(DnsProbe.valid(query, answer))
        // another id, truncated, an error code, no answer, another name
        for ((offset, value) in listOf(1 to 0x35, 2 to 0x83, 3 to 0x83, 7 to 0, 13 to 'x'.code)) {
            // Each single-byte change must make valid() reject the reply.
            assertFalse(DnsProbe.valid(query, answer.copyOf().also { it[offset] = value.toByte() }))
        }
        // An empty label between the dots is refused.
        assertThrows(IllegalArgumentException::class.java) { DnsProbe.query(1, "a..b") }
    }

    @Test fun nodeLabelsFollowTheirRegionAndNumberRules() {
        assertEquals(Label("hk", "香港", "香港 · 线路 01"), NodePresentation.label("x", "中国香港"))
        assertEquals(Label("jp", "日本 · 东京", "东京 · 线路 02"), NodePresentation.label("x", "🇯🇵 美国 2"))
        // The number next to the region code is the line number, not the later one.
        assertEquals(Label("sg", "新加坡", "新加坡 · 线路 02"), NodePresentation.label("x", "synoza-sg2-node-5"))
        // Region and number come from the host when the name carries neither.
        assertEquals(Label("us", "美国 · 俄勒冈", "俄勒冈 · 线路 04"), NodePresentation.label("vpn-us4.ctyun.app", "Premium"))
        assertEquals(Label("cn", "中国 · 吉林白城", "吉林白城 · 线路 01"), NodePresentation.label("x", "CN-Baicheng"))
        assertEquals(Label("unknown", "未命名线路", "线路 · 线路 01"), NodePresentation.label("x", "🇿🇿"))
        // Region letters inside an ordinary word don't count.
        assertEquals("unknown", NodePresentation.label("x", "Acne").region)
    }
}
