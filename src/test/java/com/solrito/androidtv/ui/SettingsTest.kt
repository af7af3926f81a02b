/*
 * Exercises the TV screen's settings dialog under Robolectric against a fake server, checking what
 * it shows, what it stores and how saving or clearing changes registration, polling and playback.
 * Each test starts from a reset server and closes its screens afterwards, and a SettingsStore on
 * the same application checks stored values before and after. registeredTvWithEmptyPlaylist gives
 * a registered screen whose first playlist is empty and whose later playlists are delayed, so
 * status text from the settings can be read before a new playlist replaces it.
 */
package com.solrito.androidtv.ui

import android.os.Looper
import android.view.KeyEvent
import android.widget.TextView
import com.solrito.androidtv.R
import com.solrito.androidtv.TestServer
import com.solrito.androidtv.TestServer.json
import com.solrito.androidtv.TvScreen
import com.solrito.androidtv.data.store.SettingsStore
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * Uses the same application's stored settings as the screen, so tests can seed values before a
     * screen starts and read them back afterwards.
     */
    private val store = SettingsStore(RuntimeEnvironment.getApplication())

    @After
    fun tearDown() = TvScreen.closeAll()

    @Before
    fun setUp() = TestServer.reset()

    /**
     * Returns the current text of a view in the open dialog; it throws if no dialog is open.
     */
    private fun TvScreen.dialogField(id: Int) = dialog!!.findViewById<TextView>(id).text.toString()

    private fun registeredTvWithEmptyPlaylist(): TvScreen {
        TestServer.registeredTv()
        return TvScreen().apply {
            // Waiting here means the first playlist fetch is already done before the slower route
            // below is installed, so only later fetches get the delay.
            waitFor("the playlist") { status.startsWith("Playlist is empty") }
            // Later playlists come slowly, so that what the settings show first can be read.
            TestServer.on("GET /api/playlist") { json(200, """{"items":[]}""").setHeadersDelay(1, TimeUnit.SECONDS) }
        }
    }

    @Test
    fun `the dialog opens from the Menu key, the Settings key and the Settings button with the saved settings`() {
        // Seeded before the screen starts, so the dialog has to show stored values rather than
        // defaults.
        runBlocking { store.saveSettings("482913", 120) }
        // A rejected code keeps the TV on the registration panel while the dialog is opened from
        // there.
        TestServer.on("POST /api/devices/register") { json(422, """{"message":"Unknown code."}""") }
        val tv = TvScreen()
        tv.waitFor("the registration panel") { tv.registrationShown && tv.registrationMessage == "Unknown code." }
        // Each opener runs in turn and the dialog is cancelled after each one, so every path must
        // show the same stored values.
        for (open in listOf({ tv.key(KeyEvent.KEYCODE_MENU) }, { tv.key(KeyEvent.KEYCODE_SETTINGS) }, { tv.press("Settings") })) {
            open()
            tv.waitFor("the dialog") { tv.dialog != null }
            assertEquals("Settings", tv.dialogTitle)
            assertEquals("482913", tv.dialogField(R.id.settingsCompanyCodeInput))
            assertEquals("120", tv.dialogField(R.id.settingsRefreshInput))
            tv.press("Cancel")
            tv.waitFor("the dialog to close") { tv.dialog == null }
        }
        // After three cancels the stored code and interval are still the seeded ones.
        assertEquals(listOf("482913", 120), runBlocking { store.readSettings() }.let { listOf(it.companyCode, it.refreshSeconds) })
    }

    @Test
    fun `saving without a code keeps the registration and restarts polling with the clamped interval`() {
        val tv = registeredTvWithEmptyPlaylist()
        tv.key(KeyEvent.KEYCODE_MENU)
        // 7200 is typed but the summary must end in 3600s, so the saved interval is capped at
        // 3600.
        tv.type(R.id.settingsRefreshInput, "7200")
        tv.press("Save")
        tv.waitFor("the saved settings") { tv.status == "Settings saved. Refreshing playback loop..." }
        assertNull(tv.dialog)
        assertFalse(tv.registrationShown)
        assert(tv.deviceSummary.endsWith("Refresh: 3600s")) { tv.deviceSummary }
        // Two requests are expected: the fetch before saving and the one from the restarted
        // polling.
        tv.waitFor("the playlist again") { TestServer.requests("GET /api/playlist").size == 2 }
    }

    @Test
    fun `saving a valid code registers the TV again`() {
        // Installed before the screen starts, so the registration triggered by saving the new code
        // gets this company name.
        TestServer.on("POST /api/devices/register") { json(201, """{"company":{"name":"North Gym"}}""") }
        val tv = registeredTvWithEmptyPlaylist()
        tv.key(KeyEvent.KEYCODE_MENU)
        tv.type(R.id.settingsCompanyCodeInput, "731520")
        tv.press("Save")
        tv.waitFor("the new registration") { tv.status == "Connected to North Gym. Loading playlist..." }
        // single() fails unless exactly one registration was posted, the one caused by saving.
        val sent = JSONObject(TestServer.requests("POST /api/devices/register").single().body.readUtf8())
        assertEquals("731520", sent.getString("company_code"))
    }

    @Test
    fun `clearing the registration stops playback and keeps the code in the form`() {
        val media = "https://media-service.example/media/a.wav"
        // One playlist item, served as WAV, so playback starts and usage reports begin.
        TestServer.registeredTv("""{"items":[{"url":"$media","media_name":"Welcome"}]}""")
        TestServer.on("GET /media/") { TestServer.wav() }
        val tv = TvScreen()
        tv.waitFor("playback") { TestServer.requests("POST /api/track-usage").isNotEmpty() }
        tv.key(KeyEvent.KEYCODE_MENU)
        tv.type(R.id.settingsCompanyCodeInput, "482913")
        tv.press("Clear registration")
        tv.waitFor("the registration panel") { tv.registrationShown }
        assertEquals("Registration cleared. Enter a company code to activate this TV.", tv.registrationMessage)
        // The typed code survives the clearing: it fills the registration form and is stored as
        // the company code, while the registered code and device id become empty.
        assertEquals("482913", tv.formCode)
        val stored = runBlocking { store.readSettings() }
        assertEquals(listOf("482913", "", ""), listOf(stored.companyCode, stored.registeredCompanyCode, stored.registeredDeviceId))

        val reports = TestServer.requests("POST /api/track-usage").size
        // Ten seconds of main-looper time plus a further run give any leftover playback timer the
        // chance to report, so an unchanged count shows playback has stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        tv.runFor(500)
        assertEquals(reports, TestServer.requests("POST /api/track-usage").size)
    }
}
