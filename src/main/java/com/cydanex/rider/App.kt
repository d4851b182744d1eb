/*
 * Creates the app's notification channels at process start and keeps a process-wide flag that says
 * whether one of its activities is resumed. The channel IDs, the flag and the shared-preferences
 * accessor sit in the companion object so other code can reach them without an App instance.
 * Channels are registered only on Android O and later.
 */
package com.cydanex.rider

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        // Notification channels exist only from API 26, so older devices skip this block entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = getSystemService(NotificationManager::class.java)
            // Low importance, no badge.
            nm.createNotificationChannel(NotificationChannel(CH_TRACKING, getString(R.string.ch_tracking), NotificationManager.IMPORTANCE_LOW).apply {
                description = getString(R.string.ch_tracking_desc)
                setShowBadge(false)
            })
            // HIGH importance (rings + heads-up), with vibration.
            nm.createNotificationChannel(NotificationChannel(CH_JOBS, getString(R.string.ch_jobs), NotificationManager.IMPORTANCE_HIGH).apply {
                description = getString(R.string.ch_jobs_desc)
                enableVibration(true)
            })
            // HIGH importance but silent and without vibration; public on the lock screen.
            nm.createNotificationChannel(NotificationChannel(CH_ALARM, getString(R.string.ch_alarm), NotificationManager.IMPORTANCE_HIGH).apply {
                description = getString(R.string.ch_alarm_desc)
                // Once a channel exists on a device, re-creating it with the same ID leaves its
                // sound and importance as they were, so changing these needs a new channel ID.
                setSound(null, null)
                enableVibration(false)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            })
        }
        // Tracks whether an activity of the app is currently resumed.
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityResumed(a: Activity) { foreground = true }
            // Moving between two of the app's activities calls the old one's pause before the new
            // one's resume, so the flag is briefly false and then ends true.
            override fun onActivityPaused(a: Activity) { foreground = false }
            override fun onActivityCreated(a: Activity, s: Bundle?) {}
            override fun onActivityStarted(a: Activity) {}
            override fun onActivityStopped(a: Activity) {}
            override fun onActivitySaveInstanceState(a: Activity, s: Bundle) {}
            override fun onActivityDestroyed(a: Activity) {}
        })
    }

    companion object {
        const val CH_TRACKING = "tracking"
        const val CH_JOBS = "jobs"
        const val CH_ALARM = "alarm"
        @Volatile var foreground = false
        /**
         * Every call opens the same private "cydanex" file, and Android reuses one
         * SharedPreferences instance per name within the process.
         */
        fun prefs(ctx: Context): SharedPreferences =
            ctx.getSharedPreferences("cydanex", Context.MODE_PRIVATE)
    }
}
