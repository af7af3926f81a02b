package com.solrito.androidtv.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.solrito.androidtv.ui.MainActivity

/**
 * Listens for the device boot-completed broadcast so the app relaunches
 * automatically after the TV is rebooted. Handles BOOT_COMPLETED,
 * LOCKED_BOOT_COMPLETED and the QUICKBOOT_POWERON variant.
 */
class BootCompletedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent yields an empty action, which matches none of the accepted actions, so the
        // receiver returns.
        val action = intent?.action.orEmpty()
        if (action != Intent.ACTION_BOOT_COMPLETED &&
            action != Intent.ACTION_LOCKED_BOOT_COMPLETED &&
            action != ACTION_QUICKBOOT_POWERON
        ) {
            return
        }

        // Prefers the TV (Leanback) launch entry and falls back to MainActivity when the package
        // declares none.
        val launchIntent =
            context.packageManager.getLeanbackLaunchIntentForPackage(context.packageName)
                ?: Intent(context, MainActivity::class.java)
        // NEW_TASK is required because a receiver context has no activity task to launch into.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
        context.startActivity(launchIntent)
    }

    private companion object {
        /**
         * Declared here because Intent has no constant for this action.
         */
        const val ACTION_QUICKBOOT_POWERON = "android.intent.action.QUICKBOOT_POWERON"
    }
}
