/*
 * Checks under Robolectric that the application has already created its three notification
 * channels when a test starts, each with its expected importance, badge, vibration, sound and
 * lock-screen settings.
 */
package com.cydanex.rider

import android.app.Notification
import android.app.NotificationManager
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Test fun startCreatesTheThreeChannels() {
        val nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
        val tracking = nm.getNotificationChannel(App.CH_TRACKING)
        assertEquals(NotificationManager.IMPORTANCE_LOW, tracking.importance)
        assertFalse(tracking.canShowBadge())
        val jobs = nm.getNotificationChannel(App.CH_JOBS)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, jobs.importance)
        assertTrue(jobs.shouldVibrate())
        val alarm = nm.getNotificationChannel(App.CH_ALARM)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, alarm.importance)
        // The alarm channel plays no sound and does not vibrate; the job tests check vibration on
        // the device vibrator instead.
        assertNull(alarm.sound)
        assertFalse(alarm.shouldVibrate())
        assertEquals(Notification.VISIBILITY_PUBLIC, alarm.lockscreenVisibility)
    }
}
