/*
 * Draws a fixed sub-rectangle of the activity's brand bitmap, stretched to fill the whole view.
 */
package app.synoza.client

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.view.View

internal class BrandLogoView(private val activity: MainActivity) : View(activity) {
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val bitmap = activity.brandBitmap
        // The crop keeps 17.5% to 81% of the width and 12% to 69% of the height, so a 1000 by 1000
        // bitmap gives Rect(175, 120, 810, 690).
        val crop = Rect(
            (bitmap.width * 0.175f).toInt(),
            (bitmap.height * 0.120f).toInt(),
            (bitmap.width * 0.810f).toInt(),
            (bitmap.height * 0.690f).toInt()
        )
        canvas.drawBitmap(bitmap, crop, RectF(0f, 0f, width.toFloat(), height.toFloat()), Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
    }
}
