/*
 * Exposes the app's self-update flow to the Capacitor web layer. Each method reads its options
 * from the call, fetches and parses a JSON manifest through UpdateNet and UpdateManifest, compares
 * the manifest's version code with the installed package's, and resolves a JSObject. UpdatePrefs
 * is the shared state: checks store availability, check time and error there, downloads store the
 * APK path and version, and getStatusObject reads it all back. Network work runs on
 * bridge.execute, and every APK is written to files/updates/update.apk. Installing needs a
 * download recorded first, and periodic checks are handed to UpdatesScheduler.
 */
package com.obmevex.shoppulse.updates

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.io.File
import java.time.Instant

@CapacitorPlugin(name = "Updates")
class UpdatesPlugin : Plugin() {

    /**
     * A non-null override is trimmed and returned even when that leaves it empty, so an override
     * of "  " yields "" and the callers' isBlank checks take their no-manifest branch; only a null
     * override falls through to the built-in URL.
     */
    private fun effectiveManifestUrl(overrideUrl: String?): String {
        overrideUrl?.trim()?.let { return it }

        // Without an override, the built-in manifest URL is used.
        return "https://updates.example/ShopPulse/Commercial/manifest.json"
    }

    @PluginMethod
    fun checkForUpdate(call: PluginCall) {
        // Options are read on the calling thread, before the work moves to the bridge's background
        // executor.
        val manifestUrl = effectiveManifestUrl(call.getString("manifestUrl"))

        bridge.execute {
            try {
                // With no manifest URL the call resolves a fixed "nothing available" result
                // instead of failing; apkUrl is left out of this shape.
                if (manifestUrl.isBlank()) {
                    val out = JSObject()
                    out.put("available", false)
                    out.put("versionCode", JSObject.NULL)
                    out.put("versionName", JSObject.NULL)
                    out.put("forceUpdate", false)
                    call.resolve(out)
                    return@execute
                }

                val json = UpdateNet.fetchJson(manifestUrl)
                val manifest = UpdateManifest.fromJson(json)

                // longVersionCode is the full 64-bit version code, so it compares directly with
                // the Long carried by the manifest.
                val installedVersionCode = context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode

                // A manifest without versionCode never counts as an update; with installed 41,
                // manifest 42 gives true, while manifest 41 or null gives false.
                val available = (manifest.versionCode != null) && (manifest.versionCode > installedVersionCode)

                val out = JSObject()
                out.put("available", available)
                out.put("versionCode", manifest.versionCode)
                out.put("versionName", manifest.versionName)
                out.put("forceUpdate", manifest.forceUpdate)
                out.put("apkUrl", manifest.apkUrl)
                call.resolve(out)
            } catch (e: Exception) {
                // Unlike checkNow, fetch or parse errors here reject the call and nothing is
                // stored in UpdatePrefs.
                call.reject(e.message ?: "checkForUpdate failed")
            }
        }
    }

    /**
     * "Check now" - query manifest now and notify if newer.
     * Optional: auto-download newest APK (background) if autoDownload=true.
     */
    @PluginMethod
    fun checkNow(call: PluginCall) {
        val manifestUrl = effectiveManifestUrl(call.getString("manifestUrl"))
        // autoDownload defaults to true when the option is absent.
        val autoDownload = call.getBoolean("autoDownload") ?: true

        bridge.execute {
            try {
                // One timestamp, taken before the fetch, is stored as lastCheckAt on the success
                // and no-URL paths.
                val now = Instant.now()
                if (manifestUrl.isBlank()) {
                    UpdatePrefs.setPeriodicStatus(
                        context = context,
                        updateAvailable = false,
                        availableVersionCode = null,
                        availableVersionName = null,
                        forceUpdate = false,
                        lastCheckAt = now,
                        lastError = "No manifest URL configured"
                    )
                    // Clear any notifications
                    UpdateNotifier.clear(context)
                    // The result is always read back from UpdatePrefs, so the caller sees the same
                    // stored state that background checks write.
                    call.resolve(getStatusObject())
                    return@execute
                }

                val json = UpdateNet.fetchJson(manifestUrl)
                val manifest = UpdateManifest.fromJson(json)

                val installedCode = context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode
                val updateAvailable = (manifest.versionCode != null && manifest.versionCode > installedCode)

                // Store status
                UpdatePrefs.setPeriodicStatus(
                    context = context,
                    updateAvailable = updateAvailable,
                    availableVersionCode = manifest.versionCode,
                    availableVersionName = manifest.versionName,
                    forceUpdate = manifest.forceUpdate,
                    lastCheckAt = now,
                    lastError = null
                )

                // When the installed build is current, any leftover update notification is
                // removed.
                if (!updateAvailable) {
                    UpdateNotifier.clear(context)
                    call.resolve(getStatusObject())
                    return@execute
                }

                // Optional: auto-download newest APK
                if (autoDownload) {
                    // downloadFromManifest may return without downloading when the same version is
                    // already on disk.
                    try {
                        downloadFromManifest(manifest)
                    } catch (e: Exception) {
                        // A failed download does not lose update availability.
                    }
                }

                // This reflects whatever APK path UpdatePrefs holds, whether it was written just
                // now or by an earlier download.
                val hasDownloadedApk = !UpdatePrefs.getDownloadedApkPath(context).isNullOrBlank()
                UpdateNotifier.showUpdateAvailable(context, manifest.versionName, manifest.versionCode, manifest.forceUpdate, hasDownloadedApk)

                call.resolve(getStatusObject())
            } catch (e: Exception) {
                // Any failure in fetch, parse or storage resets the stored status to no update
                // with the error message, and the call still resolves, so callers read lastError
                // instead of handling a rejection.
                UpdatePrefs.setPeriodicStatus(
                    context = context,
                    updateAvailable = false,
                    availableVersionCode = null,
                    availableVersionName = null,
                    forceUpdate = false,
                    lastCheckAt = Instant.now(),
                    lastError = e.message ?: "Unknown error"
                )
                call.resolve(getStatusObject())
            }
        }
    }

    @PluginMethod
    fun ensureUnknownSourcesPermission(call: PluginCall) {
        try {
            // Before Android O (API 26) installing from unknown sources is not a per-app setting,
            // so granted is reported as true.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val can = context.packageManager.canRequestPackageInstalls()
                if (!can) {
                    // NEW_TASK is required because the plugin's context is not necessarily an
                    // Activity.
                    val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                        data = Uri.parse("package:" + context.packageName)
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    context.startActivity(intent)
                }
                val out = JSObject()
                // granted reflects the state before the settings screen opened, so a caller must
                // ask again after the user returns.
                out.put("granted", can)
                call.resolve(out)
                return
            }
            val out = JSObject()
            out.put("granted", true)
            call.resolve(out)
        } catch (e: Exception) {
            // Any failure, such as no activity handling the settings intent, is reported as not
            // granted rather than as a rejection.
            val out = JSObject()
            out.put("granted", false)
            call.resolve(out)
        }
    }

    /**
     * Download update APK now (based on manifest), but do not install.
     * Returns downloaded=true when a local APK is ready.
     */
    @PluginMethod
    fun downloadUpdate(call: PluginCall) {
        val manifestUrl = effectiveManifestUrl(call.getString("manifestUrl"))
        bridge.execute {
            try {
                if (manifestUrl.isBlank()) {
                    call.reject("No manifest URL configured")
                    return@execute
                }
                val json = UpdateNet.fetchJson(manifestUrl)
                val manifest = UpdateManifest.fromJson(json)
                // A null or whitespace apkUrl becomes "" so one blank check covers both.
                val apkUrl = (manifest.apkUrl?.trim() ?: "")
                if (apkUrl.isBlank()) {
                    call.reject("Manifest missing apkUrl")
                    return@execute
                }

                // Lowercased to match the hex digest compared in downloadToFileAndPersist; null
                // means no hash is checked.
                val expectedSha = manifest.sha256?.lowercase()
                val dir = File(context.filesDir, "updates").apply { mkdirs() }
                // This path always downloads and overwrites any existing update.apk, without the
                // same-version skip used by checkNow.
                val dest = File(dir, "update.apk")

                downloadToFileAndPersist(dest, apkUrl, expectedSha, manifest.versionCode, manifest.versionName)

                val out = JSObject()
                out.put("downloaded", true)
                call.resolve(out)
            } catch (e: Exception) {
                call.reject(e.message ?: "downloadUpdate failed")
            }
        }
    }

    /**
     * Launches the system installer for the downloaded APK.
     */
    @PluginMethod
    fun installDownloadedUpdate(call: PluginCall) {
        try {
            // The path is only recorded after a completed download; null or blank means nothing is
            // ready.
            val path = UpdatePrefs.getDownloadedApkPath(context)
            if (path.isNullOrBlank()) {
                val out = JSObject()
                out.put("started", false)
                call.resolve(out)
                return
            }
            val file = File(path)
            if (!file.exists()) {
                // A recorded path whose file is gone is cleared, so later status reports no
                // downloaded APK.
                UpdatePrefs.clearDownloadedUpdate(context)
                val out = JSObject()
                out.put("started", false)
                call.resolve(out)
                return
            }

            // The authority must match a FileProvider declared in the app manifest whose paths
            // cover files/updates, otherwise getUriForFile throws and the catch reports
            // started=false.
            val authority = context.packageName + ".fileprovider"
            val apkUri: Uri = FileProvider.getUriForFile(context, authority, file)

            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(apkUri, "application/vnd.android.package-archive")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // The read grant lets the system installer open the content URI without any direct
                // file access.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            context.startActivity(intent)

            val out = JSObject()
            out.put("started", true)
            // started only means the installer activity was launched, not that the install
            // finished.
            call.resolve(out)
        } catch (e: Exception) {
            val out = JSObject()
            out.put("started", false)
            call.resolve(out)
        }
    }

    @PluginMethod
    fun startPeriodicChecks(call: PluginCall) {
        // Runs on the calling thread, since it only schedules work.
        val manifestUrl = effectiveManifestUrl(call.getString("manifestUrl"))
        val autoDownload = call.getBoolean("autoDownload") ?: true

        if (manifestUrl.isBlank()) {
            UpdatesScheduler.cancel(context)
            // A blank URL both cancels background checks and resets the stored status, leaving
            // lastError null rather than an error message.
            UpdatePrefs.setPeriodicStatus(
                context = context,
                updateAvailable = false,
                availableVersionCode = null,
                availableVersionName = null,
                forceUpdate = false,
                lastCheckAt = Instant.now(),
                lastError = null
            )
            val out = JSObject()
            out.put("scheduled", false)
            call.resolve(out)
            return
        }

        UpdatesScheduler.schedulePeriodicChecks(context, manifestUrl, autoDownload)
        val out = JSObject()
        out.put("scheduled", true)
        call.resolve(out)
    }

    @PluginMethod
    fun cancelPeriodicChecks(call: PluginCall) {
        // Only periodic work is cancelled, and cancelled is reported true without checking whether
        // anything was scheduled.
        UpdatesScheduler.cancel(context)
        val out = JSObject()
        out.put("cancelled", true)
        call.resolve(out)
    }

    @PluginMethod
    fun getPeriodicStatus(call: PluginCall) {
        call.resolve(getStatusObject())
    }

    /**
     * Each field is read fresh from UpdatePrefs, giving a snapshot of the last stored check and
     * download.
     */
    private fun getStatusObject(): JSObject {
        val out = JSObject()
        out.put("updateAvailable", UpdatePrefs.getUpdateAvailable(context))
        out.put("availableVersionCode", UpdatePrefs.getAvailableVersionCode(context))
        out.put("availableVersionName", UpdatePrefs.getAvailableVersionName(context))
        out.put("forceUpdate", UpdatePrefs.getForceUpdate(context))
        out.put("lastCheckAt", UpdatePrefs.getLastCheckAtIso(context))
        out.put("lastError", UpdatePrefs.getLastError(context))
        out.put("downloadedApkPath", UpdatePrefs.getDownloadedApkPath(context))
        out.put("downloadedVersionCode", UpdatePrefs.getDownloadedVersionCode(context))
        out.put("downloadedVersionName", UpdatePrefs.getDownloadedVersionName(context))
        return out
    }

    /**
     * Background download used by checkNow; a manifest without apkUrl quietly downloads nothing.
     */
    private fun downloadFromManifest(manifest: UpdateManifest) {
        val url = (manifest.apkUrl?.trim() ?: "")
        if (url.isBlank()) return
        val expectedSha256 = manifest.sha256?.trim()?.lowercase()

        val dir = File(context.filesDir, "updates")
        dir.mkdirs()
        val file = File(dir, "update.apk")

        // If we've already downloaded this exact versionCode, skip re-download.
        val downloadedVc = UpdatePrefs.getDownloadedVersionCode(context)
        // Skips only when the file exists and both version codes are known and equal; a recorded
        // 42 with manifest 42 skips, while manifest 43 or a null code downloads again.
        if (file.exists() && downloadedVc != null && manifest.versionCode != null && downloadedVc == manifest.versionCode) {
            return
        }

        downloadToFileAndPersist(file, url, expectedSha256, manifest.versionCode, manifest.versionName)
    }

    private fun downloadToFileAndPersist(
        dest: File,
        apkUrl: String,
        expectedSha256Lower: String?,
        versionCode: Long?,
        versionName: String?
    ) {
        // The file is written in place at dest before any verification.
        UpdateNet.downloadToFile(apkUrl, dest)
        // With no expected hash the download is recorded without verification.
        if (!expectedSha256Lower.isNullOrBlank()) {
            val got = UpdateNet.sha256Hex(dest).lowercase()
            if (got != expectedSha256Lower) {
                // On a mismatch the file is removed and the download is not recorded; the
                // exception reaches the caller's catch block.
                dest.delete()
                throw IllegalStateException("Downloaded APK sha256 mismatch")
            }
        }
        // Prefs are written only after the download and hash check succeed, so a recorded path
        // means a complete APK.
        UpdatePrefs.setDownloadedUpdate(
            context = context,
            apkPath = dest.absolutePath,
            sha256 = expectedSha256Lower,
            versionCode = versionCode,
            versionName = versionName
        )
    }
}
