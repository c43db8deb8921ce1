/*
 * Checks the node page's titles, flags and lasting selection, and that the search field filters
 * the list.
 */
package app.synoza.client

import android.graphics.drawable.BitmapDrawable
import android.widget.EditText
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NodePageTest {
    private val titles = listOf("香港", "日本 · 东京", "美国 · 俄勒冈", "中国 · 广州", "Mystery Line")

    @Test fun nodesShowWithFlagsAndPickingOneSelectsItAcrossRestarts() {
        signIn()
        val activity = launch()
        activity.nodeRow("香港")
        assertTrue(activity.texts().containsAll(titles + "东京 · 线路 03"))
        val flags = activity.window.decorView.all().filterIsInstance<ImageView>().map { shadowOf(it.drawable as BitmapDrawable).createdFromResId }
        // Flags follow node order, and the line that matches no region gets flag_unknown.
        assertEquals(listOf(R.drawable.flag_hk, R.drawable.flag_jp, R.drawable.flag_us, R.drawable.flag_cn, R.drawable.flag_unknown), flags)

        activity.nodeRow("美国 · 俄勒冈").performClick()
        assertTrue("当前线路：美国 · 俄勒冈 · 俄勒冈 · 线路 02" in activity.texts())
        // A new launch reads the same choice from preferences.
        assertTrue("当前线路：美国 · 俄勒冈 · 俄勒冈 · 线路 02" in launch().texts())
    }

    @Test fun typingInTheSearchFieldFiltersTheNodes() {
        signIn()
        val activity = launch()
        activity.nodeRow("香港")
        val search = activity.window.decorView.all().filterIsInstance<EditText>().single()
        search.setText("东京")
        // No settle here: the list must refill during setText() itself.
        assertEquals(listOf("日本 · 东京"), activity.texts().filter { it in titles })
        search.setText("nothing")
        assertTrue("没有匹配的线路" in activity.texts())
    }
}
