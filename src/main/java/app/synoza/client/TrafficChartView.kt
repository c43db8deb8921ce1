/*
 * Draws a seven-column bar chart of daily traffic, one rounded bar per day, with a size label
 * above and a month-day label below. refresh reads TrafficHistory and caches the map and today's
 * date. It rebuilds the accessibility description and invalidates only when something changed.
 * onDraw reuses that cache, so drawing never reads storage.
 */
package app.synoza.client

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import java.time.LocalDate
import java.util.Locale

class TrafficChartView(
    context: Context,
    private val accent: Int,
    private val muted: Int,
    private val line: Int,
) : View(context) {
    private var days: Map<String, Long> = emptyMap()
    private var today: LocalDate = LocalDate.now()
    private val density = resources.displayMetrics.density

    init {
        refresh()
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    fun refresh() {
        val nextDays = TrafficHistory.read(context)
        val nextToday = LocalDate.now()
        // The null check forces the first call from init to set the description even when the
        // history is empty and equals the initial empty map.
        if (nextDays == days && nextToday == today && contentDescription != null) return
        days = nextDays
        today = nextToday
        contentDescription = TrafficDays.week(days, today)
            .joinToString("；") { "${it.first}：${it.second?.let(::size) ?: "无记录"}" }
        invalidate()
    }

    /**
     * Uses decimal units: 1_500_000 gives "1.5 MB", and 999 gives "999 B".
     */
    private fun size(bytes: Long): String = when {
        bytes >= 1_000_000_000 -> "%.2f GB".format(Locale.CHINA, bytes / 1_000_000_000.0)
        bytes >= 1_000_000 -> "%.1f MB".format(Locale.CHINA, bytes / 1_000_000.0)
        bytes >= 1_000 -> "%.1f KB".format(Locale.CHINA, bytes / 1_000.0)
        else -> "$bytes B"
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val week = TrafficDays.week(days, today)
        // The floor of 1 prevents division by zero when every day is missing or zero.
        val max = week.maxOf { it.second ?: 0L }.coerceAtLeast(1L)
        val columnWidth = width / 7f
        // Leaves 30dp below the bars for date text. chartHeight leaves a further 32dp above the
        // tallest bar for its size label.
        val chartBottom = height - 30 * density
        val chartHeight = height - 62 * density
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.textAlign = Paint.Align.CENTER
        paint.textSize = 8 * density
        week.forEachIndexed { index, (date, bytes) ->
            val x = columnWidth * (index + 0.5f)
            // Missing or zero days get a 2dp stub. Other bars are scaled to the week's maximum
            // with a 3dp floor, so the largest day spans the full chartHeight.
            val barHeight = if (bytes == null || bytes == 0L) 2 * density else (chartHeight * bytes / max).coerceAtLeast(3 * density)
            // Days with no record use the line colour, while recorded zeros keep the accent
            // colour.
            paint.color = if (bytes == null) line else accent
            val half = columnWidth * 0.27f
            canvas.drawRoundRect(x - half, chartBottom - barHeight, x + half, chartBottom, 3 * density, 3 * density, paint)
            paint.color = muted
            canvas.drawText(bytes?.let(::size) ?: "无记录", x, chartBottom - barHeight - 7 * density, paint)
            // substring(5) drops the year and dash from the ISO yyyy-MM-dd form, leaving MM-dd.
            canvas.drawText(date.toString().substring(5), x, chartBottom + 17 * density, paint)
        }
    }
}
