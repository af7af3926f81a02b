/*
 * Usage report body naming a video and a device, with the duration in whole seconds.
 */
package com.solrito.androidtv.data.model

import com.squareup.moshi.Json

data class TrackUsageRequest(
    val video: String,
    val device: String,
    @Json(name = "duration_seconds") val durationSeconds: Int
)
