/*
 * Draws MainActivity's first screen into a bitmap, writes it as a PNG and prints every text or
 * hint on it.
 */
package app.synoza.client

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import portal.Portal

/** The README's start: MainActivity's first screen, against the portal stand-in, saved as target/screenshot.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test fun start() {
        Portal.start()
        val activity = launch()
        // Waits for layout, since a zero-sized bitmap can't be created.
        settle { activity.window.decorView.width > 0 }
        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        File("target/screenshot.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Empty fields contribute their hint, so the sign-in inputs still appear in the printout.
        val shown = screen.all().filterIsInstance<TextView>().map { it.text.ifEmpty { it.hint ?: "" } }.filter { it.isNotBlank() }
        println("MainActivity shows: " + shown.joinToString(" | "))
    }
}
