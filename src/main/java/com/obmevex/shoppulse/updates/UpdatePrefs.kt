/*
 * Persists updater state in a private SharedPreferences file as two groups of keys: the result of
 * the last periodic check, and the details of a downloaded APK. Each setter writes its whole group
 * in one editor and applies it, and clearDownloadedUpdate removes only the download group. Getters
 * turn the stored sentinels back into null. A nullable version code is written as -1, and any
 * negative value reads back as null, while 0 stays a valid code.
 */
package com.obmevex.shoppulse.updates

import android.content.Context
import android.content.SharedPreferences
import java.time.Instant

object UpdatePrefs {
    private const val PREFS_NAME = "updater_status"

    /**
     * Every accessor fetches the preferences by name on each call; Android caches the instance per
     * name, so this does not reread the file each time.
     */
    fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private const val KEY_UPDATE_AVAILABLE = "updateAvailable"
    private const val KEY_FORCE_UPDATE = "forceUpdate"
    private const val KEY_AVAILABLE_VERSION_CODE = "availableVersionCode"
    private const val KEY_AVAILABLE_VERSION_NAME = "availableVersionName"
    private const val KEY_LAST_CHECK_AT = "lastCheckAt"
    private const val KEY_LAST_ERROR = "lastError"
    private const val KEY_DOWNLOADED_APK_PATH = "downloadedApkPath"
    private const val KEY_DOWNLOADED_SHA256 = "downloadedSha256"
    private const val KEY_DOWNLOADED_VERSION_CODE = "downloadedVersionCode"
    private const val KEY_DOWNLOADED_VERSION_NAME = "downloadedVersionName"

    /**
     * All six check fields are overwritten together, so a null name or error replaces any earlier
     * value rather than keeping it. apply() updates the in-memory copy at once and writes to disk
     * in the background, so a read right after sees the new values.
     */
    fun setPeriodicStatus(
        context: Context,
        updateAvailable: Boolean,
        availableVersionCode: Long?,
        availableVersionName: String?,
        forceUpdate: Boolean,
        lastCheckAt: Instant,
        lastError: String?,
    ) {
        // A missing version code is stored as -1.
        prefs(context).edit()
            .putBoolean(KEY_UPDATE_AVAILABLE, updateAvailable)
            .putLong(KEY_AVAILABLE_VERSION_CODE, availableVersionCode ?: -1L)
            .putString(KEY_AVAILABLE_VERSION_NAME, availableVersionName)
            .putBoolean(KEY_FORCE_UPDATE, forceUpdate)
            .putLong(KEY_LAST_CHECK_AT, lastCheckAt.toEpochMilli())
            .putString(KEY_LAST_ERROR, lastError)
            .apply()
    }

    /**
     * Passing null to putString removes that key, so a null sha256 or versionName reads back as
     * null from its getter.
     */
    fun setDownloadedUpdate(
        context: Context,
        apkPath: String,
        sha256: String?,
        versionCode: Long?,
        versionName: String?,
    ) {
        prefs(context).edit()
            .putString(KEY_DOWNLOADED_APK_PATH, apkPath)
            .putString(KEY_DOWNLOADED_SHA256, sha256)
            .putLong(KEY_DOWNLOADED_VERSION_CODE, versionCode ?: -1L)
            .putString(KEY_DOWNLOADED_VERSION_NAME, versionName)
            .apply()
    }

    /**
     * The periodic-check keys are untouched, so the update-available status remains after the
     * download record is dropped.
     */
    fun clearDownloadedUpdate(context: Context) {
        prefs(context).edit()
            .remove(KEY_DOWNLOADED_APK_PATH)
            .remove(KEY_DOWNLOADED_SHA256)
            .remove(KEY_DOWNLOADED_VERSION_CODE)
            .remove(KEY_DOWNLOADED_VERSION_NAME)
            .apply()
    }

    /**
     * This returns false when no check has ever been stored.
     */
    fun getUpdateAvailable(context: Context): Boolean =
        prefs(context).getBoolean(KEY_UPDATE_AVAILABLE, false)

    fun getForceUpdate(context: Context): Boolean =
        prefs(context).getBoolean(KEY_FORCE_UPDATE, false)

    fun getAvailableVersionCode(context: Context): Long? {
        val code = prefs(context).getLong(KEY_AVAILABLE_VERSION_CODE, -1L)
        // The -1 written for a missing code maps back to null here.
        return if (code >= 0L) code else null
    }

    fun getAvailableVersionName(context: Context): String? =
        prefs(context).getString(KEY_AVAILABLE_VERSION_NAME, null)

    fun getLastCheckAtIso(context: Context): String? {
        val ms = prefs(context).getLong(KEY_LAST_CHECK_AT, -1L)
        // Zero is treated as unset as well as -1, so an epoch-zero check time also yields null;
        // otherwise Instant.toString gives an ISO-8601 UTC string ending in Z.
        if (ms <= 0L) return null
        return Instant.ofEpochMilli(ms).toString()
    }

    fun getLastError(context: Context): String? =
        prefs(context).getString(KEY_LAST_ERROR, null)

    fun getDownloadedApkPath(context: Context): String? =
        prefs(context).getString(KEY_DOWNLOADED_APK_PATH, null)

    fun getDownloadedSha256(context: Context): String? =
        prefs(context).getString(KEY_DOWNLOADED_SHA256, null)

    fun getDownloadedVersionCode(context: Context): Long? {
        val code = prefs(context).getLong(KEY_DOWNLOADED_VERSION_CODE, -1L)
        // This uses the same -1 sentinel as setDownloadedUpdate, and it also returns null after
        // clearDownloadedUpdate removes the key.
        return if (code >= 0L) code else null
    }

    fun getDownloadedVersionName(context: Context): String? =
        prefs(context).getString(KEY_DOWNLOADED_VERSION_NAME, null)
}
