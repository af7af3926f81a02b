/*
 * Playlist reply with items, schedule groups and an override flag; every field defaults to empty
 * or false.
 */
package com.solrito.androidtv.data.model

import com.squareup.moshi.Json

data class ApiPlaylistResponse(
    val count: Int = 0,
    val items: List<ApiPlaylistItem> = emptyList(),
    @Json(name = "override_schedule_active") val overrideScheduleActive: Boolean = false,
    val schedules: List<ApiScheduleGroup> = emptyList()
)
