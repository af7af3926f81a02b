/*
 * Wraps one schedule group's playlist items, which default to an empty list.
 */
package com.solrito.androidtv.data.model

data class ApiScheduleGroup(
    val items: List<ApiPlaylistItem> = emptyList()
)
