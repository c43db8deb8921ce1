/*
 * Draws two concentric 1 dp outlined circles of radius 97 dp and 82 dp, centred in the view in the
 * line color, plus a small accent dot up and right of centre.
 */
package app.synoza.client

import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

internal class HomeRingView(private val activity: MainActivity) : View(activity) {
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = activity.dp(1).toFloat()
            color = activity.lineColor()
        }
        val radius = activity.dp(97).toFloat()
        canvas.drawCircle(width / 2f, height / 2f, radius, paint)
        canvas.drawCircle(width / 2f, height / 2f, activity.dp(82).toFloat(), paint)
        // The same paint is reused, so its style and color must switch to fill and accent before
        // the dot is drawn.
        paint.style = Paint.Style.FILL
        paint.color = activity.theme.accent
        canvas.drawCircle(width / 2f + activity.dp(65), height / 2f - activity.dp(57), activity.dp(3).toFloat(), paint)
    }
}
