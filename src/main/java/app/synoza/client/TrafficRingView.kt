/*
 * Draws a traffic gauge: a full ring in the line color, with an accent arc for the used share of
 * the total that starts at twelve o'clock and runs clockwise.
 */
package app.synoza.client

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

internal class TrafficRingView(
    private val activity: MainActivity,
    private val total: Double,
    private val used: Double
) : View(activity) {
    override fun onDraw(canvas: Canvas) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = activity.dp(10).toFloat()
            color = activity.lineColor()
        }
        // The oval is inset by half the 10 dp stroke so the ring is not clipped at the view's
        // edges.
        val box = RectF(activity.dp(5).toFloat(), activity.dp(5).toFloat(), width - activity.dp(5).toFloat(), height - activity.dp(5).toFloat())
        canvas.drawOval(box, paint)
        paint.color = activity.theme.accent
        // A zero or negative total draws no arc, while 30 used of 120 sweeps 90 degrees.
        val sweep = if (total > 0) (used / total * 360).toFloat().coerceIn(0f, 360f) else 0f
        canvas.drawArc(box, -90f, sweep, false, paint)
    }
}
