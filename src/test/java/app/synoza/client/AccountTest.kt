/*
 * Covers sign-in with a wrong and then a right password, an offline attempt, and the home page's
 * quota and sign-out on a rejected token, each after Portal.start().
 */
package app.synoza.client

import android.net.ConnectivityManager
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import portal.Portal

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    @Before fun portal() = Portal.start()

    @Test fun signInKeepsTheTokenAndAWrongPasswordShowsThePortalError() {
        val activity = launch()
        // The login page holds exactly two EditTexts, email first and password second.
        val (email, password) = activity.window.decorView.all().filterIsInstance<EditText>()
        email.setText(Portal.EMAIL)
        password.setText("wrong")
        activity.labelled("登录").performClick()
        // The expected text is the failed call's message, shown in the status line.
        settle { "邮箱或密码错误" in activity.texts() }
        assertNull(Vault(activity).get())
        password.setText(Portal.PASSWORD)
        activity.labelled("登录").performClick()
        settle { "选择线路" in activity.texts() }
        assertNotNull(Vault(activity).get())
    }

    @Test fun signInWithoutNetworkSaysSo() {
        val activity = launch()
        // Clearing the active network makes the next login fail with the offline message.
        shadowOf(activity.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        activity.labelled("登录").performClick()
        settle { "手机尚未联网，请先连接 Wi-Fi 或开启移动数据，再重试。" in activity.texts() }
    }

    @Test fun homeShowsTheQuotaAndARejectedTokenSignsOut() {
        // signIn() stores a token first, so launch() opens the home page.
        signIn()
        val activity = launch()
        settle { "已用 23.5 GB / 共 100.0 GB，剩余 76.5 GB" in activity.texts() }
        // 23.5 of 100 GB is 23.5 percent, which %.0f rounds to 24.
        assertTrue("24%" in activity.texts())
        val views = activity.window.decorView.all()
        assertEquals(listOf(true, true, true, true), listOf(BrandLogoView::class, HomeRingView::class, TrafficRingView::class, UsageBarView::class).map { type -> views.any(type::isInstance) })

        // failed() returns to sign-in only when the token is gone, so the page switch and the null
        // check below both need the rejected token to be cleared.
        Vault(activity).save("expired")
        val again = launch()
        settle { "登录已失效，请重新登录" in again.texts() }
        assertNull(Vault(again).get())
        assertTrue("登录" in again.texts())
    }
}
