/*
 * Clears the registration but keeps the typed company code, then stops playback and shows the
 * registration prompt before closing the dialog.
 */
package com.solrito.androidtv.ui

import androidx.appcompat.app.AlertDialog
import com.google.android.material.textfield.TextInputEditText

internal suspend fun MainActivity.clearRegistration(
    companyCodeInput: TextInputEditText,
    dialog: AlertDialog,
) {
    // Taken from the dialog field and trimmed; null text becomes an empty string.
    val preservedCode = companyCodeInput.text?.toString().orEmpty().trim()
    settings = repository.clearRegistration(preservedCode)
    binding.companyCodeInput.setText(settings.companyCode)
    updateDeviceSummary()
    stopPlaybackSession()
    showRegistration("Registration cleared. Enter a company code to activate this TV.")
    dialog.dismiss()
}
