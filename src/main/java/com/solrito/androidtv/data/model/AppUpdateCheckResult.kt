/*
 * Pairs an update-available flag with an optional manifest, which is null by default.
 */
package com.solrito.androidtv.data.model

data class AppUpdateCheckResult(
    val updateAvailable: Boolean,
    val manifest: AppUpdateManifest? = null
)
