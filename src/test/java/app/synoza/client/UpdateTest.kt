/*
 * Publishes a build and runs the updater through download, check and install offer. It then shows
 * that a build changed after publishing ends in the retry toast and is not offered.
 */
package app.synoza.client

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.provider.Settings
import java.io.File
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import portal.Portal

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    @Test fun aNewBuildIsDownloadedVerifiedAndOfferedAndATamperedOneIsNot() {
        Portal.start()
        val app = RuntimeEnvironment.getApplication()
        // Seeded random bytes make the file's content the same on every run.
        val apk = File.createTempFile("synoza-0.3.7-", ".apk").apply { deleteOnExit(); writeBytes(Random(7).nextBytes(200_000)) }
        Portal.publish(apk, 14, "0.3.7")
        // The host's package parser and installed signatures (Robolectric can't read an APK's)
        val packages = shadowOf(app.packageManager)
        // The package info is registered for the path the download is written to, with the
        // installed package's signature, so the check sees the same package and signer.
        @Suppress("DEPRECATION")
        packages.setPackageArchiveInfo(File(app.cacheDir, "updates/update.part").path, PackageInfo().apply {
            packageName = app.packageName; versionCode = 14; versionName = "0.3.7"; signatures = arrayOf(Signature("5a"))
        })
        @Suppress("DEPRECATION")
        packages.getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(Signature("5a"))

        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = screen.get()
        // Waits for the update dialog, accepts it and returns the activity the updater then
        // starts.
        fun install(): Intent {
            settle { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
            (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            settle { shadowOf(activity).peekNextStartedActivity() != null }
            return shadowOf(activity).nextStartedActivity
        }
        // Without permission to install packages, accepting leads to the settings screen first.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, install().action)
        packages.setCanRequestPackageInstalls(true)
        // Pausing and resuming makes the updater offer the build again.
        screen.pause().resume()
        val install = install()
        assertEquals(Intent.ACTION_VIEW, install.action)
        // The build is served through the app's content provider under updates/update.apk.
        assertEquals("content://app.synoza.client.updates/updates/update.apk", install.data.toString())
        // The offered file holds exactly the published bytes.
        assertArrayEquals(apk.readBytes(), activity.contentResolver.openInputStream(install.data!!)!!.use { it.readBytes() })

        Portal.publish(apk, 14, "0.3.7")
        // Rewriting the file after publishing makes the download differ from what was published,
        // so the next launch ends in the retry toast instead of a dialog.
        apk.writeBytes(Random(8).nextBytes(200_000))
        launch()
        settle { ShadowToast.getTextOfLatestToast() == "自动更新暂未完成，下次打开会重试" }
    }
}
