/*
 * Converts raw counter records into per-second down and up rates and formats rates with units.
 */
package app.synoza.client

import java.util.Locale

internal object TrafficRate {
    data class Sample(
        val down: Double = 0.0,
        val up: Double = 0.0,
        val ready: Boolean = false,
        val downBytes: Long = 0L,
        val upBytes: Long = 0L,
    )

    // Sums "proxy,<downlink|uplink>,<bytes>" records separated by ';' into per-second rates.
    fun parse(raw: String, elapsedMillis: Long): Sample {
        /**
         * A non-positive interval yields the default Sample, not ready, which avoids division by
         * zero.
         */
        if (elapsedMillis <= 0L) return Sample()
        var down = 0.0
        var up = 0.0
        for (record in raw.split(';')) {
            val fields = record.split(',')
            if (fields.size != 3 || fields[0] != "proxy") continue
            // Malformed, zero or negative byte counts are skipped, as are unknown directions.
            val bytes = fields[2].toLongOrNull()?.takeIf { it > 0L } ?: continue
            when (fields[1]) {
                "downlink" -> down += bytes
                "uplink" -> up += bytes
            }
        }
        /**
         * 5000 downlink bytes over 2000 ms give down 2500.0 per second; the byte totals stay
         * unscaled.
         */
        return Sample(
            down = down * 1000.0 / elapsedMillis,
            up = up * 1000.0 / elapsedMillis,
            ready = true,
            downBytes = down.toLong(),
            upBytes = up.toLong(),
        )
    }

    /**
     * Decimal units: 1500.0 shows as "1.5" KB/s; zero or negative shows "0.0" MB/s.
     */
    fun display(bytes: Double): Pair<String, String> = when {
        bytes >= 1_000_000 -> String.format(Locale.US, "%.2f", bytes / 1_000_000) to " MB/s"
        bytes >= 1_000 -> String.format(Locale.US, "%.1f", bytes / 1_000) to " KB/s"
        bytes > 0 -> String.format(Locale.US, "%.0f", bytes) to " B/s"
        else -> "0.0" to " MB/s"
    }
}
