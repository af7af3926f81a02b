/*
 * Exception whose message is shown to the user as is.
 */
package com.solrito.androidtv.data

class UserFacingException(
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause)
