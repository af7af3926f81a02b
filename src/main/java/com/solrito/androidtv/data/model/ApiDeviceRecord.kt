/*
 * Device record decoded from JSON, mapping display_name to displayName, with every field nullable
 * so missing keys decode to null.
 */
package com.solrito.androidtv.data.model

import com.squareup.moshi.Json

data class ApiDeviceRecord(
    val id: Int? = null,
    val name: String? = null,
    @Json(name = "display_name") val displayName: String? = null,
    val type: String? = null,
    val status: String? = null,
)
