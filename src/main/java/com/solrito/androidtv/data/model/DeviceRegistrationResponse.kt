/*
 * Registration reply whose message, device record and company record each default to null.
 */
package com.solrito.androidtv.data.model

data class DeviceRegistrationResponse(
    val message: String? = null,
    val device: ApiDeviceRecord? = null,
    val company: ApiCompanyRecord? = null
)
