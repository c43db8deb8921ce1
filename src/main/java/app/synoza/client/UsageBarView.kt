/*
 * Draws a rounded usage bar: a track in the line color with an accent fill whose width is the used
 * share of the total.
 */
package app.synoza.client

import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

internal class UsageBarView(
    private val activity: MainActivity,
    private val total: Double,
    private val used: Double
) : View(activity) {
    override fun onDraw(canvas: Canvas) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        paint.color = activity.lineColor()
        canvas.drawRoundRect(0f, 0f, width.toFloat(), height.toFloat(), activity.dp(2).toFloat(), activity.dp(2).toFloat(), paint)
        paint.color = activity.theme.accent
        // The value is clamped to 0 to 1, so overuse fills the bar and 5 used of 20 fills a
        // quarter; a non-positive total leaves it empty.
        val progress = if (total > 0) (used / total).coerceIn(0.0, 1.0).toFloat() else 0f
        canvas.drawRoundRect(0f, 0f, width * progress, height.toFloat(), activity.dp(2).toFloat(), activity.dp(2).toFloat(), paint)
    }
}
