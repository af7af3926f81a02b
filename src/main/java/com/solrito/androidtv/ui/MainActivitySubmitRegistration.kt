package com.solrito.androidtv.ui

// Registers with the company code currently entered in the form.
internal suspend fun MainActivity.submitRegistration() {
    // A null or blank field yields an empty, trimmed code.
    val code = binding.companyCodeInput.text?.toString().orEmpty().trim()
    attemptRegistration(code, automatic = false)
}
