/*
 * Wraps the device lookup reply, and device stays null when the JSON has no device.
 */
package com.solrito.androidtv.data.model

data class ApiDeviceLookupResponse(
    val device: ApiDeviceRecord? = null,
)
