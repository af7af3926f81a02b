/*
 * Tests the TV screen's self-update flow. The flow fetches a version manifest from the fake
 * server, picks the dialog to show, downloads the APK through DownloadManager and opens the
 * installer once the download completes. setUp serves a manifest with version code 2, denies
 * install permission and enqueues one placeholder download, so the app's own download gets id 1.
 * checkByHand reaches the manual check from an unregistered screen after typing a refresh of 90.
 * finishDownload marks a Robolectric download as finished and broadcasts its completion, and
 * playStoreInstall makes the package look installed from the Play Store.
 */
package com.solrito.androidtv.ui

import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import com.solrito.androidtv.R
import com.solrito.androidtv.TestServer
import com.solrito.androidtv.TestServer.json
import com.solrito.androidtv.TvScreen
import com.solrito.androidtv.data.store.SettingsStore
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The shadow of this service records every enqueued request by id, which the download tests
     * inspect.
     */
    private val downloads = app.getSystemService(DownloadManager::class.java)
    private val apkUrl = "https://updates.example/android-tv-client/tv-1.1.0.apk"
    /**
     * Route keys pair the HTTP method with the path, in the form TestServer.on and
     * TestServer.requests take.
     */
    private val manifestRoute = "GET /android-tv-client/latest.json"

    @After
    fun tearDown() = TvScreen.closeAll()

    @Before
    fun setUp() {
        TestServer.reset()
        TestServer.on(manifestRoute) {
            json(200, """{"version_code":2,"version_name":"1.1.0","apk_url":"$apkUrl","notes":"Faster start."}""")
        }
        // Install permission starts denied; only the tests that grant it reach the installer
        // directly.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        // A device numbers downloads from 1 and the app ignores 0; Robolectric's start at 0.
        downloads.enqueue(DownloadManager.Request(Uri.parse("https://updates.example/other.apk")))
    }

    private fun playStoreInstall() =
        shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, "com.android.vending", "com.android.vending")

    /** An unregistered TV (so no daily check) whose user presses Check for updates. */
    private fun checkByHand(): TvScreen = TvScreen().apply {
        waitFor("the registration panel") { registrationShown }
        press("Settings")
        // The typed 90 is never saved by hand, so finding it stored shows that the update check
        // saves the form first.
        type(R.id.settingsRefreshInput, "90")
        press("Check for updates")
    }

    private fun TvScreen.waitForDialog(title: String) = waitFor("the dialog $title") { dialogTitle == title }

    private fun finishDownload(id: Long, status: Int) {
        // Sets the status of the recorded request first, so the app reads the final status when it
        // handles the broadcast for that id.
        shadowOf(shadowOf(downloads).getRequest(id)).status = status
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
    }

    private fun TvScreen.startedActivity(): Intent? {
        // The condition is already true; the call comes before reading nextStartedActivity, which
        // returns null when nothing was started.
        waitFor("the broadcast") { true }
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun `a higher version is offered with both version codes, its name and notes, after saving the typed settings`() {
        val tv = checkByHand()
        tv.waitForDialog("Update Available")
        // The current code is 1 and the manifest's is 2, followed by the version name, a blank
        // line and the notes.
        assertEquals("Current version code: 1\nLatest version code: 2\nVersion: 1.1.0\n\nFaster start.", tv.dialogMessage)
        assertEquals(90, runBlocking { SettingsStore(app).readSettings() }.refreshSeconds)
    }

    @Test
    fun `the same version is no update`() {
        // Equal version codes give no update, and the manifest here has no version_name or notes.
        TestServer.on(manifestRoute) { json(200, """{"version_code":1,"apk_url":"$apkUrl"}""") }
        checkByHand().waitForDialog("No Update Available")
    }

    @Test
    fun `a failed check shows its reason`() {
        TestServer.on(manifestRoute) { json(500, "{}") }
        val tv = checkByHand()
        tv.waitForDialog("Update Check Failed")
        assertEquals("Update check failed (HTTP 500).", tv.dialogMessage)

        // A version code above 1 whose apk_url is only a space must fail with the missing-URL
        // reason rather than offer an update.
        TestServer.on(manifestRoute) { json(200, """{"version_code":3,"apk_url":" "}""") }
        tv.press("OK")
        tv.press("Check for updates")
        tv.waitFor("the second reason") { tv.dialogMessage == "Update manifest does not include apk_url." }

        TestServer.on(manifestRoute) {
            // The connection drops partway through the body, which has to surface as the network
            // message rather than an HTTP error.
            MockResponse().setBody("""{"version_code":2}""").setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY)
        }
        tv.press("OK")
        tv.press("Check for updates")
        tv.waitFor("the network reason") { tv.dialogMessage == "Network error. Check the device connection and try again." }
    }

    @Test
    fun `a Play Store install saves the typed settings, is told to use the Play Store and fetches nothing`() {
        playStoreInstall()
        checkByHand().waitForDialog("Managed by Play Store")
        // No request at all reached the manifest route, so the Play Store check happens before any
        // fetch.
        assertTrue(TestServer.requests(manifestRoute).isEmpty())
        assertEquals(90, runBlocking { SettingsStore(app).readSettings() }.refreshSeconds)
    }

    @Test
    fun `the daily check runs after activation at most once a day`() {
        TestServer.registeredTv()
        val tv = TvScreen()
        tv.waitForDialog("Update Available")
        // Once the first check has run, a check time is stored; after the restart only one
        // manifest request exists, so that stored time blocks a second check the same day.
        assertTrue(runBlocking { SettingsStore(app).readSettings() }.lastUpdateCheckAtMs > 0)
        tv.restart()
        tv.waitFor("the playlist") { tv.status.startsWith("Playlist is empty") }
        tv.runFor(500)
        assertEquals(1, TestServer.requests(manifestRoute).size)
    }

    @Test
    fun `the daily check never runs for a Play Store install`() {
        playStoreInstall()
        TestServer.registeredTv()
        val tv = TvScreen()
        tv.waitFor("the playlist") { tv.status.startsWith("Playlist is empty") }
        tv.runFor(500)
        assertTrue(TestServer.requests(manifestRoute).isEmpty())
    }

    @Test
    fun `Download fetches the APK into the app's Downloads and its completion opens the installer`() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val tv = checkByHand()
        tv.waitForDialog("Update Available")
        tv.press("Download")
        tv.waitForDialog("Download Started")
        // Id 1, because setUp's placeholder took id 0.
        val request = shadowOf(shadowOf(downloads).getRequest(1))
        assertEquals(apkUrl, request.uri.toString())
        // The file goes to the Download folder under a name built from the manifest's version
        // name.
        assertTrue(request.destination.toString(), request.destination.toString().endsWith("/Download/solrito-tv-1.1.0.apk"))

        // A completion for the placeholder id opens nothing; only the app's own download id
        // counts.
        finishDownload(0, DownloadManager.STATUS_SUCCESSFUL)
        assertNull(tv.startedActivity())
        finishDownload(1, DownloadManager.STATUS_SUCCESSFUL)
        val install = tv.startedActivity()!!
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The installer is given the content URI of download 1, not the file path.
        assertEquals("content://downloads/all_downloads/1", install.data.toString())
    }

    @Test
    fun `without install permission the user is sent to Settings and the install continues on return`() {
        val tv = checkByHand()
        tv.waitForDialog("Update Available")
        tv.press("Download")
        finishDownload(1, DownloadManager.STATUS_SUCCESSFUL)
        tv.waitForDialog("Allow App Installs")
        tv.press("Open Settings")
        val settings = tv.startedActivity()!!
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:com.solrito.androidtv", settings.data.toString())

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Pausing and resuming stands in for returning from Settings; with permission now granted,
        // the resumed screen opens the installer for the finished download.
        tv.controller.pause().resume()
        assertEquals("content://downloads/all_downloads/1", tv.startedActivity()!!.data.toString())
    }

    @Test
    fun `a failed download says so`() {
        val tv = checkByHand()
        tv.waitForDialog("Update Available")
        tv.press("Download")
        // A failed status in the completion broadcast leads to the failure dialog instead of an
        // install.
        finishDownload(1, DownloadManager.STATUS_FAILED)
        tv.waitForDialog("Download Failed")
        assertEquals("The APK download did not complete successfully.", tv.dialogMessage)
    }
}
