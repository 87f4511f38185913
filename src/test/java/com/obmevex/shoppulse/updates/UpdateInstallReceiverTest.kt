/*
 * Sends broadcasts to UpdateInstallReceiver and checks which activity it starts for the downloaded
 * apk recorded in UpdatePrefs.
 */
package com.obmevex.shoppulse.updates

import android.content.Intent
import android.provider.Settings
import com.obmevex.shoppulse.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class UpdateInstallReceiverTest : AppTest() {
    /**
     * Broadcasts to this package, idles the main looper so the receiver runs, and returns the next
     * started activity or null.
     */
    private fun send(intent: Intent): Intent? {
        app.sendBroadcast(intent.setPackage(app.packageName))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        return shadowOf(app).nextStartedActivity
    }

    private val install = Intent(UpdateInstallReceiver.ACTION_INSTALL)

    @Test
    fun installBroadcastStartsTheInstallerOrAsksForPermission() {
        apkFile.apply { parentFile!!.mkdirs(); writeText("apk") }
        UpdatePrefs.setDownloadedUpdate(app, apkFile.absolutePath, null, 2, "2.0")

        // Installs start out not allowed, so the receiver opens the unknown-sources settings
        // instead.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, send(install)?.action)

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Any action other than ACTION_INSTALL starts nothing.
        assertNull(send(Intent(app, UpdateInstallReceiver::class.java).setAction("other")))
        val installer = send(install)!!
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)

        apkFile.delete()
        // With the file gone, nothing starts and the stale record is cleared.
        assertNull(send(install))
        assertNull(UpdatePrefs.getDownloadedApkPath(app))
    }
}
