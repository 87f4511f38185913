/*
 * Runs a background update check: it reads a manifest URL from the worker input, fetches and
 * parses the JSON manifest, compares its version code with the installed one, and records the
 * result through UpdatePrefs. When a newer build exists and auto-download is on, it fetches the
 * APK into app-private storage. It keeps the APK only if the SHA-256 matches when one is given,
 * and the package name and signing certificates match; it then records the APK. Finally it shows
 * or clears the update notification. Every path returns success, so failures end up in the stored
 * status rather than in WorkManager retries.
 */
package com.obmevex.shoppulse.updates

import android.content.Context
import android.content.pm.PackageManager
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import java.io.File
import java.time.Instant
import java.util.Locale

class UpdateCheckWorker(appContext: Context, params: WorkerParameters) : CoroutineWorker(appContext, params) {

    companion object {
        const val KEY_MANIFEST_URL = "manifestUrl"
        const val KEY_AUTO_DOWNLOAD = "autoDownload"
    }

    override suspend fun doWork(): Result {
        // The value is trimmed and null becomes empty, so a missing, null or whitespace-only value
        // all take the blank branch below.
        val manifestUrl = inputData.getString(KEY_MANIFEST_URL)?.trim().orEmpty()
        // A missing key means auto-download is on.
        val autoDownload = inputData.getBoolean(KEY_AUTO_DOWNLOAD, true)

        // With no URL, the stored status is reset to no update with an error message and any
        // notification is cleared; this counts as success.
        if (manifestUrl.isBlank()) {
            UpdatePrefs.setPeriodicStatus(
                applicationContext,
                updateAvailable = false,
                availableVersionCode = null,
                availableVersionName = null,
                forceUpdate = false,
                lastCheckAt = Instant.now(),
                lastError = "No manifest URL configured"
            )
            UpdateNotifier.clear(applicationContext)
            return Result.success()
        }

        return try {
            val manifest = UpdateManifest.fromJson(UpdateNet.fetchJson(manifestUrl))

            val installedVersion = applicationContext.packageManager
                .getPackageInfo(applicationContext.packageName, 0)
                .longVersionCode

            // A null version code (missing or negative in the manifest) counts as no update.
            // Example: manifest 42 against installed 41 gives true; 41 against 41 gives false.
            val available = manifest.versionCode?.let { it > installedVersion } ?: false

            // The status is written before any download, so the check result is kept even if the
            // download fails.
            UpdatePrefs.setPeriodicStatus(
                applicationContext,
                updateAvailable = available,
                availableVersionCode = manifest.versionCode,
                availableVersionName = manifest.versionName,
                forceUpdate = manifest.forceUpdate,
                lastCheckAt = Instant.now(),
                lastError = null
            )

            if (!available) {
                UpdateNotifier.clear(applicationContext)
                return Result.success()
            }

            // Download errors, including the hash and signature rejections thrown by
            // maybeDownload, are swallowed here so the notification still appears.
            if (autoDownload) {
                try {
                    maybeDownload(manifest)
                } catch (_: Exception) {
                }
            }

            // This reads the stored path rather than a result of this run, so a download recorded
            // earlier also counts as downloaded.
            val downloaded = !UpdatePrefs.getDownloadedApkPath(applicationContext).isNullOrBlank()
            UpdateNotifier.showUpdateAvailable(
                applicationContext,
                manifest.versionName,
                manifest.versionCode,
                manifest.forceUpdate,
                downloaded
            )

            Result.success()
        } catch (e: Exception) {
            UpdatePrefs.setPeriodicStatus(
                applicationContext,
                updateAvailable = false,
                availableVersionCode = null,
                availableVersionName = null,
                forceUpdate = false,
                lastCheckAt = Instant.now(),
                lastError = e.message ?: "Unknown error"
            )
            // This still returns success, so WorkManager does not retry this run; the error is
            // only visible through the stored status.
            Result.success()
        }
    }

    /**
     * Leaves a verified copy of the manifest's APK at filesDir/updates/update.apk and records it
     * in UpdatePrefs. It returns quietly when the manifest has no APK URL and throws through
     * error() when verification fails. The file name is fixed, so each download replaces the
     * previous one.
     */
    private fun maybeDownload(manifest: UpdateManifest) {
        val apkUrl = manifest.apkUrl?.trim().orEmpty()
        if (apkUrl.isBlank()) return

        // Lowercased so it compares equal to sha256Hex output whatever case the manifest uses.
        val expectedHash = manifest.sha256?.trim()?.lowercase(Locale.ROOT)
        val updatesDir = File(applicationContext.filesDir, "updates").apply { mkdirs() }
        val apkFile = File(updatesDir, "update.apk")

        // An existing file is reused without downloading only when a hash is known and both the
        // hash and the signature checks pass. Otherwise the APK is downloaded again over it.
        if (apkFile.exists() && !expectedHash.isNullOrBlank()) {
            val actualHash = UpdateNet.sha256Hex(apkFile).lowercase(Locale.ROOT)
            if (actualHash == expectedHash && isSignedLikeInstalledApp(apkFile)) {
                UpdatePrefs.setDownloadedUpdate(
                    applicationContext,
                    apkPath = apkFile.absolutePath,
                    sha256 = expectedHash,
                    versionCode = manifest.versionCode,
                    versionName = manifest.versionName
                )
                return
            }
        }

        UpdateNet.downloadToFile(apkUrl, apkFile)

        // The hash check is skipped when the manifest gives no hash. On a mismatch the file is
        // deleted so it is not reused on a later run.
        if (!expectedHash.isNullOrBlank()) {
            val actualHash = UpdateNet.sha256Hex(apkFile).lowercase(Locale.ROOT)
            if (actualHash != expectedHash) {
                apkFile.delete()
                error("Downloaded APK sha256 mismatch")
            }
        }

        if (!isSignedLikeInstalledApp(apkFile)) {
            apkFile.delete()
            error("Downloaded APK package or signing certificate does not match installed app")
        }

        UpdatePrefs.setDownloadedUpdate(
            applicationContext,
            apkPath = apkFile.absolutePath,
            sha256 = expectedHash,
            versionCode = manifest.versionCode,
            versionName = manifest.versionName
        )
    }

    /**
     * Returns true only when the archive parses, declares this app's package name and contains
     * every current signer of the installed app. For a single-signer archive its certificate
     * history is used, so an APK on a rotated key whose lineage includes the installed certificate
     * passes. An empty installed signer set yields false.
     */
    private fun isSignedLikeInstalledApp(apkFile: File): Boolean {
        val pm = applicationContext.packageManager
        val archive = pm.getPackageArchiveInfo(apkFile.absolutePath, PackageManager.GET_SIGNING_CERTIFICATES)
            ?: return false
        if (archive.packageName != applicationContext.packageName) return false
        val archiveInfo = archive.signingInfo ?: return false
        val archiveSigners = (if (archiveInfo.hasMultipleSigners()) archiveInfo.apkContentsSigners
            else archiveInfo.signingCertificateHistory)?.toSet().orEmpty()
        val installedSigners = pm.getPackageInfo(applicationContext.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
            .signingInfo?.apkContentsSigners?.toSet().orEmpty()
        return installedSigners.isNotEmpty() && archiveSigners.containsAll(installedSigners)
    }

}
