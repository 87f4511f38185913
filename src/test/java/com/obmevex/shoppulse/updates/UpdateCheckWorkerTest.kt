/*
 * Exercises the background update check through WorkManager's test driver: scheduling, the
 * periodic and one-time work, and what the worker leaves behind in UpdatePrefs, the downloaded
 * file and the notifications. checkNow enqueues the one-time check, releases its network
 * constraint and waits on the main looper until the work finishes. archiveReadsAs fakes the
 * package manager so that the downloaded file's package name and signer can be set against those
 * of the installed app.
 */
package com.obmevex.shoppulse.updates

import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.obmevex.shoppulse.AppTest
import java.io.File
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class UpdateCheckWorkerTest : AppTest() {
    private val work get() = WorkManager.getInstance(app)
    /**
     * Non-null only because launch set up the test WorkManager.
     */
    private val driver get() = WorkManagerTestInitHelper.getTestDriver(app)!!

    /**
     * A signer list holding one certificate made from the given text.
     */
    private fun signers(cert: String) =
        SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(cert.toByteArray()))) }

    /** The installed app is signed by "release"; the downloaded archive reads as [pkg] signed by [cert]. */
    private fun archiveReadsAs(pkg: String, cert: String) {
        val pm = shadowOf(app.packageManager)
        pm.getInternalMutablePackageInfo(app.packageName).signingInfo = signers("release")
        pm.setPackageArchiveInfo(apkFile.absolutePath, PackageInfo().apply { packageName = pkg; signingInfo = signers(cert) })
    }

    /**
     * Exactly one unfinished entry must exist under the unique name, or single throws.
     */
    private fun pending(name: String) = work.getWorkInfosForUniqueWork(name).get().single { !it.state.isFinished }

    /** Runs the one-time check that UpdatesScheduler enqueues, once its network constraint is met. */
    private fun checkNow(manifestUrl: String, autoDownload: Boolean = true): WorkInfo {
        UpdatesScheduler.scheduleImmediateCheck(app, manifestUrl, autoDownload)
        val id = pending("ShopPulseUpdateCheckNow").id
        // Stands in for the network coming up, and the synchronous executor then runs the worker.
        driver.setAllConstraintsMet(id)
        return awaitMain("check did not finish") { work.getWorkInfoById(id).get()?.takeIf { it.state.isFinished } }
    }

    @Test
    fun periodicChecksRunHourlyOnANetworkUntilCancelled() {
        val options = JSONObject().put("manifestUrl", serveManifest(2)).put("autoDownload", false)
        assertTrue(call("startPeriodicChecks", options).getJSONObject("data").getBoolean("scheduled"))
        val info = pending("ShopPulseUpdateCheck")
        // Runs are one hour apart and happen only on a connected network.
        assertEquals(TimeUnit.HOURS.toMillis(1), info.periodicityInfo!!.repeatIntervalMillis)
        assertEquals(NetworkType.CONNECTED, info.constraints.requiredNetworkType)

        driver.setAllConstraintsMet(info.id)
        // A periodic run also needs its period delay marked as met before it runs.
        driver.setPeriodDelayMet(info.id)
        // The status is read field by field, so a read during the check can see its lastCheckAt
        // without its version code; the version code is read first.
        val status = awaitMain("periodic check did not run") {
            call("getPeriodicStatus").getJSONObject("data").takeIf { it.has("availableVersionCode") }
        }
        assertEquals(2, status.getLong("availableVersionCode"))
        assertTrue(status.getString("lastCheckAt").endsWith("Z"))

        assertTrue(call("cancelPeriodicChecks").getJSONObject("data").getBoolean("cancelled"))
        // Cancelling through the plugin cancels this same work entry.
        assertEquals(WorkInfo.State.CANCELLED, work.getWorkInfoById(info.id).get()!!.state)

        call("startPeriodicChecks", options)
        // A blank manifest URL schedules nothing and, as the next line checks, cancels the
        // periodic work started on the line above.
        assertFalse(call("startPeriodicChecks", options.put("manifestUrl", "")).getJSONObject("data").getBoolean("scheduled"))
        assertTrue(work.getWorkInfosForUniqueWork("ShopPulseUpdateCheck").get().all { it.state == WorkInfo.State.CANCELLED })
    }

    @Test
    fun immediateCheckRunsWithTheGivenUrlAndAutoDownload() {
        // With autoDownload off, the worker records the version and notifies, yet the apk path is
        // never requested.
        assertEquals(WorkInfo.State.SUCCEEDED, checkNow(serveManifest(2, apk), autoDownload = false).state)
        assertEquals(2L, UpdatePrefs.getAvailableVersionCode(app))
        assertNull(hits["/update.apk"])
        assertEquals(1, notifications.size)
    }

    @Test
    fun workerKeepsAnApkSignedLikeTheInstalledAppAndReusesIt() {
        archiveReadsAs(app.packageName, "release")
        checkNow(serveManifest(2, apk))
        assertEquals(apkFile.absolutePath, UpdatePrefs.getDownloadedApkPath(app))
        assertEquals(1, notifications.size)

        // With the record cleared and the apk no longer served, the next check finds the verified
        // file already on disk: its path comes back and the server still counts one apk request.
        UpdatePrefs.clearDownloadedUpdate(app)
        served.remove("/update.apk")
        checkNow(url("/manifest.json"))
        assertEquals(apkFile.absolutePath, UpdatePrefs.getDownloadedApkPath(app))
        assertEquals(1, hits["/update.apk"])
    }

    @Test
    fun aDownloadCutShortKeepsTheEarlierVerifiedApk() {
        archiveReadsAs(app.packageName, "release")
        checkNow(serveManifest(2, apk))
        // The second download is sent chunked and dropped. It is still requested, making two hits,
        // and the file from the first check stays as the recorded one.
        cut += "/update.apk"
        checkNow(serveManifest(3, "newer apk bytes".toByteArray()))
        assertEquals(2, hits["/update.apk"])
        assertArrayEquals(apk, File(UpdatePrefs.getDownloadedApkPath(app)!!).readBytes())
    }

    @Test
    fun workerDeletesAnApkThatFailsItsChecksAndStillNotifies() {
        // Each case fails one check: a different signer, a different package name, or a wrong
        // sha256.
        for ((pkg, cert, sha) in listOf(
            Triple(app.packageName, "other", null),
            Triple("com.example.other", "release", null),
            Triple(app.packageName, "release", "00"),
        )) {
            archiveReadsAs(pkg, cert)
            checkNow(serveManifest(2, apk, sha ?: sha256(apk)))
            assertFalse(apkFile.exists())
            assertNull(UpdatePrefs.getDownloadedApkPath(app))
            // Each case expects exactly one notification, so a failed verification still announces
            // the version.
            assertEquals(1, notifications.size)
        }
    }

    @Test
    fun workerRecordsAnUnreachableManifestWithoutRetrying() {
        // A 404 manifest still ends the work as succeeded, so WorkManager does not retry it, while
        // the error is kept in UpdatePrefs.
        assertEquals(WorkInfo.State.SUCCEEDED, checkNow(url("/missing.json")).state)
        assertNotNull(UpdatePrefs.getLastError(app))
    }
}
