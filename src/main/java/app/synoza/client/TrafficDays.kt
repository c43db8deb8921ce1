/*
 * Keeps a per-day byte tally keyed by ISO date strings and reads back the last seven days.
 */
package app.synoza.client

import java.time.LocalDate

internal object TrafficDays {
    fun add(existing: Map<String, Long>, date: LocalDate, bytes: Long): Map<String, Long> {
        if (bytes <= 0L) return existing
        val days = existing.toMutableMap()
        // ISO date keys sort chronologically, so the string filter below works.
        days[date.toString()] = (days[date.toString()] ?: 0L) + bytes
        // Keep only days within the last 30 days, oldest first, at most 31 entries.
        return days.filterKeys { it >= date.minusDays(30).toString() }
            .toSortedMap()
            .entries
            .toList()
            .takeLast(31)
            .associate { it.toPair() }
    }

    /**
     * Seven pairs, oldest first and ending at today; days without an entry map to null.
     */
    fun week(existing: Map<String, Long>, today: LocalDate = LocalDate.now()): List<Pair<LocalDate, Long?>> =
        (6 downTo 0).map { offset ->
            val date = today.minusDays(offset.toLong())
            date to existing[date.toString()]
        }
}
