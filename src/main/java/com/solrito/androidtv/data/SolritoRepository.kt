/*
 * Wraps the remote API client and the on-device settings store behind suspend functions for device
 * activation, playlist loading, usage reporting and app update checks. Network failures are
 * converted by toUserFacingException, so callers get either a result or a UserFacingException
 * carrying a displayable message, while coroutine cancellation passes through unchanged. Settings
 * reads and writes are delegated to SettingsStore, which hands back the resulting AppSettings.
 * Update checks fetch a JSON manifest through the shared OkHttp client and decode it with a Moshi
 * adapter built once per repository.
 */
package com.solrito.androidtv.data

import android.content.Context
import com.solrito.androidtv.data.api.SolritoApiClient
import com.solrito.androidtv.data.model.AppUpdateCheckResult
import com.solrito.androidtv.data.model.AppUpdateManifest
import com.solrito.androidtv.data.model.DeviceRegistrationRequest
import com.solrito.androidtv.data.model.DeviceRegistrationResponse
import com.solrito.androidtv.data.model.TrackUsageRequest
import com.solrito.androidtv.data.model.toPlaybackItems
import com.solrito.androidtv.data.store.AppSettings
import com.solrito.androidtv.data.store.SettingsStore
import com.solrito.androidtv.playback.PlaybackItem
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request
import org.json.JSONObject
import retrofit2.HttpException
import java.io.IOException

class SolritoRepository(context: Context) {
    private val api = SolritoApiClient.service
    private val httpClient = SolritoApiClient.httpClient
    /**
     * Built once with reflection-based Kotlin support and reused for every update check.
     */
    private val appUpdateAdapter = Moshi.Builder()
        .add(KotlinJsonAdapterFactory())
        .build()
        .adapter(AppUpdateManifest::class.java)
    /**
     * The application context is taken so the store never keeps a shorter-lived context, such as
     * an Activity, that was passed in.
     */
    private val settingsStore = SettingsStore(context.applicationContext)

    suspend fun initializeSettings(): AppSettings = settingsStore.getOrCreateSettings()

    /**
     * Returns true when the lookup succeeds and false only on HTTP 404; every other error,
     * including other HTTP codes and network failures, is rethrown as a UserFacingException.
     */
    suspend fun lookupSavedActivation(deviceId: String): Boolean {
        return try {
            api.lookupDevice(deviceId)
            true
        } catch (error: Throwable) {
            // A 404 means the device has no saved activation.
            if (error is HttpException && error.code() == 404) {
                false
            } else {
                throw toUserFacingException(error, "Saved activation lookup failed.")
            }
        }
    }

    /**
     * The device id is sent as the registration name, with a fixed device type; the server
     * response is returned as is.
     */
    suspend fun registerDevice(companyCode: String, settings: AppSettings): DeviceRegistrationResponse {
        return try {
            api.registerDevice(
                DeviceRegistrationRequest(
                    name = settings.deviceId,
                    type = "android_tv",
                    companyCode = companyCode,
                    displayName = settings.displayName,
                )
            )
        } catch (error: Throwable) {
            throw toUserFacingException(error, "Registration failed.")
        }
    }

    /**
     * The fetch and the conversion have separate try blocks but share one fallback message; a
     * conversion error that is neither HTTP nor IO keeps its own message when it has one.
     */
    suspend fun fetchPlaylist(settings: AppSettings): List<PlaybackItem> {
        val response = try {
            api.getPlaylist(deviceId = settings.deviceId)
        } catch (error: Throwable) {
            throw toUserFacingException(error, "Playlist refresh failed.")
        }
        return try {
            response.toPlaybackItems()
        } catch (error: Throwable) {
            throw toUserFacingException(error, "Playlist refresh failed.")
        }
    }

    suspend fun trackUsage(settings: AppSettings, item: PlaybackItem, secondsPlayed: Int) {
        try {
            api.trackUsage(
                TrackUsageRequest(
                    item.rawUrl,
                    settings.deviceId,
                    secondsPlayed.coerceAtLeast(0),
                )
            )
        } catch (error: Throwable) {
            throw toUserFacingException(error, "Usage tracking failed.")
        }
    }

    suspend fun saveSettings(companyCode: String, refreshSeconds: Int): AppSettings {
        return settingsStore.saveSettings(companyCode, refreshSeconds)
    }

    suspend fun markUpdateCheckNow(nowMs: Long): AppSettings {
        return settingsStore.saveLastUpdateCheckAt(nowMs)
    }

    /**
     * With no recorded check (a timestamp of 0 or below), a check is always due.
     */
    fun shouldRunAutoUpdateCheck(lastCheckAtMs: Long, nowMs: Long): Boolean {
        if (lastCheckAtMs <= 0L) {
            return true
        }
        // If the clock moved back so that now is earlier than the last check, elapsed becomes 0
        // and no check runs, rather than going negative.
        val elapsedMs = (nowMs - lastCheckAtMs).coerceAtLeast(0L)
        // At most one automatic check per day.
        return elapsedMs >= SettingsStore.DAILY_UPDATE_CHECK_INTERVAL_MS
    }

    suspend fun checkForAppUpdate(manifestUrl: String, currentVersionCode: Long): AppUpdateCheckResult {
        // All URL checks run before any network access.
        val trimmed = manifestUrl.trim()
        if (trimmed.isBlank()) {
            throw UserFacingException("Update URL is empty.")
        }
        val parsed = trimmed.toHttpUrlOrNull() ?: throw UserFacingException("Update URL is invalid.")
        // Only https to one fixed host passes; the same host over http is rejected.
        if (parsed.scheme != "https" || parsed.host != "updates.example") {
            throw UserFacingException("Update URL must use https://updates.example.")
        }

        val manifest = try {
            // execute() blocks, so it runs on the IO dispatcher.
            withContext(Dispatchers.IO) {
                val request = Request.Builder().url(trimmed).get().build()
                // use closes the response on every path, including the throws below.
                httpClient.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        // Thrown inside the try, so toUserFacingException returns it unchanged.
                        throw UserFacingException("Update check failed (HTTP ${response.code}).")
                    }
                    val body = response.body?.string().orEmpty()
                    appUpdateAdapter.fromJson(body) ?: throw UserFacingException("Invalid update manifest.")
                }
            }
        } catch (error: Throwable) {
            throw toUserFacingException(error, "Update check failed.")
        }

        // A manifest without an APK location is rejected even if its version is newer.
        if (manifest.apkUrl.isBlank()) {
            throw UserFacingException("Update manifest does not include apk_url.")
        }

        // Only a strictly higher versionCode counts: 43 against current 42 gives true, 42 against
        // 42 gives false.
        return AppUpdateCheckResult(
            updateAvailable = manifest.versionCode > currentVersionCode,
            manifest = manifest,
        )
    }

    suspend fun markRegistrationComplete(companyCode: String, deviceId: String): AppSettings {
        return settingsStore.markRegistrationComplete(companyCode, deviceId)
    }

    suspend fun clearRegistration(preservedCompanyCode: String): AppSettings {
        return settingsStore.clearRegistration(preservedCompanyCode)
    }

    /**
     * The whole string must be exactly six digits: "123456" passes, while "12345" and "1234567"
     * fail.
     */
    fun isValidCompanyCode(companyCode: String): Boolean {
        return COMPANY_CODE_REGEX.matches(companyCode)
    }

    /**
     * An existing UserFacingException is returned unchanged, so errors are never wrapped twice. A
     * cancellation is no failure: it is thrown on as it is, so the cancelled coroutine just ends.
     */
    private fun toUserFacingException(error: Throwable, defaultMessage: String): UserFacingException {
        if (error is CancellationException) {
            throw error
        }
        if (error is UserFacingException) {
            return error
        }
        if (error is HttpException) {
            // Prefer the server's "message" field from the error body when present.
            val responseMessage = error.response()?.errorBody()?.string()?.let { body ->
                runCatching { JSONObject(body).optString("message") }.getOrDefault("")
            }.orEmpty()
            // A missing, blank or non-JSON error body falls back to the default plus the code, for
            // example "Registration failed. (HTTP 500)".
            return UserFacingException(
                message = responseMessage.ifBlank { "$defaultMessage (HTTP ${error.code()})" },
                cause = error,
            )
        }
        // Every IO failure gets one fixed connection message, ignoring defaultMessage.
        if (error is IOException) {
            return UserFacingException(
                message = "Network error. Check the device connection and try again.",
                cause = error,
            )
        }
        // Any other error keeps its own message; the default is used only when that message is
        // null.
        return UserFacingException(error.message ?: defaultMessage, cause = error)
    }

    companion object {
        private val COMPANY_CODE_REGEX = Regex("^\\d{6}$")
    }
}
