package com.solrito.androidtv

import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.solrito.androidtv.ui.MainActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * The TV as a person sees and works it, for the tests and the start (LaunchApp): the app is started
 * by its launcher intent and the main looper is run the way Robolectric's paused looper needs it
 * (fake time moves for ExoPlayer and delay(); network and DataStore threads get real time).
 */
class TvScreen {
    var controller: ActivityController<MainActivity> = launch()
        private set
    val activity: MainActivity get() = controller.get()

    val status: String get() = text(R.id.statusText)
    val deviceSummary: String get() = text(R.id.deviceText)
    val registrationShown: Boolean get() = activity.findViewById<View>(R.id.registrationPanel).isShown
    val registrationMessage: String get() = text(R.id.registrationMessage)
    val formCode: String get() = text(R.id.companyCodeInput)

    /** The dialog on top, or null. */
    val dialog: Dialog? get() = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }
    val dialogTitle: String get() = dialogText(androidx.appcompat.R.id.alertTitle)
    val dialogMessage: String get() = dialogText(android.R.id.message)

    /** Closes the app and starts it again from the launcher, as a TV user would. */
    fun restart() {
        close()
        controller = launch()
    }

    fun close() {
        if (!activity.isDestroyed) {
            controller.pause().stop().destroy()
        }
    }

    /** Presses a key of the remote. */
    fun key(code: Int) {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Types into a field of the dialog on top, or of the main screen when no dialog shows. */
    fun type(id: Int, value: String) {
        val root = dialog?.window?.decorView ?: activity.window.decorView
        root.findViewById<TextView>(id).text = value
    }

    /** Presses the button with this label in the dialog on top, or on the main screen. */
    fun press(label: String) {
        val root = dialog?.window?.decorView ?: activity.window.decorView
        val button = buttons(root).firstOrNull { it.text.toString().equals(label, ignoreCase = true) && it.isShown }
            ?: throw AssertionError("no button \"$label\" on the screen")
        button.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs the app until the condition holds; fails after timeoutSeconds of real time. */
    fun waitFor(what: String, timeoutSeconds: Long = 30, condition: () -> Boolean) {
        val deadline = System.nanoTime() + Duration.ofSeconds(timeoutSeconds).toNanos()
        val looper = shadowOf(Looper.getMainLooper())
        while (true) {
            looper.idle()
            if (condition()) {
                return
            }
            if (System.nanoTime() > deadline) {
                throw AssertionError("timed out waiting for $what; status: \"$status\"")
            }
            looper.idleFor(Duration.ofMillis(10))
            Thread.sleep(2)
        }
    }

    /** Lets the app run for this much real time. */
    fun runFor(millis: Long) {
        val end = System.nanoTime() + Duration.ofMillis(millis).toNanos()
        waitFor("$millis ms to pass") { System.nanoTime() > end }
    }

    private fun launch(): ActivityController<MainActivity> {
        val context = RuntimeEnvironment.getApplication()
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?: Intent(context, MainActivity::class.java)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { opened += this }
    }

    private fun text(id: Int): String = activity.findViewById<TextView>(id).text?.toString().orEmpty()

    private fun dialogText(id: Int): String =
        dialog?.findViewById<TextView>(id)?.text?.toString().orEmpty()

    companion object {
        private val opened = mutableListOf<TvScreen>()

        /** Closes every app a test opened, so that no player or poll runs on into the next test. */
        fun closeAll() {
            opened.forEach { it.close() }
            // DataStore runs an edit's transform in the caller's context, here the main looper; a
            // write still under way must finish before Robolectric clears the looper, or it stalls
            // every later write.
            opened.lastOrNull()?.runFor(300)
            opened.clear()
        }
    }

    private fun buttons(view: View): List<Button> = when (view) {
        is Button -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { buttons(view.getChildAt(it)) }
        else -> emptyList()
    }
}
