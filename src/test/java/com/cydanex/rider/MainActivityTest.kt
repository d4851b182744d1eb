/*
 * Runs MainActivity under Robolectric against RiderBackend. One test follows the URL loaded for
 * the hash extra, on create and on a new intent, and the switch between the WebView and the
 * offline view. The other checks that tracking starts while the server has the rider on shift and
 * stops once a later page load finds the shift over.
 */
package com.cydanex.rider

import android.content.ComponentName
import android.content.Intent
import android.view.View
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val phone = Phone()
    private val tracking = ComponentName(phone.app, TrackingService::class.java)

    @After fun shutdown() = phone.backend.stop()

    @Test fun showsTheWebAppItsRoutesAndTheOfflineView() {
        val c = Robolectric.buildActivity(MainActivity::class.java, Intent(phone.app, MainActivity::class.java).putExtra("hash", "#jobs")).setup()
        val web = phone.web(c.get())
        // The hash is appended to BASE_URL as given: "#jobs" gives BASE_URL + "#jobs".
        assertEquals(BuildConfig.BASE_URL + "#jobs", shadowOf(web).lastLoadedUrl)
        c.newIntent(Intent(phone.app, MainActivity::class.java).putExtra("hash", "#offers"))
        assertEquals(BuildConfig.BASE_URL + "#offers", shadowOf(web).lastLoadedUrl)

        @Suppress("DEPRECATION")
        shadowOf(web).webViewClient.onReceivedError(web, -2, "no network", web.url)
        val offline = c.get().findViewById<View>(R.id.offline)
        assertEquals(View.VISIBLE, offline.visibility)
        assertEquals(View.GONE, web.visibility)
        c.get().findViewById<View>(R.id.retry).performClick()
        assertEquals(View.GONE, offline.visibility)
        assertEquals(View.VISIBLE, web.visibility)
        // Retry hides the offline view and reloads exactly once.
        assertEquals(1, shadowOf(web).reloadInvocations)
    }

    @Test fun trackingFollowsTheShiftOnTheServer() {
        val rider = RiderBackend.Rider(3, "Ben", "dev-3", onShift = true)
        phone.signIn(rider)
        val c = phone.launch()
        // followShift asks the server on a background thread, so the start is waited for, not
        // asserted at once.
        phone.waitFor("tracking started") { shadowOf(phone.app).nextStartedService?.component == tracking }
        rider.onShift = false
        // Calling onPageFinished directly acts as a finished page load, which asks the server
        // again.
        shadowOf(phone.web(c.get())).webViewClient.onPageFinished(phone.web(c.get()), BuildConfig.BASE_URL)
        phone.waitFor("tracking stopped") { shadowOf(phone.app).nextStoppedService?.component == tracking }
    }
}
