/*
 * Builds every screen of the client in code and runs sign-in, the home page and the node list from
 * one activity. The token in Vault picks the first page. The chosen node is kept as JSON under
 * "node" in the "client" preferences, and the fetched node list stays cached in nodes. Network and
 * measurement work goes through background(), whose result returns on the UI thread. Each page()
 * call replaces the content and drops the last page's update, which home() sets again for the
 * once-a-second ticker. Connecting runs toggle(), VPN consent and onActivityResult(), which starts
 * TunnelService; the home page reads that service's companion flags.
 */
package app.synoza.client

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.net.VpnService
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.util.Locale
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Reads the four fields that json() writes; getString and getInt throw JSONException when one is
 * missing, so a bad entry fails as a whole rather than giving a partial node.
 */
internal fun nodeOf(json: JSONObject) = Node(json.getString("name"), json.getString("host"), json.getInt("port"), json.getJSONObject("outbound"))

/**
 * Inverse of nodeOf(): the node travels as toString() text into preferences and the service
 * intent, and nodeOf() rebuilds it on the other side.
 */
internal fun Node.json(): JSONObject = JSONObject().put("name", name).put("host", host).put("port", port).put("outbound", outbound)

class MainActivity : Activity() {
    internal class Palette(val accent: Int, val text: Int, val muted: Int, val line: Int, val surface: Int)

    internal val theme = Palette(0xFF2E6BFF.toInt(), 0xFF18202C.toInt(), 0xFF6B7585.toInt(), 0xFFE2E6ED.toInt(), 0xFFF7F8FA.toInt())
    // Decoded once, on first access, and then held for the activity's lifetime.
    val brandBitmap: Bitmap by lazy { BitmapFactory.decodeResource(resources, R.drawable.synoza_brand) }

    private lateinit var vault: Vault
    private lateinit var api: Api
    private lateinit var updater: ClientUpdater
    // Holds the chosen node as JSON under "node"; the token lives in Vault's own "vault" file.
    private val prefs by lazy { getSharedPreferences("client", MODE_PRIVATE) }
    // Filled by the first successful load in nodePage(); while it stays empty, every visit to the
    // node page fetches again.
    private var nodes = emptyList<Node>()
    private val main = Handler(Looper.getMainLooper())
    /** Redraws the live parts of the page on screen, once a second while the app is in front. */
    private var update: (() -> Unit)? = null
    // Reschedules itself every 1000 ms; onResume() starts the chain and onPause() removes it, so
    // update runs only while the activity is in front.
    private val ticker = object : Runnable {
        override fun run() { update?.invoke(); main.postDelayed(this, 1000) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Api takes the vault, so the vault must exist first.
        vault = Vault(this)
        api = Api(vault)
        updater = ClientUpdater(this)
        // Any saved token counts as signed in here; a token the portal rejects is caught later
        // through failed().
        if (vault.get() == null) login() else home()
    }

    // The updater is told on every resume; UpdateTest pauses and resumes the screen to make it
    // offer a build again.
    override fun onResume() { super.onResume(); updater.opened(); main.post(ticker) }

    // Removing the pending tick ends the chain; without it update would keep running while the
    // activity is hidden.
    override fun onPause() { main.removeCallbacks(ticker); super.onPause() }

    override fun onDestroy() { updater.close(); super.onDestroy() }

    // Converts dp to pixels, rounding to nearest by adding 0.5 before truncating: at density 1.5,
    // 15 dp gives 22.5 + 0.5, so 23 px.
    fun dp(value: Int) = (value * resources.displayMetrics.density + 0.5f).toInt()

    fun lineColor() = theme.line

    // Runs work on a fresh thread, turning any throw into a failed Result, then posts done to the
    // UI thread; if the activity was destroyed meanwhile, the result is dropped so no callback
    // touches dead views.
    private fun <T> background(work: () -> T, done: (Result<T>) -> Unit) {
        thread { val result = runCatching(work); runOnUiThread { if (!isDestroyed) done(result) } }
    }

    private fun page(vararg views: View) {
        // Cleared first so the ticker stops writing into the old page's views; home() assigns its
        // update only after its own page() call.
        update = null
        setContentView(ScrollView(this).apply {
            setBackgroundColor(theme.surface)
            addView(column(*views).apply { setPadding(dp(20), dp(24), dp(20), dp(24)) })
        })
    }

    private fun column(vararg views: View) = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; views.forEach(::addView) }

    private fun text(value: String, size: Float = 15f, color: Int = theme.text) =
        TextView(this).apply { text = value; textSize = size; setTextColor(color) }

    private fun button(label: String, click: () -> Unit) = Button(this).apply { text = label; setOnClickListener { click() } }

    // Sets LinearLayout parameters, so it only fits views placed in a LinearLayout such as
    // column().
    private fun <V : View> V.sized(width: Int, height: Int) = apply { layoutParams = LinearLayout.LayoutParams(width, height) }

    // Decimal gigabytes with one decimal: 23,500,000,000 bytes gives "23.5 GB"; the fixed locale
    // keeps the dot separator whatever the device language.
    private fun gigabytes(bytes: Double) = "%.1f GB".format(Locale.CHINA, bytes / 1_000_000_000)

    /** Shows the sign-in form again when the portal rejected the token, which Api has cleared. */
    private fun failed(error: Throwable, status: TextView) {
        // An empty vault after the failure marks a rejected token; any other error keeps the page
        // and shows its message in status.
        if (vault.get() == null) login(error.message.orEmpty()) else status.text = error.message
    }

    // message fills the status line from the start, such as the reason failed() passes after a
    // rejected token.
    private fun login(message: String = "") {
        val email = EditText(this).apply { hint = "邮箱"; inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS }
        val password = EditText(this).apply { hint = "密码"; inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD }
        val status = text(message, 13f, theme.muted)
        // Declared before assignment so the click handler can disable its own button.
        lateinit var submit: Button
        submit = button("登录") {
            // Stays disabled until the result arrives, so a second tap can't send a second login
            // request.
            submit.isEnabled = false
            status.text = "正在登录…"
            // Only the email is trimmed; the password is sent as typed.
            val data = JSONObject().put("email", email.text.toString().trim()).put("password", password.text.toString())
            // A reply without "token" makes getString() throw inside the worker, and that lands in
            // onFailure like any network error.
            background({ api.call("auth/login/", data, anonymous = true).getString("token") }) { result ->
                submit.isEnabled = true
                // The token is saved before home() so the account request made there already
                // carries it.
                result.onSuccess { vault.save(it); home() }.onFailure { status.text = it.message }
            }
        }
        page(BrandLogoView(this).sized(MATCH_PARENT, dp(150)), text("登录账户", 22f), email, password, submit, status)
    }

    // Null when no node has been picked yet; toggle() refuses to connect and the home page shows
    // no line in that case.
    private fun selected() = prefs.getString("node", null)?.let { nodeOf(JSONObject(it)) }

    private fun home() {
        val account = text("正在读取账户…", 13f, theme.muted)
        val quota = column()
        val power = button("连接") { toggle() }
        // The power button sits centred, 120 dp square, over the ring drawing.
        val ring = FrameLayout(this).apply {
            addView(HomeRingView(this@MainActivity))
            addView(power, FrameLayout.LayoutParams(dp(120), dp(120), Gravity.CENTER))
        }
        val state = text("", 14f, theme.muted).apply { gravity = Gravity.CENTER_HORIZONTAL }
        val speed = text("", 18f).apply { gravity = Gravity.CENTER_HORIZONTAL; typeface = Typeface.DEFAULT_BOLD }
        val line = selected()?.let(NodePresentation::label)
        val chart = TrafficChartView(this, theme.accent, theme.muted, theme.line)
        page(
            BrandLogoView(this).sized(MATCH_PARENT, dp(64)), account, ring.sized(MATCH_PARENT, dp(220)), state, speed,
            text(line?.let { "当前线路：${it.title} · ${it.subtitle}" } ?: "未选择线路"), button("选择线路") { nodePage() },
            quota, text("近七日流量", 15f), chart.sized(MATCH_PARENT, dp(180)),
        )
        // Each tick re-reads TunnelService's flags and rate; busy is checked before active, so the
        // button reads connecting while a start runs, and each rate joins display()'s number and
        // unit, such as "2.5" and " KB/s".
        update = {
            power.text = when { TunnelService.busy -> "连接中…"; TunnelService.active -> "断开"; else -> "连接" }
            state.text = if (TunnelService.active) "已连接" else "未连接"
            val rate = TunnelService.rate
            speed.text = "↓ ${TrafficRate.display(rate.down).let { it.first + it.second }}   ↑ ${TrafficRate.display(rate.up).let { it.first + it.second }}"
            chart.refresh()
        }
        // Run once straight away so the page shows the real state instead of blanks until the
        // first tick.
        update?.invoke()
        background({ api.call("account/") }) { result ->
            result.onSuccess {
                // Missing fields count as 0, which the percentage and remaining texts below both
                // handle.
                val total = it.optDouble("total", 0.0)
                val used = it.optDouble("used", 0.0)
                account.text = it.optString("email")
                quota.addView(FrameLayout(this).apply {
                    addView(TrafficRingView(this@MainActivity, total, used), FrameLayout.LayoutParams(dp(120), dp(120), Gravity.CENTER))
                    // The percentage appears only when total is positive, which avoids a division
                    // by zero: 23.5 GB used of 100 GB gives 23.5, which %.0f rounds to "24%"; -2
                    // is WRAP_CONTENT.
                    addView(text(if (total > 0) "%.0f%%".format(Locale.CHINA, used / total * 100) else "—", 18f), FrameLayout.LayoutParams(-2, -2, Gravity.CENTER))
                }.sized(MATCH_PARENT, dp(140)))
                // Remaining is clamped at zero, so usage over the quota shows 0.0 GB rather than a
                // negative amount.
                quota.addView(text("已用 ${gigabytes(used)} / 共 ${gigabytes(total)}，剩余 ${gigabytes((total - used).coerceAtLeast(0.0))}"))
                quota.addView(UsageBarView(this, total, used).sized(MATCH_PARENT, dp(4)))
            }.onFailure { failed(it, account) }
        }
    }

    private fun toggle() {
        // The checks run in this order: ignore taps during a start, stop a running tunnel, refuse
        // without a node, and otherwise ask for consent.
        if (TunnelService.busy) return
        if (TunnelService.active) { startService(Intent(this, TunnelService::class.java).setAction(TunnelService.STOP)); return }
        if (selected() == null) { Toast.makeText(this, "请先选择线路", Toast.LENGTH_SHORT).show(); return }
        // prepare() returns an Intent while the user must still consent and null once consent
        // exists; both paths end in onActivityResult() with request code 1.
        val consent = VpnService.prepare(this)
        if (consent != null) startActivityForResult(consent, 1) else onActivityResult(1, RESULT_OK, null)
    }

    // The node is read again here, so the service gets whatever is selected when the result comes;
    // a refusal starts nothing.
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val node = selected()
        if (requestCode == 1 && resultCode == RESULT_OK && node != null) {
            startService(Intent(this, TunnelService::class.java).putExtra("node", node.json().toString()))
        }
    }

    private fun nodePage() {
        val list = column()
        val search = EditText(this).apply { hint = "搜索线路"; setSingleLine() }
        // Typing refills the list through the watcher; NodePageTest checks the filtering.
        search.addTextChangedListener(NodeSearchWatcher(list, this))
        page(button("返回") { home() }, search, list)
        // With a cached list the search field was just created and is empty, so every node is
        // shown.
        if (nodes.isNotEmpty()) return nodePageFill(list, "")
        val status = text("正在读取线路…", 13f, theme.muted)
        list.addView(status)
        // The first visit parses every entry of "nodes", and one bad entry fails the whole load;
        // on success the fill uses whatever was typed while loading.
        background({ api.call("nodes/").getJSONArray("nodes").let { all -> (0 until all.length()).map { nodeOf(all.getJSONObject(it)) } } }) { result ->
            result.onSuccess { nodes = it; nodePageFill(list, search.text.toString()) }.onFailure { failed(it, status) }
        }
    }

    /** Fills one row per node whose name, title or subtitle contains the query. */
    fun nodePageFill(list: LinearLayout, query: String) {
        list.removeAllViews()
        val chosen = selected()
        for (node in nodes) {
            val label = NodePresentation.label(node)
            // The query is trimmed and matched ignoring case; an empty one matches every node,
            // since every string contains the empty string.
            if (listOf(node.name, label.title, label.subtitle).none { it.contains(query.trim(), ignoreCase = true) }) continue
            // The flag drawable is looked up by name at run time, so region hk loads flag_hk.
            val flag = ImageView(this).apply { setImageResource(resources.getIdentifier("flag_${label.region}", "drawable", packageName)) }
            val result = text("", 12f, theme.muted)
            list.addView(LinearLayout(this).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, dp(8), 0, dp(8))
                // Highlights the stored node only when both name and host match.
                if (chosen?.name == node.name && chosen.host == node.host) setBackgroundColor(theme.line)
                addView(flag, LinearLayout.LayoutParams(dp(32), dp(22)).apply { marginEnd = dp(12) })
                // Zero width with weight 1 lets the text column take the space between the flag
                // and the buttons.
                addView(column(text(label.title, 16f), text(label.subtitle, 12f, theme.muted), result), LinearLayout.LayoutParams(0, -2, 1f))
                addView(button("延迟") { measure(node, false, result) })
                addView(button("测速") { measure(node, true, result) })
                // commit() writes before returning, so the choice is stored before home() rebuilds
                // the page from selected().
                setOnClickListener { prefs.edit().putString("node", node.json().toString()).commit(); home() }
            })
        }
        // Tells an empty node list apart from a query that matches nothing.
        if (list.childCount == 0) list.addView(text(if (nodes.isEmpty()) "暂无线路" else "没有匹配的线路", 13f, theme.muted))
    }

    // Each row passes its own result line, so a measurement reports only in the row that started
    // it.
    private fun measure(node: Node, download: Boolean, result: TextView) {
        result.text = if (download) "测速中…" else "测延迟中…"
        background({ LineMeasurement.run(this, node, download) }) {
            // Downloads read as Mbps with one decimal and latency as whole milliseconds: 12.34
            // gives "12.3 Mbps" or "12 ms"; a failure without a message shows the fallback text.
            result.text = it.fold({ value -> if (download) "%.1f Mbps".format(Locale.CHINA, value) else "%.0f ms".format(Locale.CHINA, value) }, { error -> error.message ?: "测试失败" })
        }
    }
}
