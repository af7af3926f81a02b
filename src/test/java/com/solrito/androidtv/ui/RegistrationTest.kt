/*
 * Drives registration through TvScreen: the saved-activation lookup, the company-code form, the
 * register POST and what each server answer shows. setUp makes every lookup answer 404, so a fresh
 * TV reaches the panel. It also delays the playlist by a second, so statuses set by registration
 * can be read before the playlist's replace them. A test that needs another answer calls
 * TestServer.on with the same route, which replaces it.
 */
package com.solrito.androidtv.ui

import com.solrito.androidtv.R
import com.solrito.androidtv.TestServer
import com.solrito.androidtv.TestServer.json
import com.solrito.androidtv.TvScreen
import com.solrito.androidtv.data.store.SettingsStore
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class RegistrationTest {
    @After
    fun tearDown() = TvScreen.closeAll()

    @Before
    fun setUp() {
        TestServer.reset()
        TestServer.on("GET /api/devices/") { json(404, """{"message":"Device not found."}""") }
        // Slow enough that the registration's own status can be read before the playlist's.
        TestServer.on("GET /api/playlist") { json(200, """{"items":[]}""").setHeadersDelay(1, TimeUnit.SECONDS) }
    }

    /**
     * Starts a TV and waits until the registration panel shows.
     */
    private fun unknownTvAtRegistration() = TvScreen().apply { waitFor("the registration panel") { registrationShown } }

    @Test
    fun `a new TV makes its id once, shows its summary and asks for the company code`() {
        val tv = unknownTvAtRegistration()
        assertEquals("Enter the 6-digit company code to register this TV.", tv.registrationMessage)
        // The id is "android-tv-", then lower-case letters, digits and dashes, then eight hex
        // digits. The summary has three lines, with the refresh at 300 s.
        val summary = Regex("Device: (android-tv-[a-z0-9-]+-[0-9a-f]{8})\nDisplay: .+\nRefresh: 300s")
            .matchEntire(tv.deviceSummary) ?: throw AssertionError(tv.deviceSummary)
        val deviceId = summary.groupValues[1]
        // One lookup per start, addressed by the device id.
        assertEquals(1, TestServer.requests("GET /api/devices/$deviceId").size)

        tv.restart()
        tv.waitFor("the registration panel again") { tv.registrationShown }
        // The same summary after a restart shows the id was saved, not made again.
        assertEquals(summary.value, tv.deviceSummary)
    }

    @Test
    fun `a code that is not 6 digits is refused without asking the server`() {
        val tv = unknownTvAtRegistration()
        tv.type(R.id.companyCodeInput, "12345")
        tv.press("Register")
        tv.waitFor("the code message") { tv.registrationMessage == "Enter a valid 6-digit company code." }
        // Five digits are refused locally: nothing was posted.
        assertTrue(TestServer.requests("POST").isEmpty())
    }

    @Test
    fun `a good code registers the TV and hides the panel`() {
        TestServer.on("POST /api/devices/register") {
            // The status takes its text from the company name in this answer.
            json(201, """{"message":"ok","company":{"id":1,"name":"Harbor Cafe","company_code":"482913"}}""")
        }
        val tv = unknownTvAtRegistration()
        tv.type(R.id.companyCodeInput, "482913")
        tv.press("Register")
        tv.waitFor("the connection") { tv.status == "Connected to Harbor Cafe. Loading playlist..." }
        assertFalse(tv.registrationShown)
        val sent = JSONObject(TestServer.requests("POST /api/devices/register").single().body.readUtf8())
        assertEquals("482913", sent.getString("company_code"))
        assertEquals("android_tv", sent.getString("type"))
        // The name and display name sent are those in the summary.
        assertTrue(tv.deviceSummary.startsWith("Device: " + sent.getString("name") + "\nDisplay: " + sent.getString("display_name")))
    }

    @Test
    fun `a code the server refuses shows the server's message`() {
        TestServer.on("POST /api/devices/register") { json(422, """{"message":"No company uses the code 999999."}""") }
        val tv = unknownTvAtRegistration()
        tv.type(R.id.companyCodeInput, "999999")
        tv.press("Register")
        // The server's message shows as sent. The panel stays, with Register enabled again so the
        // user can retry.
        tv.waitFor("the refusal") { tv.registrationMessage == "No company uses the code 999999." }
        assertTrue(tv.registrationShown)
        assertTrue(tv.activity.binding.registerButton.isEnabled)
    }

    @Test
    fun `a failed activation lookup without a saved code shows the error on the panel`() {
        // A 500 whose body is not JSON gives the generic lookup message with its status.
        TestServer.on("GET /api/devices/") { json(500, "oops") }
        val tv = unknownTvAtRegistration()
        assertEquals("Saved activation lookup failed. (HTTP 500)", tv.registrationMessage)
    }

    @Test
    fun `a restart with the activation found goes straight to the playlist`() {
        // This replaces setUp's 404 route, since both use the key "GET /api/devices/".
        TestServer.on("GET /api/devices/") { json(200, """{"device":{"id":7}}""") }
        val tv = TvScreen()
        tv.waitFor("the activation") { tv.status == "Activation found. Loading playlist..." }
        assertFalse(tv.registrationShown)
        assertTrue(TestServer.requests("POST /api/devices/register").isEmpty())
    }

    @Test
    fun `a restart without the activation registers again with the saved code`() {
        // The lookup still answers 404, so the saved code is used to register again without
        // showing the panel; a company name is all the answer needs.
        runBlocking { SettingsStore(RuntimeEnvironment.getApplication()).saveSettings("731520", 300) }
        TestServer.on("POST /api/devices/register") { json(201, """{"company":{"name":"North Gym"}}""") }
        val tv = TvScreen()
        tv.waitFor("the connection") { tv.status == "Connected to North Gym. Loading playlist..." }
        assertFalse(tv.registrationShown)
        val sent = JSONObject(TestServer.requests("POST /api/devices/register").single().body.readUtf8())
        assertEquals("731520", sent.getString("company_code"))
    }
}
