/*
 * Checks SolritoRepository rules that need no screen: a dropped connection gives the network
 * message, a bad update URL is refused before any request, and the daily update check is judged
 * from two times. Each test starts from TestServer.reset(), so no route, request or saved setting
 * carries over.
 */
package com.solrito.androidtv.data

import com.solrito.androidtv.TestServer
import com.solrito.androidtv.data.store.AppSettings
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RepositoryRulesTest {
    private val repository = SolritoRepository(RuntimeEnvironment.getApplication())

    @Before
    fun setUp() = TestServer.reset()

    /**
     * Runs the call to its end and returns the message of the UserFacingException it throws, or
     * null if it returns; any other exception fails the test.
     */
    private fun failure(call: suspend () -> Unit): String? =
        try {
            runBlocking { call() }
            null
        } catch (error: UserFacingException) {
            error.message
        }

    @Test
    fun `a network failure gives the network message`() {
        // DISCONNECT_AT_START drops the socket before any answer, so the client sees an I/O
        // failure rather than an HTTP status.
        TestServer.on("POST /api/devices/register") { MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START) }
        assertEquals(
            "Network error. Check the device connection and try again.",
            failure { repository.registerDevice("482913", AppSettings(deviceId = "tv", displayName = "TV")) },
        )
    }

    @Test
    fun `the update URL must be https on the update host`() {
        val expected = mapOf(
            " " to "Update URL is empty.",
            "not a url" to "Update URL is invalid.",
            "http://updates.example/latest.json" to "Update URL must use https://updates.example.",
            "https://elsewhere.example/latest.json" to "Update URL must use https://updates.example.",
        )
        for ((url, message) in expected) {
            assertEquals(message, failure { repository.checkForAppUpdate(url, 1) })
        }
        // All four URLs were refused locally: no GET reached the server.
        assertTrue(TestServer.requests("GET").isEmpty())
    }

    @Test
    fun `the daily check is due with none recorded or a day after the last, and not after the clock went back`() {
        // Milliseconds, last check first. A last check of 0 counts as none, so 5 is due. From 10
        // days, 11 days less 1 ms is not due but 11 days is. A time before the last check is not
        // due.
        val day = 24L * 60 * 60 * 1000
        assertTrue(repository.shouldRunAutoUpdateCheck(0, 5))
        assertFalse(repository.shouldRunAutoUpdateCheck(10 * day, 11 * day - 1))
        assertTrue(repository.shouldRunAutoUpdateCheck(10 * day, 11 * day))
        assertFalse(repository.shouldRunAutoUpdateCheck(10 * day, 9 * day))
    }
}
