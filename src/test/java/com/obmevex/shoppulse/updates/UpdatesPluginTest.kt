/*
 * Drives each Updates plugin method through the bridge as the web layer would. Each test checks
 * the reply together with its side effects: the apk written under updates, UpdatePrefs as seen
 * through getPeriodicStatus, notifications and started activities. Each test builds its manifest
 * on the local server with serveManifest, so availability is judged by version codes such as 1, 2
 * and 3 against the installed app.
 */
package com.obmevex.shoppulse.updates

import android.app.Notification
import android.content.Intent
import android.provider.Settings
import com.obmevex.shoppulse.AppTest
import com.obmevex.shoppulse.MainActivity
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class UpdatesPluginTest : AppTest() {
    private fun options(manifestUrl: String, autoDownload: Boolean = true) =
        JSONObject().put("manifestUrl", manifestUrl).put("autoDownload", autoDownload)

    @Test
    fun checkForUpdateComparesWithTheInstalledVersionAndRejectsAFailedFetch() {
        val data = call("checkForUpdate", options(serveManifest(2, apk))).getJSONObject("data")
        assertTrue(data.getBoolean("available"))
        assertEquals(2, data.getLong("versionCode"))
        assertEquals("2.0", data.getString("versionName"))
        assertEquals(url("/update.apk"), data.getString("apkUrl"))

        served["/bare.json"] = "{}".toByteArray()
        // An empty manifest reads as no update, while a 404 rejects the call, so success is false.
        assertFalse(call("checkForUpdate", options(url("/bare.json"))).getJSONObject("data").getBoolean("available"))
        assertFalse(call("checkForUpdate", options(url("/missing.json"))).getBoolean("success"))
    }

    @Test
    fun checkNowRecordsDownloadsAndNotifies() {
        val status = call("checkNow", options(serveManifest(2, apk))).getJSONObject("data")
        assertTrue(status.getBoolean("updateAvailable"))
        assertEquals(2, status.getLong("availableVersionCode"))
        assertEquals(apkFile.absolutePath, status.getString("downloadedApkPath"))
        assertArrayEquals(apk, apkFile.readBytes())
        // checkNow resolves with the same status object that getPeriodicStatus returns afterwards.
        assertEquals(status.toString(), call("getPeriodicStatus").getJSONObject("data").toString())

        val notification = notifications.single()
        assertEquals("Update available", notification.extras.getString("android.title"))
        assertEquals("2.0 (code 2)", notification.extras.getString("android.text"))
        assertEquals("Open Settings", notification.actions.single().title)
        // Tapping the notification and tapping its action both open MainActivity with openSettings
        // set.
        for (pending in listOf(notification.contentIntent, notification.actions.single().actionIntent)) {
            val intent = shadowOf(pending).savedIntent
            assertEquals(MainActivity::class.java.name, intent.component?.className)
            assertTrue(intent.getBooleanExtra("openSettings", false))
        }

        // A forced update replaces the single notice with an ongoing one titled as required, even
        // without a download.
        call("checkNow", options(serveManifest(3, apk, force = true), autoDownload = false))
        val forced = notifications.single()
        assertEquals("Update required", forced.extras.getString("android.title"))
        assertTrue(forced.flags and Notification.FLAG_ONGOING_EVENT != 0)
    }

    @Test
    fun checkNowClearsTheNoticeWhenNotNewerAndRecordsFailures() {
        call("checkNow", options(serveManifest(2)))
        assertEquals(1, notifications.size)
        // Version 1 is not newer, so the earlier notice is removed.
        val status = call("checkNow", options(serveManifest(1))).getJSONObject("data")
        assertFalse(status.getBoolean("updateAvailable"))
        assertTrue(notifications.isEmpty())

        // A blank URL is stored as lastError and is not a rejection.
        assertEquals("No manifest URL configured",
            call("checkNow", options(" ")).getJSONObject("data").getString("lastError"))
        assertTrue(call("checkNow", options(url("/missing.json"))).getJSONObject("data").has("lastError"))
    }

    @Test
    fun downloadUpdateChecksTheApkAndItsSha256() {
        assertTrue(call("downloadUpdate", options(serveManifest(2, apk))).getJSONObject("data").getBoolean("downloaded"))
        assertArrayEquals(apk, apkFile.readBytes())
        assertEquals(apkFile.absolutePath, call("getPeriodicStatus").getJSONObject("data").getString("downloadedApkPath"))
        apkFile.delete()

        // A wrong digest rejects the call and deletes the file.
        val mismatch = call("downloadUpdate", options(serveManifest(2, apk, sha = "00")))
        assertEquals("Downloaded APK sha256 mismatch", mismatch.getJSONObject("error").getString("message"))
        assertFalse(apkFile.exists())

        val noApk = call("downloadUpdate", options(serveManifest(2)))
        assertEquals("Manifest missing apkUrl", noApk.getJSONObject("error").getString("message"))
    }

    @Test
    fun installDownloadedUpdateStartsTheInstallerOrClearsAStaleRecord() {
        call("downloadUpdate", options(serveManifest(2, apk)))
        assertTrue(call("installDownloadedUpdate").getJSONObject("data").getBoolean("started"))
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The installer gets a FileProvider content URI under the updates root, with read
        // permission granted.
        assertEquals("content://com.obmevex.shoppulse.fileprovider/updates/update.apk", intent.data.toString())
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        apkFile.delete()
        // Once the file is gone, the call reports not started and drops downloadedApkPath from the
        // status.
        assertFalse(call("installDownloadedUpdate").getJSONObject("data").getBoolean("started"))
        assertFalse(call("getPeriodicStatus").getJSONObject("data").has("downloadedApkPath"))
    }

    @Test
    fun ensureUnknownSourcesPermissionOpensTheSettingsUntilGranted() {
        assertFalse(call("ensureUnknownSourcesPermission").getJSONObject("data").getBoolean("granted"))
        // Without permission, the call resolves with granted false and opens the app's own
        // unknown-sources page.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.action)
        assertEquals("package:com.obmevex.shoppulse", intent.dataString)

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        assertTrue(call("ensureUnknownSourcesPermission").getJSONObject("data").getBoolean("granted"))
        // Once permission is granted, the settings screen is not opened again.
        assertEquals(null, shadowOf(app).nextStartedActivity)
    }
}
