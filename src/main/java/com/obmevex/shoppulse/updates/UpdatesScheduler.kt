/*
 * Queues background update checks with WorkManager, each running UpdateCheckWorker with the
 * trimmed manifest URL and the autoDownload flag as input data, and each waiting for a connected
 * network. Unique work names keep at most one one-off check and one hourly periodic check at a
 * time, so calling a schedule method again replaces or updates the existing entry instead of
 * adding another.
 */
package com.obmevex.shoppulse.updates

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object UpdatesScheduler {
    private const val PERIODIC_WORK_NAME = "ShopPulseUpdateCheck"
    private const val IMMEDIATE_WORK_NAME = "ShopPulseUpdateCheckNow"

    @JvmStatic
    fun scheduleImmediateCheck(context: Context, manifestUrl: String, autoDownload: Boolean) {
        // A blank URL queues nothing and leaves existing work alone, whereas
        // schedulePeriodicChecks cancels in that case.
        if (manifestUrl.trim().isBlank()) return

        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val input = Data.Builder()
            .putString(UpdateCheckWorker.KEY_MANIFEST_URL, manifestUrl.trim())
            .putBoolean(UpdateCheckWorker.KEY_AUTO_DOWNLOAD, autoDownload)
            .build()

        val request = OneTimeWorkRequestBuilder<UpdateCheckWorker>()
            .setConstraints(constraints)
            .setInputData(input)
            .build()

        // REPLACE cancels a pending or running one-off check under this name and enqueues the new
        // one, so the latest options win.
        WorkManager.getInstance(context).enqueueUniqueWork(
            IMMEDIATE_WORK_NAME,
            ExistingWorkPolicy.REPLACE,
            request
        )
    }

    @JvmStatic
    fun schedulePeriodicChecks(context: Context, manifestUrl: String, autoDownload: Boolean) {
        // If no manifest URL is configured, cancel any scheduled background work.
        if (manifestUrl.trim().isBlank()) {
            // Cancelling here means a blank URL also stops checks that an earlier call scheduled.
            WorkManager.getInstance(context).cancelUniqueWork(PERIODIC_WORK_NAME)
            return
        }

        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val input = Data.Builder()
            .putString(UpdateCheckWorker.KEY_MANIFEST_URL, manifestUrl.trim())
            .putBoolean(UpdateCheckWorker.KEY_AUTO_DOWNLOAD, autoDownload)
            .build()

        // Runs about once an hour while the network constraint holds; WorkManager does not promise
        // exact timing.
        val request = PeriodicWorkRequestBuilder<UpdateCheckWorker>(1, TimeUnit.HOURS)
            .setConstraints(constraints)
            .setInputData(input)
            .build()

        // UPDATE keeps the existing periodic entry under this name but applies the new input and
        // constraints, so repeated calls do not stack duplicate jobs.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            PERIODIC_WORK_NAME,
            ExistingPeriodicWorkPolicy.UPDATE,
            request
        )
    }

    @JvmStatic
    fun cancel(context: Context) {
        // Only the periodic name is cancelled; a one-off check already queued still runs.
        WorkManager.getInstance(context).cancelUniqueWork(PERIODIC_WORK_NAME)
    }
}
