/*
 * Drives JobsWatcher against RiderBackend's realtime socket. Each test signs a rider in, starts a
 * watcher as TrackingService does, usually waits until the backend counts a subscription on the
 * rider's channel, then publishes events and polls the notifications posted. The ids seen are 10
 * for jobs, 11 for offers, 12 for link events and 13 for a revoked link. After each test,
 * watchers, the backend and the alarm are stopped so that no socket or vibration carries into the
 * next test.
 */
package com.cydanex.rider

import android.app.Notification
import android.content.ComponentName
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class JobsWatcherTest {
    private val phone = Phone()
    private val backend = phone.backend
    private val rider = RiderBackend.Rider(4, "Eva", "dev-4", onShift = true)
    private val client = OkHttpClient()
    private val watchers = mutableListOf<JobsWatcher>()

    @After fun shutdown() {
        watchers.forEach { it.stop() }
        backend.stop()
        JobAlarm.stop()
    }

    /** As TrackingService creates it for a rider on shift. */
    private fun watch(): JobsWatcher {
        phone.grant()
        // Keeps a session the test already signed in, as in the test that launches the activity
        // first.
        if (Session.cookie() == null) phone.signIn(rider)
        return JobsWatcher(phone.app, client, Session.me(client)) {}.also { watchers += it; it.start() }
    }

    /**
     * publish only reaches sockets already subscribed, so later events are published after this
     * wait.
     */
    private fun subscribed() = phone.waitFor("the subscription") { backend.subscribed(rider.channel) }

    private fun job(id: Long, number: Int = 12) =
        JSONObject().put("id", id).put("number", number).put("address", "Main St 1").put("shop", JSONObject().put("name", "Pizza Roma"))

    private fun title(id: Int) = phone.notification(id)?.extras?.getCharSequence(Notification.EXTRA_TITLE)?.toString()

    private fun text(id: Int) = phone.notification(id)?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    private fun clear() {
        phone.app.getSystemService(android.app.NotificationManager::class.java).cancelAll()
        JobAlarm.stop()
    }

    /** A link event goes through the socket after everything sent before it. */
    private fun afterALinkEvent() {
        backend.publish(rider.channel, "link", JSONObject().put("shop", "Pizza Roma").put("what", "accepted"))
        phone.waitFor("the link notification") { text(12) == "Pizza Roma approved you: you now get their orders" }
    }

    @Test fun aNewJobRingsOnceAndNotAgain() {
        watch()
        subscribed()
        backend.publish(rider.channel, "jobs", JSONArray().put(job(101)))
        phone.waitFor("the job notification") { title(10) == "New job: #12 at Pizza Roma" }
        assertEquals(App.CH_ALARM, phone.notification(10)!!.channelId)
        assertTrue(phone.vibrating())
        clear()
        // Id 101 was seen already, so publishing it again must neither notify nor vibrate.
        backend.publish(rider.channel, "jobs", JSONArray().put(job(101)))
        afterALinkEvent()
        assertNull(phone.notification(10))
        assertFalse(phone.vibrating())
    }

    @Test fun offersInEitherShapeNotify() {
        watch()
        subscribed()
        backend.publish(rider.channel, "offers", JSONArray().put(job(201, 31)))
        phone.waitFor("the bare offer") { text(11) == "#31 \u00b7 tap to accept" }
        // The same offer list wrapped in an object under the key offers.
        backend.publish(rider.channel, "offers", JSONObject().put("offers", JSONArray().put(job(202, 32))))
        phone.waitFor("the wrapped offer") { text(11) == "#32 \u00b7 tap to accept" }
        assertEquals("Order to take at Pizza Roma", title(11))
    }

    /**
     * With MainActivity launched, a new job posts nothing, while a revoked event still posts a
     * notification and stops TrackingService.
     */
    @Test fun inFrontNothingIsPostedAndRevokedStopsTheService() {
        phone.signIn(rider)
        phone.launch()
        watch()
        subscribed()
        backend.publish(rider.channel, "jobs", JSONArray().put(job(301)))
        backend.publish(rider.channel, "revoked", JSONObject())
        val tracking = ComponentName(phone.app, TrackingService::class.java)
        phone.waitFor("the service to be stopped") { shadowOf(phone.app).nextStoppedService?.component == tracking }
        assertEquals("This shop link no longer works; sign in again.", text(13))
        assertNull(phone.notification(10))
        assertFalse(phone.vibrating())
    }

    @Test fun aRefusedTokenIsRenewedOnOneSocket() {
        // A zero lifetime makes each issued token expire at once, so the backend answers
        // auth_failed and the watcher logs it.
        backend.tokenTtlS = 0
        watch()
        phone.waitFor("the refused token") { ShadowLog.getLogsForTag("cydanex").any { it.msg.startsWith("ws auth") } }
        backend.tokenTtlS = 3600
        // Tokens now last an hour; moving the clock on 5 s lets the watcher try again.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5))
        subscribed()
        afterALinkEvent()
        // One subscription shows the retry reused a single socket rather than leaving a second one
        // subscribed.
        assertEquals(1, backend.subscriptions(rider.channel))
    }

    @Test fun theNewestSeenJobsAreRememberedAfterARestart() {
        // Ids 2..202, then 1: in hash order 1 comes first, so an unordered set would drop it.
        backend.publish(rider.channel, "jobs", JSONArray().apply { (2L..202L).forEach { put(job(it)) } })
        val first = watch()
        phone.waitFor("the first jobs") { title(10) == "New job: #12 at Pizza Roma (+200 more)" }
        subscribed()
        backend.publish(rider.channel, "jobs", JSONArray().put(job(1, 13)))
        phone.waitFor("the newest job") { title(10) == "New job: #13 at Pizza Roma" }
        // After the restart, the jobs state holds only id 1, so it must still count as seen. The
        // offer published later shows that the new watcher has read the state.
        first.stop()
        clear()

        backend.publish(rider.channel, "offers", JSONArray().put(job(401, 41)))
        watch()
        phone.waitFor("the offer sent after the jobs") { text(11) == "#41 \u00b7 tap to accept" }
        assertNull(phone.notification(10))
    }
}
