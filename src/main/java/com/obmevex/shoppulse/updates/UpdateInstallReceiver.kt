/*
 * Handles the install-update broadcast by launching the system package installer on the APK path
 * stored in UpdatePrefs, shared through a FileProvider content URI. On Android 8.0 and later it
 * first checks permission to request installs. If that permission is missing, it opens this app's
 * unknown-sources settings instead and stops, so the broadcast has to arrive again before anything
 * installs. All exceptions are dropped.
 */
package com.obmevex.shoppulse.updates

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File

class UpdateInstallReceiver : BroadcastReceiver() {

    companion object {
        const val ACTION_INSTALL = "com.obmevex.shoppulse.action.INSTALL_UPDATE"
    }

    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action != ACTION_INSTALL) return

        try {
            val canInstall =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.packageManager.canRequestPackageInstalls()
                } else {
                    true
                }

            if (!canInstall && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val settingsIntent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                    data = Uri.parse("package:${context.packageName}")
                    // NEW_TASK is needed because the activity is started from a receiver's
                    // context, not from an activity.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(settingsIntent)
                return
            }

            val apkPath = UpdatePrefs.getDownloadedApkPath(context).orEmpty()
            if (apkPath.isBlank()) return

            val apkFile = File(apkPath)
            // A stored path whose file is gone is cleared, so the update check no longer reports
            // the update as downloaded.
            if (!apkFile.exists()) {
                UpdatePrefs.clearDownloadedUpdate(context)
                return
            }

            // The authority must match a FileProvider declared under that name whose paths cover
            // this file; otherwise getUriForFile throws and the exception is swallowed below.
            val uri: Uri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                apkFile
            )

            val installIntent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // Grants the installer read access to the content URI, since it cannot open the
                // app-private file directly.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            context.startActivity(installIntent)
        } catch (_: Exception) {
            // Best-effort; failures are ignored.
        }
    }
}
