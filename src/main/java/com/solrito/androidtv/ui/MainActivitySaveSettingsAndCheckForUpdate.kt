/*
 * Saves the company code and refresh interval from the dialog, then checks for an app update
 * unless the app was installed from the Play Store, where a notice is shown instead.
 */
package com.solrito.androidtv.ui

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText

internal suspend fun MainActivity.saveSettingsAndCheckForUpdate(
    companyCodeInput: TextInputEditText,
    refreshInput: TextInputEditText,
) {
    val companyCode = companyCodeInput.text?.toString().orEmpty().trim()
    // Out-of-range numbers are clamped, e.g. 10 becomes 30 and 5000 becomes 3600; empty or
    // non-numeric input keeps the current interval.
    val refreshSeconds = refreshInput.text?.toString()
        ?.toIntOrNull()
        ?.coerceIn(30, 3600)
        ?: settings.refreshSeconds

    settings = repository.saveSettings(
        companyCode = companyCode,
        refreshSeconds = refreshSeconds,
    )

    // Play Store installs return here, after the save, so no update check runs.
    if (isInstalledFromPlayStore()) {
        MaterialAlertDialogBuilder(this)
            .setTitle("Managed by Play Store")
            .setMessage("This installation is managed by Google Play. Use Play Store updates for this app.")
            .setPositiveButton(android.R.string.ok, null)
            .show()
        return
    }

    checkForAppUpdate(true)
}
