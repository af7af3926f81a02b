/*
 * Update manifest mapped from snake_case keys; version code and APK URL are required, and the
 * version name and notes may be null.
 */
package com.solrito.androidtv.data.model

import com.squareup.moshi.Json

data class AppUpdateManifest(
    @Json(name = "version_code") val versionCode: Long,
    @Json(name = "version_name") val versionName: String? = null,
    @Json(name = "apk_url") val apkUrl: String,
    val notes: String? = null
)
