/*
 * Stores the daily traffic tally as JSON in private shared preferences, merging new bytes through
 * TrafficDays.
 */
package app.synoza.client

import android.content.Context
import android.content.SharedPreferences
import java.time.LocalDate
import org.json.JSONObject

internal object TrafficHistory {
    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("tunnel-traffic-history", Context.MODE_PRIVATE)

    @Synchronized
    fun read(context: Context): Map<String, Long> {
        return try {
            val json = JSONObject(prefs(context).getString("days", "{}")!!)
            // Negative values clamp to zero; unparsable data yields an empty map, which the next
            // record then overwrites.
            json.keys().asSequence().associateWith { json.optLong(it).coerceAtLeast(0L) }
        } catch (e: Exception) {
            emptyMap()
        }
    }

    @Synchronized
    fun record(context: Context, bytes: Long, date: LocalDate = LocalDate.now()) {
        if (bytes <= 0L) return
        val days = TrafficDays.add(read(context), date, bytes)
        // A synchronous commit under the object lock keeps concurrent records in this process from
        // losing updates.
        prefs(context).edit().putString("days", JSONObject(days).toString()).commit()
    }
}
