/*
 * Usage report reply with an optional message and integer id, both defaulting to null.
 */
package com.solrito.androidtv.data.model

data class TrackUsageResponse(
    val message: String? = null,
    val id: Int? = null
)
