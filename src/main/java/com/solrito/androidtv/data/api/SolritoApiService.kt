/*
 * Declares the backend's HTTP endpoints as suspend functions that Retrofit implements, so callers
 * run them from coroutines and get decoded model objects, or an exception on HTTP or network
 * failure. It covers fetching a device's playlist, reporting track usage, registering a device and
 * looking a device up by name.
 */
package com.solrito.androidtv.data.api

import com.solrito.androidtv.data.model.ApiDeviceLookupResponse
import com.solrito.androidtv.data.model.ApiPlaylistResponse
import com.solrito.androidtv.data.model.DeviceRegistrationRequest
import com.solrito.androidtv.data.model.DeviceRegistrationResponse
import com.solrito.androidtv.data.model.TrackUsageRequest
import com.solrito.androidtv.data.model.TrackUsageResponse
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface SolritoApiService {

    /**
     * activeOnly defaults to 1 and is always sent, while a null companyId makes Retrofit leave
     * that query parameter out.
     */
    @GET("api/playlist")
    suspend fun getPlaylist(
        @Query("active_only") activeOnly: Int = 1,
        @Query("device_id") deviceId: String,
        @Query("company_id") companyId: String? = null,
    ): ApiPlaylistResponse

    @POST("api/track-usage")
    suspend fun trackUsage(@Body request: TrackUsageRequest): TrackUsageResponse

    @POST("api/devices/register")
    suspend fun registerDevice(@Body request: DeviceRegistrationRequest): DeviceRegistrationResponse

    /**
     * Retrofit URL-encodes the device name before placing it in the path.
     */
    @GET("api/devices/{name}")
    suspend fun lookupDevice(@Path("name") deviceName: String): ApiDeviceLookupResponse
}
