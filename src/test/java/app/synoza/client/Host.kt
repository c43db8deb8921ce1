/*
 * Helpers shared by the Robolectric tests. They drive the main looper until a condition holds,
 * find views by their text, sign in through Api, and open, connect and disconnect the app the way
 * a user would.
 */
package app.synoza.client

import android.app.Activity
import android.net.VpnService
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.time.Duration
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowVpnService
import portal.Portal

/** The host's tun device: Robolectric gives none (robolectric.properties installs this shadow). */
@Implements(VpnService.Builder::class)
class ShadowTunnelBuilder {
    /**
     * Returns the read end of a new pipe as the tun descriptor, so establish() succeeds under
     * Robolectric.
     */
    @Implementation
    fun establish(): ParcelFileDescriptor = ParcelFileDescriptor.createPipe()[0]
}

/** Runs the main looper, moving its clock by step each round, until done() holds. */
fun settle(step: Duration = Duration.ZERO, done: () -> Boolean) {
    // Gives up after 30 seconds of wall time.
    val deadline = System.currentTimeMillis() + 30_000
    while (true) {
        // A non-zero step moves the looper's clock, which delayed posts such as the one-second
        // ticker need; ZERO only runs what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(step)
        if (done()) return
        check(System.currentTimeMillis() < deadline) { "timed out" }
        // Gives background threads time to progress between checks.
        Thread.sleep(20)
    }
}

/**
 * Depth-first, each parent before its children.
 */
fun View.all(): List<View> = listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).all() } else emptyList()

fun Activity.texts() = window.decorView.all().filterIsInstance<TextView>().map { it.text.toString() }

/**
 * The first TextView whose whole text equals text; throws NoSuchElementException if none does.
 */
fun View.labelled(text: String) = all().filterIsInstance<TextView>().first { it.text.toString() == text }

fun Activity.labelled(text: String) = window.decorView.labelled(text)

fun signIn() {
    Portal.start()
    val vault = Vault(RuntimeEnvironment.getApplication())
    // Stores a real token without any UI, so the next launch() opens on the home page.
    vault.save(Api(vault).call("auth/login/", JSONObject().put("email", Portal.EMAIL).put("password", Portal.PASSWORD), anonymous = true).getString("token"))
}

fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/** The row of the node page that shows title. */
fun MainActivity.nodeRow(title: String): View {
    // Opens the node page from home only when the title is not already shown.
    if (title !in texts()) labelled("选择线路").performClick()
    settle { title in texts() }
    // Title TextView, then its column, then the row that takes the click.
    return labelled(title).parent.parent as View
}

/** Selects the node titled title, consents to the VPN and runs the service that the connect button starts. */
fun MainActivity.connect(title: String): ServiceController<TunnelService> {
    nodeRow(title).performClick()
    // A null prepare result means consent is already given, so toggle() calls onActivityResult()
    // directly.
    ShadowVpnService.setPrepareResult(null)
    labelled("连接").performClick()
    // The intent the activity passed to startService() is delivered to a real service instance.
    val service = Robolectric.buildService(TunnelService::class.java, shadowOf(application).nextStartedService).create().startCommand(0, 1)
    settle { TunnelService.active }
    return service
}

fun MainActivity.disconnect(service: ServiceController<TunnelService>) {
    // One-second steps let the ticker redraw the button as disconnect.
    settle(Duration.ofSeconds(1)) { "断开" in texts() }
    labelled("断开").performClick()
    // Delivers the STOP intent that the click sent.
    service.withIntent(shadowOf(application).nextStartedService).startCommand(0, 2)
    settle { !TunnelService.active }
}
