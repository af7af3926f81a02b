/*
 * Company record decoded from JSON, with every field optional and null by default.
 */
package com.solrito.androidtv.data.model

import com.squareup.moshi.Json

data class ApiCompanyRecord(
    val id: Int? = null,
    val name: String? = null,
    @Json(name = "company_code") val companyCode: String? = null,
)
