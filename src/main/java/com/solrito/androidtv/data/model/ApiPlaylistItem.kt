/*
 * One playlist entry as received in JSON, where snake_case keys map to camelCase fields and any
 * absent value becomes null.
 */
package com.solrito.androidtv.data.model

import com.squareup.moshi.Json

data class ApiPlaylistItem(
    val url: String? = null,
    @Json(name = "media_name") val mediaName: String? = null,
    @Json(name = "campaign_name") val campaignName: String? = null,
)
