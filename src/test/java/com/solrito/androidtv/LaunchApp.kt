package com.solrito.androidtv

import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The start (README): runs the app on Robolectric as a TV would, against the stand-in server, and
 * prints what the screen shows as it changes. It asserts nothing; the test command skips it.
 *
 * -Dcode=NNNNNN  typed into the form and submitted when the registration panel shows.
 * -Dsteps="..."  then done in order, separated by ';' (default "wait=40"):
 *   wait=S                 let the app run S seconds
 *   key=menu|settings      press the remote's Menu or Settings key
 *   type=code:V|refresh:V  type into the code or refresh field of the dialog (or the form)
 *   press=LABEL            press the button with that label (Register, Save, Check for updates, ...)
 *   download=done|failed   the DownloadManager finishes the app's download so and broadcasts it
 *   installs=allowed       the user allows app installs in Settings and returns to the app
 *   restart                close the app and start it again
 *   boot                   the TV boots (BOOT_COMPLETED)
 */
@RunWith(RobolectricTestRunner::class)
class LaunchApp {
    private val app = RuntimeEnvironment.getApplication()
    private val shown = mutableMapOf<String, String>()
    private var startedAt = 0L
    private var codeToType = System.getProperty("code").orEmpty()

    @Test
    fun run() {
        val downloads = app.getSystemService(DownloadManager::class.java)
        // A device numbers downloads from 1, Robolectric's stand-in from 0: use up the 0.
        downloads.enqueue(DownloadManager.Request(Uri.parse("https://updates.example/")))
        startedAt = SystemClock.uptimeMillis()
        val screen = TvScreen()
        val steps = System.getProperty("steps").orEmpty().ifBlank { "wait=40" }
        for (step in steps.split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
            println("> $step")
            val (name, value) = (step.split('=', limit = 2) + "").let { it[0] to it[1] }
            when (name) {
                "wait" -> runFor(screen, value.toDouble())
                "key" -> screen.key(if (value == "menu") KeyEvent.KEYCODE_MENU else KeyEvent.KEYCODE_SETTINGS)
                "type" -> value.split(':', limit = 2).let { (field, text) ->
                    val codeField = if (screen.dialog != null) R.id.settingsCompanyCodeInput else R.id.companyCodeInput
                    screen.type(if (field == "code") codeField else R.id.settingsRefreshInput, text)
                }
                "press" -> screen.press(value)
                "download" -> {
                    val id = shadowOf(downloads).requestCount - 1L
                    shadowOf(shadowOf(downloads).getRequest(id)).status =
                        if (value == "done") DownloadManager.STATUS_SUCCESSFUL else DownloadManager.STATUS_FAILED
                    app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
                }
                "installs" -> {
                    shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
                    screen.controller.pause().resume()
                }
                "restart" -> screen.restart()
                "boot" -> app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
                else -> println("unknown step: $step")
            }
            runFor(screen, 0.5)
        }
    }

    private fun runFor(screen: TvScreen, seconds: Double) {
        val end = SystemClock.uptimeMillis() + (seconds * 1000).toLong()
        val looper = shadowOf(Looper.getMainLooper())
        while (SystemClock.uptimeMillis() < end) {
            looper.idle()
            report(screen)
            if (codeToType.isNotEmpty() && screen.registrationShown && screen.activity.binding.registerButton.isEnabled) {
                println("> typing the company code $codeToType and pressing Register")
                screen.type(R.id.companyCodeInput, codeToType)
                screen.press("Register")
                codeToType = ""
            }
            looper.idleFor(Duration.ofMillis(10))
            Thread.sleep(2)
        }
    }

    private fun report(screen: TvScreen) {
        val now = mapOf(
            "status" to screen.status,
            "device" to screen.deviceSummary.replace('\n', ' '),
            "registration" to if (screen.registrationShown) screen.registrationMessage else "(hidden)",
            "dialog" to (screen.dialog?.let { "${screen.dialogTitle} | ${screen.dialogMessage.replace('\n', ' ')}" } ?: "(none)"),
        )
        for ((what, text) in now) {
            if (shown.put(what, text) != text) {
                println("[%6.1fs] %-12s %s".format((SystemClock.uptimeMillis() - startedAt) / 1000.0, what, text))
            }
        }
        generateSequence { shadowOf(app).nextStartedActivity }.forEach { println("started activity: $it") }
    }
}
