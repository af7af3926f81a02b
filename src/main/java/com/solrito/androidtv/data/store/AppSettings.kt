/*
 * Immutable snapshot of persisted settings, with defaults used for any value that is absent.
 */
package com.solrito.androidtv.data.store

data class AppSettings(
    val companyCode: String = "",
    val registeredCompanyCode: String = "",
    val registeredDeviceId: String = "",
    val refreshSeconds: Int = SettingsStore.DEFAULT_REFRESH_SECONDS,
    val deviceId: String = "",
    val displayName: String = "",
    val updateManifestUrl: String = "https://updates.example/android-tv-client/latest.json",
    val lastUpdateCheckAtMs: Long = 0L,
) {
    /**
     * True only when the registered device id equals the current one and, unless the company code
     * is blank, the registered company code matches it too.
     */
    val isRegistrationCurrent: Boolean
        get() = registeredDeviceId == deviceId && (companyCode.isBlank() || registeredCompanyCode == companyCode)
}
