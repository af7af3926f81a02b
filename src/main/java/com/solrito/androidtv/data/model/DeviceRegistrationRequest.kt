/*
 * Registration body of four required strings, two of them sent under snake_case JSON keys.
 */
package com.solrito.androidtv.data.model

import com.squareup.moshi.Json

data class DeviceRegistrationRequest(
    val name: String,
    val type: String,
    @Json(name = "company_code") val companyCode: String,
    @Json(name = "display_name") val displayName: String
)
