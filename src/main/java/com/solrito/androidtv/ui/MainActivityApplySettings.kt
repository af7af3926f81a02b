/*
 * Saves the dialog's settings, refreshes the form and device summary, then resumes playlist
 * polling or stops playback for registration, dismissing the dialog last.
 */
package com.solrito.androidtv.ui

import androidx.appcompat.app.AlertDialog

internal suspend fun MainActivity.applySettings(
    companyCode: String,
    refreshSeconds: Int,
    dialog: AlertDialog,
) {
    settings = repository.saveSettings(
        companyCode = companyCode,
        refreshSeconds = refreshSeconds,
    )
    binding.companyCodeInput.setText(settings.companyCode)
    updateDeviceSummary()
    // Decided from the freshly saved settings returned by the repository, not the previous ones.
    if (settings.isRegistrationCurrent) {
        showStatus("Settings saved. Refreshing playback loop...")
        startPlaylistPolling()
        hideRegistration()
    } else {
        stopPlaybackSession()
        showRegistration("Settings saved. Register this TV to continue.")
    }
    dialog.dismiss()
}
