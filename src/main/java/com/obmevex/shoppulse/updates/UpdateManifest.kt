/*
 * Holds the fields of an update manifest parsed from JSON, with absent values turned into null so
 * callers can test for them.
 */
package com.obmevex.shoppulse.updates

import org.json.JSONObject

data class UpdateManifest(
    val packageName: String?,
    val versionName: String?,
    val versionCode: Long?,
    val apkUrl: String?,
    val sha256: String?,
    val publishedAt: String?,
    val forceUpdate: Boolean
) {
    companion object {
        /**
         * Missing or blank strings become null. A missing or negative versionCode becomes null
         * through the -1 default, and forceUpdate defaults to false.
         */
        fun fromJson(json: JSONObject): UpdateManifest = UpdateManifest(
            packageName = json.optStringOrNull("packageName"),
            versionName = json.optStringOrNull("versionName"),
            versionCode = json.optLong("versionCode", -1L).let { if (it < 0) null else it },
            apkUrl = json.optStringOrNull("apkUrl"),
            sha256 = json.optStringOrNull("sha256"),
            publishedAt = json.optStringOrNull("publishedAt"),
            forceUpdate = json.optBoolean("forceUpdate", false)
        )

        private fun JSONObject.optStringOrNull(key: String): String? {
            // The value is trimmed before the test, so a value made only of spaces also becomes
            // null.
            val v = optString(key, "").trim()
            return if (v.isBlank()) null else v
        }
    }
}
