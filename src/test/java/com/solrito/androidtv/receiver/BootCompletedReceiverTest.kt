/*
 * Checks that BootCompletedReceiver starts MainActivity in a new task for each of three boot
 * actions, and starts nothing for another action or a null intent.
 */
package com.solrito.androidtv.receiver

import android.content.Intent
import android.os.Looper
import com.solrito.androidtv.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BootCompletedReceiverTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun `each boot broadcast starts the app as a new task`() {
        for (action in listOf(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_LOCKED_BOOT_COMPLETED, "android.intent.action.QUICKBOOT_POWERON")) {
            // setPackage addresses the broadcast to this app; idling the main looper delivers it
            // to the receiver.
            app.sendBroadcast(Intent(action).setPackage(app.packageName))
            shadowOf(Looper.getMainLooper()).idle()
            val started = shadowOf(app).nextStartedActivity ?: throw AssertionError("nothing started for $action")
            assertEquals(MainActivity::class.java.name, started.component?.className)
            // Starting an activity from a receiver, which is not an activity, needs
            // FLAG_ACTIVITY_NEW_TASK.
            assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        }
    }

    @Test
    fun `other broadcasts start nothing`() {
        // onReceive is called directly, so no manifest filter applies: the receiver's own check
        // must reject these.
        BootCompletedReceiver().onReceive(app, Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        BootCompletedReceiver().onReceive(app, null)
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
