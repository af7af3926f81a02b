/*
 * Runs the whole app through TvScreen against TestServer to check playback. Items play in order
 * and loop, each ended item is reported, a failing item is skipped, an empty playlist is
 * announced, and a changed playlist waits for the current item. Every test resets the server and
 * answers each path under /media/ with the short WAV. tearDown closes every screen, so no player
 * or poll runs on into the next test.
 */
package com.solrito.androidtv.ui

import android.os.Looper
import com.solrito.androidtv.TestServer
import com.solrito.androidtv.TestServer.json
import com.solrito.androidtv.TvScreen
import com.solrito.androidtv.data.store.SettingsStore
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    /**
     * Requests to this host reach TestServer and match by path alone, e.g. GET
     * /media/720p_files/a.wav.
     */
    private val media = "https://media-service.example/media"

    @After
    fun tearDown() = TvScreen.closeAll()

    @Before
    fun setUp() {
        TestServer.reset()
        TestServer.on("GET /media/") { TestServer.wav() }
    }

    @Test
    fun `the playlist plays each 720p variant in turn, reports each ended item and loops`() {
        // The blank second item is dropped. b has an empty media_name, so its title falls back to
        // campaign_name. c comes from the schedule, after the playlist items.
        TestServer.registeredTv(
            """{"items":[{"url":"$media/a.wav?v=2","media_name":"Welcome"},{"url":" "},
               {"url":"$media/b.wav","media_name":"","campaign_name":"Lunch menu"}],
               "schedules":[{"items":[{"url":"$media/c.wav","media_name":"Evening"}]}]}""",
        )
        // A failing usage report must not stop playback.
        TestServer.on("POST /api/track-usage") { json(500, """{"message":"down"}""") }
        val tv = TvScreen()
        // The fourth title shows the queue looped back to its first item.
        for (title in listOf("Welcome", "Lunch menu", "Evening", "Welcome")) {
            tv.waitFor("Playing: $title") { tv.status == "Playing: $title    Press Menu for settings" }
        }
        // distinct() because looping fetches a again; each fetch is of the 720p variant.
        assertEquals(
            listOf("/media/720p_files/a.wav", "/media/720p_files/b.wav", "/media/720p_files/c.wav"),
            TestServer.requests("GET /media/").map { it.requestUrl!!.encodedPath }.distinct(),
        )
        // The query of the raw URL stays on the variant.
        assertEquals("v=2", TestServer.requests("GET /media/").first().requestUrl!!.encodedQuery)
        tv.waitFor("the reports") { TestServer.requests("POST /api/track-usage").isNotEmpty() }
        val report = JSONObject(TestServer.requests("POST /api/track-usage").first().body.readUtf8())
        // The report names the raw URL, not the variant that was fetched.
        assertEquals("$media/a.wav?v=2", report.getString("video"))
        assertTrue(tv.deviceSummary.startsWith("Device: " + report.getString("device") + "\n"))
        assertTrue(report.getInt("duration_seconds") >= 0)
    }

    @Test
    fun `an empty playlist says so`() {
        TestServer.registeredTv("""{"count":0,"items":[],"schedules":[]}""")
        val tv = TvScreen()
        // The status begins with the device id that the settings generate; the next line checks it
        // exactly.
        tv.waitFor("the empty notice") { tv.status.startsWith("Playlist is empty for android-tv-") }
        assertEquals("Playlist is empty for ${tv.activity.settings.deviceId}.", tv.status)
    }

    @Test
    fun `an item that fails to load is skipped`() {
        TestServer.registeredTv("""{"items":[{"url":"$media/gone.wav","media_name":"Gone"},{"url":"$media/b.wav","media_name":"Next"}]}""")
        // This route wins over "GET /media/" because TestServer picks the longest matching prefix.
        TestServer.on("GET /media/720p_files/gone.wav") { json(404, "{}") }
        val tv = TvScreen()
        tv.waitFor("the next item") { tv.status == "Playing: Next    Press Menu for settings" }
        assertTrue(TestServer.requests("GET /media/720p_files/gone.wav").isNotEmpty())
        // clone() reads a copy, so each recorded body stays readable for later checks.
        assertTrue(TestServer.requests("POST /api/track-usage").none { "gone.wav" in it.body.clone().readUtf8() })
    }

    @Test
    fun `a changed playlist starts only after the current item ends`() {
        // Saves an empty company code and a 30 s refresh, so the next playlist poll comes 30 s
        // after the first.
        runBlocking { SettingsStore(RuntimeEnvironment.getApplication()).saveSettings("", 30) }
        TestServer.registeredTv("""{"items":[{"url":"$media/a.wav","media_name":"First"}]}""")
        val firstItemLoads = CountDownLatch(1)
        // The latch holds a's download open, so the first item cannot end while the playlist
        // changes.
        TestServer.on("GET /media/720p_files/a.wav") { firstItemLoads.await(); TestServer.wav() }
        val tv = TvScreen()
        tv.waitFor("the first item") { tv.status == "Playing: First    Press Menu for settings" }

        TestServer.registeredTv("""{"items":[{"url":"$media/b.wav","media_name":"Second"}]}""")
        // Moves fake time on by the 30 s interval to start the next poll.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        tv.waitFor("the refresh") { tv.status == "Playlist updated. New queue will start after the current item." }
        // One fetch at start and one on refresh.
        assertEquals(2, TestServer.requests("GET /api/playlist").size)

        // Lets a load and end; only then does the held playlist start and a get reported.
        firstItemLoads.countDown()
        tv.waitFor("the new playlist") { tv.status == "Playing: Second    Press Menu for settings" }
        tv.waitFor("the first item's report") { TestServer.requests("POST /api/track-usage").isNotEmpty() }
        val firstReport = TestServer.requests("POST /api/track-usage").first().body.readUtf8()
        assertEquals("$media/a.wav", JSONObject(firstReport).getString("video"))
    }
}
