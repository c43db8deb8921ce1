/*
 * Checks a remote endpoint for a newer build of this app, downloads it on a single worker thread,
 * and offers it for install once it passes size, hash, package, version and certificate checks.
 * The worker reports back through runOnUiThread, which sets ready and clears busy. Later opened
 * calls go straight to offerInstall. Installing waits while TunnelService reports active or busy.
 */
package app.synoza.client

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors
import org.json.JSONObject

class ClientUpdater(private val activity: Activity) {
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * True from the start of a check until the worker's finally block clears it, so overlapping
     * opened calls start no second download.
     */
    private var busy = false
    private var ready: File? = null
    /**
     * Stops a second install dialog from stacking over one already shown; every way out of the
     * dialog resets it.
     */
    private var prompted = false
    /**
     * Starts at -5000 so the first call passes the throttle: with elapsedRealtime at 0, 0 -
     * (-5000) = 5000, which is not below 5000.
     */
    private var lastCheck = -5_000L

    private val directory get() = File(activity.cacheDir, "updates").also { it.mkdirs() }

    fun opened() {
        if (ready != null) { offerInstall(); return }
        val now = SystemClock.elapsedRealtime()
        // Allows one check per five seconds: a call at 7000 after one at 3000 returns, since 4000
        // < 5000.
        if (busy || now - lastCheck < 5_000) return
        lastCheck = now
        busy = true
        worker.execute {
            try {
                // A device with neither ARM ABI ends the task quietly, with no toast, but finally
                // still clears busy.
                val arch = when {
                    Build.SUPPORTED_ABIS.contains("arm64-v8a") -> "arm64"
                    Build.SUPPORTED_ABIS.contains("armeabi-v7a") -> "armv7"
                    else -> return@execute
                }
                var connection = open("https://api.vendor.example/portal/api/v1/client-updates/?platform=android&arch=$arch")
                val metadata = try { connection.inputStream.bufferedReader().use { JSONObject(it.readText()) } } finally { connection.disconnect() }
                if (!metadata.optBoolean("available") || metadata.getInt("build") <= BuildConfig.VERSION_CODE) return@execute
                val source = Uri.parse(metadata.getString("url"))
                // The download URL must be plain HTTPS on one fixed host and default port, under
                // the download path, with no credentials or query.
                require(source.scheme == "https" && source.host == "connect.vendor.example" && source.port == -1 &&
                    source.userInfo == null && source.path.orEmpty().startsWith("/portal/download/") && source.query == null)
                val bytes = metadata.getLong("bytes")
                require(bytes in 1..150_000_000)
                val target = File(directory, "update.apk")
                // Bytes land in update.part and become update.apk only after every check passes,
                // so a partial or rejected file never reaches ready.
                val partial = File(directory, "update.part")
                val digest = MessageDigest.getInstance("SHA-256")
                connection = open(source.toString())
                try {
                    connection.inputStream.use { input -> partial.outputStream().use { output ->
                        val buffer = ByteArray(65_536)
                        var loaded = 0L
                        while (true) {
                            val count = input.read(buffer)
                            if (count < 0) break
                            loaded += count
                            // Fails as soon as the stream runs past the declared length, before
                            // those bytes are written; the check after the loop rejects a short
                            // stream.
                            require(loaded <= bytes); digest.update(buffer, 0, count); output.write(buffer, 0, count)
                        }
                        require(loaded == bytes)
                    }}
                } finally { connection.disconnect() }
                // Lowercase hex compared as a plain string, so the metadata hash must also be
                // lowercase.
                val actual = digest.digest().joinToString("") { "%02x".format(it) }
                require(actual == metadata.getString("sha256"))
                @Suppress("DEPRECATION")
                val archive = activity.packageManager.getPackageArchiveInfo(partial.path, PackageManager.GET_SIGNATURES)
                    ?: error("invalid apk")
                @Suppress("DEPRECATION")
                val installed = activity.packageManager.getPackageInfo(activity.packageName, PackageManager.GET_SIGNATURES)
                @Suppress("DEPRECATION")
                require(archive.packageName == activity.packageName && archive.versionCode == metadata.getInt("build") &&
                    archive.versionName == metadata.getString("version"))
                // The update must be signed with the same certificates as the installed client
                @Suppress("DEPRECATION")
                val archiveCertificates = archive.signatures?.map { it.toCharsString() }?.toSet()
                @Suppress("DEPRECATION")
                require(archiveCertificates == installed.signatures?.map { it.toCharsString() }?.toSet())
                // Equal sets would also pass if neither side had signatures, so a non-empty
                // certificate list is required as well.
                @Suppress("DEPRECATION")
                require(archive.signatures?.isNotEmpty() == true)
                require(!target.exists() || target.delete())
                require(partial.renameTo(target))
                activity.runOnUiThread {
                    // The worker may finish after the activity is gone, and then the result is
                    // dropped instead of being shown.
                    if (!activity.isDestroyed) {
                        ready = target; offerInstall()
                    }
                }
            } catch (_: Exception) { activity.runOnUiThread { if (!activity.isDestroyed) Toast.makeText(activity, "自动更新暂未完成，下次打开会重试", Toast.LENGTH_SHORT).show() } }
            finally { activity.runOnUiThread { busy = false } }
        }
    }

    /**
     * With redirects off, a redirect fails the 200 check instead of leaving the approved host. Any
     * failure throws into the caller's catch; a connection that fails the check is disconnected
     * first.
     */
    private fun open(url: String) = (URL(url).openConnection() as HttpURLConnection).also {
        it.instanceFollowRedirects = false
        it.connectTimeout = 15_000
        it.readTimeout = 30_000
        val status = it.responseCode
        if (status != 200) it.disconnect()
        require(status == 200)
    }

    /**
     * Prompts only on a live, non-finishing activity with no dialog already up. While the tunnel
     * is active or busy, it shows a toast instead and leaves ready set for a later call.
     */
    private fun offerInstall() {
        val installer = ready ?: return
        if (!activity.isFinishing && !activity.isDestroyed && !prompted) {
            if (!TunnelService.active && !TunnelService.busy) {
                prompted = true
                AlertDialog.Builder(activity).setTitle("新版已下载").setMessage("更新包已验证。安装将保留账户和设置，需在系统页面确认。")
                    .setNegativeButton("稍后") { _, _ -> prompted = false }
                    .setOnCancelListener { prompted = false }
                    .setPositiveButton("安装更新") { _, _ ->
                    if (TunnelService.active || TunnelService.busy) { prompted = false; return@setPositiveButton }
                    try {
                        // Without permission to install unknown apps, the user is sent to that
                        // settings page. Ready stays set, so the next opened call offers the
                        // dialog again.
                        if (!activity.packageManager.canRequestPackageInstalls()) {
                            prompted = false
                            activity.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}")))
                            return@setPositiveButton
                        }
                        // Hands the APK to the system installer as a FileProvider content URI with
                        // a read grant; the user still confirms the install.
                        activity.startActivity(Intent(Intent.ACTION_VIEW)
                            .setDataAndType(FileProvider.getUriForFile(activity, "${activity.packageName}.updates", installer), "application/vnd.android.package-archive")
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
                        prompted = false
                    } catch (_: Exception) {
                        prompted = false
                        Toast.makeText(activity, "无法启动安装，请从官网下载新版", Toast.LENGTH_LONG).show()
                    }
                }.show()
            } else Toast.makeText(activity, "新版已下载，断开 VPN 后重新打开即可安装", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * The worker takes no new tasks after this; a download already running continues.
     */
    fun close() = worker.shutdown()
}
