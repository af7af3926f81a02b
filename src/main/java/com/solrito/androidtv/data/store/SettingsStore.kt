/*
 * Persists app settings in a Preferences DataStore and hands them back as AppSettings snapshots.
 * Every write method edits the store and then rereads it through readSettings, so callers get the
 * stored, clamped values rather than their own input. getOrCreateSettings fills in a generated
 * device id and display name on first use. The registration methods set or blank the registered
 * company code and device id that AppSettings.isRegistrationCurrent compares. The update manifest
 * URL is always reported as the constant, whatever is stored.
 */
package com.solrito.androidtv.data.store

import android.content.Context
import android.os.Build
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.util.UUID
import kotlinx.coroutines.flow.first

/**
 * Declared at top level so the delegate yields one DataStore for this file name, which every
 * method below reads and edits.
 */
internal val Context.appSettingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "solrito_android_tv")

class SettingsStore(private val context: Context) {
    // Returns at once when both identity values exist; otherwise it generates only the missing
    // ones, keeps any saved refresh interval and rereads the result.
    suspend fun getOrCreateSettings(): AppSettings {
        val current = readSettings()
        if (current.deviceId.isNotBlank() && current.displayName.isNotBlank()) {
            return current
        }

        // ifBlank keeps an existing id, so a stored device id survives even when only the display
        // name was missing.
        val generatedDeviceId = current.deviceId.ifBlank { buildDeviceId() }
        val generatedDisplayName = current.displayName.ifBlank { buildDisplayName() }

        context.appSettingsDataStore.edit { preferences ->
            preferences[DEVICE_ID] = generatedDeviceId
            preferences[DISPLAY_NAME] = generatedDisplayName
            // Seeds the default only when no interval was ever saved, so an earlier choice is not
            // overwritten.
            if (preferences[REFRESH_SECONDS] == null) {
                preferences[REFRESH_SECONDS] = DEFAULT_REFRESH_SECONDS
            }
            preferences[UPDATE_MANIFEST_URL] = DEFAULT_UPDATE_MANIFEST_URL
        }

        return readSettings()
    }

    // first() takes a single snapshot of the data flow, so the returned settings do not follow
    // later edits.
    suspend fun readSettings(): AppSettings {
        val preferences = context.appSettingsDataStore.data.first()

        // The interval is clamped to 30..3600 seconds, so a stored 10 reads as 30 and 5000 reads
        // as 3600. The stored manifest URL is ignored in favour of the constant.
        return AppSettings(
            companyCode = preferences[COMPANY_CODE].orEmpty(),
            registeredCompanyCode = preferences[REGISTERED_COMPANY_CODE].orEmpty(),
            registeredDeviceId = preferences[REGISTERED_DEVICE_ID].orEmpty(),
            refreshSeconds = (preferences[REFRESH_SECONDS] ?: DEFAULT_REFRESH_SECONDS).coerceIn(30, 3600),
            deviceId = preferences[DEVICE_ID].orEmpty(),
            displayName = preferences[DISPLAY_NAME].orEmpty(),
            updateManifestUrl = DEFAULT_UPDATE_MANIFEST_URL,
            lastUpdateCheckAtMs = preferences[LAST_UPDATE_CHECK_AT_MS] ?: 0L,
        )
    }

    // Clamps the interval before storing it, so saving 10 stores 30; the company code is stored as
    // given, blank included.
    suspend fun saveSettings(companyCode: String, refreshSeconds: Int): AppSettings {
        context.appSettingsDataStore.edit { preferences ->
            preferences[COMPANY_CODE] = companyCode
            preferences[REFRESH_SECONDS] = refreshSeconds.coerceIn(30, 3600)
            preferences[UPDATE_MANIFEST_URL] = DEFAULT_UPDATE_MANIFEST_URL
        }
        return readSettings()
    }

    // A negative timestamp is stored as 0, the same value readSettings reports when nothing was
    // ever saved.
    suspend fun saveLastUpdateCheckAt(nowMs: Long): AppSettings {
        context.appSettingsDataStore.edit { preferences ->
            preferences[LAST_UPDATE_CHECK_AT_MS] = nowMs.coerceAtLeast(0L)
        }
        return readSettings()
    }

    // Writes the company code as both current and registered, so isRegistrationCurrent turns true
    // once deviceId equals the stored device id.
    suspend fun markRegistrationComplete(companyCode: String, deviceId: String): AppSettings {
        context.appSettingsDataStore.edit { preferences ->
            preferences[COMPANY_CODE] = companyCode
            preferences[REGISTERED_COMPANY_CODE] = companyCode
            preferences[REGISTERED_DEVICE_ID] = deviceId
        }
        return readSettings()
    }

    // Blanks the registered pair but keeps the given company code, so isRegistrationCurrent turns
    // false for any non-blank device id.
    suspend fun clearRegistration(preservedCompanyCode: String): AppSettings {
        context.appSettingsDataStore.edit { preferences ->
            preferences[COMPANY_CODE] = preservedCompanyCode
            preferences[REGISTERED_COMPANY_CODE] = ""
            preferences[REGISTERED_DEVICE_ID] = ""
        }
        return readSettings()
    }

    // Joins manufacturer and model with a space, skipping blank parts, and falls back to "Android
    // TV" when both are blank.
    private fun buildDisplayName(): String {
        val manufacturer = Build.MANUFACTURER.orEmpty().trim()
        val model = Build.MODEL.orEmpty().trim()
        return listOf(manufacturer, model)
            .filter { it.isNotBlank() }
            .joinToString(" ")
            .trim()
            .ifBlank { "Android TV" }
    }

    // For a display name "Foo TV 2" this gives android-tv-foo-tv-2-<8 random chars>; the model
    // part is cut to 18 characters and dropped when empty.
    private fun buildDeviceId(): String {
        val modelPrefix = sanitizeSegment(buildDisplayName())
            .take(18)
        // The first 8 characters of a random UUID string are hex digits from its first group.
        val randomSuffix = UUID.randomUUID().toString().substring(0, 8)
        return listOf("android-tv", modelPrefix, randomSuffix)
            .filter { it.isNotBlank() }
            .joinToString("-")
    }

    // Runs of any character other than a-z and 0-9 become one dash, and dashes at the ends are
    // trimmed, so " A/B " becomes "a-b".
    private fun sanitizeSegment(input: String): String {
        return input.lowercase()
            .replace(Regex("[^a-z0-9]+"), "-")
            .trim('-')
    }

    companion object {
        const val DEFAULT_REFRESH_SECONDS = 300
        /**
         * One day in milliseconds: 24*60*60 = 86400, then times 1000L gives 86,400,000 as a Long.
         */
        const val DAILY_UPDATE_CHECK_INTERVAL_MS = 24 * 60 * 60 * 1000L
        const val DEFAULT_UPDATE_MANIFEST_URL = "https://updates.example/android-tv-client/latest.json"
        /**
         * These key names identify values already on disk; renaming one leaves the old value
         * unread under the new key.
         */
        val COMPANY_CODE = stringPreferencesKey("company_code")
        val REGISTERED_COMPANY_CODE = stringPreferencesKey("registered_company_code")
        val REGISTERED_DEVICE_ID = stringPreferencesKey("registered_device_id")
        val REFRESH_SECONDS = intPreferencesKey("refresh_seconds")
        val DEVICE_ID = stringPreferencesKey("device_id")
        val DISPLAY_NAME = stringPreferencesKey("display_name")
        val UPDATE_MANIFEST_URL = stringPreferencesKey("update_manifest_url")
        val LAST_UPDATE_CHECK_AT_MS = longPreferencesKey("last_update_check_at_ms")
    }
}
