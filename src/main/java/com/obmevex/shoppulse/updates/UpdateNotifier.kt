/*
 * Posts and removes a single update notification under one fixed id, so each new post replaces the
 * one already shown. showUpdateAvailable calls ensureChannel first, so the channel exists on API
 * 26+ before anything is posted. It then builds the title and body from the version fields and
 * attaches a tap target that opens MainActivity with the openSettings extra. clear cancels the
 * same id.
 */
package com.obmevex.shoppulse.updates

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.obmevex.shoppulse.MainActivity
import com.obmevex.shoppulse.R

object UpdateNotifier {
    /**
     * Shared by showUpdateAvailable and clear, so clear removes whatever was last posted.
     */
    private const val NOTIFICATION_ID = 23001
    private const val CHANNEL_ID = "software_updates"

    fun ensureChannel(context: Context) {
        // Notification channels exist only from API 26, so older devices skip this; there,
        // importance comes from setPriority on the builder.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // An existing channel is left as it is, so repeated calls do only one lookup.
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Software updates",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "ShopPulse update notifications"
        }
        manager.createNotificationChannel(channel)
    }

    fun showUpdateAvailable(
        context: Context,
        availableVersionName: String?,
        availableVersionCode: Long?,
        forceUpdate: Boolean,
        @Suppress("UNUSED_PARAMETER") hasDownloadedApk: Boolean,
    ) {
        ensureChannel(context)
        val title = if (forceUpdate) "Update required" else "Update available"
        // For example, name "2.1.0" with code 42 gives "2.1.0 (code 42)", code alone gives "(code
        // 42)", and neither gives the fallback text; a blank name is skipped.
        val body = buildString {
            if (!availableVersionName.isNullOrBlank()) append(availableVersionName)
            if (availableVersionCode != null) {
                // The separator is added only when a name was appended before the code.
                if (isNotEmpty()) append(" ")
                append("(code ")
                append(availableVersionCode)
                append(")")
            }
        }.ifBlank {
            "A newer version is available"
        }

        val openIntent = Intent(context, MainActivity::class.java).apply {
            putExtra("openSettings", true)
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
            )
        }
        // Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse one PendingIntent and
        // refresh its extras.
        val pendingOpen = PendingIntent.getActivity(
            context,
            0,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        // With forceUpdate the notification is ongoing, so it cannot be swiped away, and
        // autoCancel false keeps it after a tap.
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(false)
            .setOngoing(forceUpdate)
            .setContentIntent(pendingOpen)

        // The action button fires the same intent as tapping the notification body.
        builder.addAction(0, "Open Settings", pendingOpen)

        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, builder.build())
    }

    fun clear(context: Context) {
        NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID)
    }
}
