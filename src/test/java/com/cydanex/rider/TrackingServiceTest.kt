/*
 * Runs TrackingService under Robolectric with permissions granted, GPS enabled and RiderBackend
 * serving the API. The tests cover positions surviving an outage and a service restart in order,
 * the off-shift action, the signed-out status, and stopping the alarm by the SILENCE action or by
 * timeout.
 */
package com.cydanex.rider

import android.app.Notification
import android.content.Intent
import android.location.LocationManager
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class TrackingServiceTest {
    private val phone = Phone()
    private val rider = RiderBackend.Rider(9, "Dan", "dev-9", onShift = true)
    private val start = Intent(phone.app, TrackingService::class.java)

    @Before fun setUp() {
        phone.grant()
        shadowOf(phone.app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    }

    @After fun shutdown() {
        phone.backend.stop()
        JobAlarm.stop()
    }

    /**
     * With no notification, this returns the string "null" rather than throwing, so waitFor keeps
     * polling.
     */
    private fun status() = phone.notification(1)?.extras?.getCharSequence(Notification.EXTRA_TEXT).toString()

    @Test fun fixesReachTheServerAndWaitOutAnOutage() {
        phone.signIn(rider)
        val first = phone.runService(start)
        phone.fix(48.1, 17.1)
        phone.waitFor("the first position sent") { status() == "Sending your position" }
        assertEquals(1, phone.backend.positions("dev-9").size)

        phone.backend.down = true
        phone.fix(48.2, 17.2)
        // The backend answered 503, so 48.2 stays first in the queue file.
        phone.waitFor("the refused position") { phone.backend.refused > 0 }
        first.destroy()

        phone.backend.down = false
        // The new instance reuses the same file; its first successful send delivers 48.2 before
        // 48.3.
        val second = phone.runService(start)
        phone.fix(48.3, 17.3)
        phone.waitFor("both positions") { phone.backend.positions("dev-9").size == 3 }
        assertEquals(listOf("48.1", "48.2", "48.3"), phone.backend.positions("dev-9").map { it["lat"] })
        second.destroy()
    }

    @Test fun offShiftActionTurnsTheShiftOffAndStops() {
        phone.signIn(rider)
        val c = phone.runService(start)
        // The action is checked too, so the intent read next exists.
        phone.waitFor("GPS updates") { status() == "Waiting for GPS" && phone.notification(1)!!.actions.size == 1 }
        val off = shadowOf(phone.notification(1)!!.actions[0].actionIntent).savedIntent
        // A second start command carrying the OFF_SHIFT intent from the notification's button.
        c.withIntent(off).startCommand(0, 2)
        phone.waitFor("the service to stop") { shadowOf(c.get()).isStoppedBySelf }
        assertFalse(rider.onShift)
        c.destroy()
    }

    @Test fun signedOutRiderIsTold() {
        phone.runService(start)
        phone.waitFor("the signed-out text") { status() == "Signed out: open the app to sign in" }
    }

    @Test fun silenceAndTheTimeoutStopTheAlarm() {
        JobAlarm.ring(phone.app)
        assertTrue(phone.vibrating())
        val c = phone.runService(Intent(start).setAction(TrackingService.SILENCE))
        assertFalse(phone.vibrating())
        // The service was not tracking, so SILENCE made it stop itself.
        assertTrue(shadowOf(c.get()).isStoppedBySelf)

        JobAlarm.ring(phone.app)
        // One second short of JobAlarm.MAX_S the alarm still vibrates; the next second stops it.
        ShadowLooper.idleMainLooper(JobAlarm.MAX_S.toLong() - 1, TimeUnit.SECONDS)
        assertTrue(phone.vibrating())
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertFalse(phone.vibrating())
    }
}
