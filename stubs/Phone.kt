/*
 * Stand-in for the phone's part, the README's start command: the rider's sign-in in the web
 * page, the permissions, GPS fixes, and starting the service that Android itself would start.
 * Android is Robolectric; the server is RiderBackend.
 */
package com.cydanex.rider

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.os.VibratorManager
import android.webkit.CookieManager
import android.webkit.WebView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class Phone {
    val app = RuntimeEnvironment.getApplication()
    val backend = RiderBackend().also { System.setProperty("rider.api", it.base) }
    private val lm = app.getSystemService(LocationManager::class.java)

    init {
        // A new process starts with no activity in front; Robolectric keeps statics between tests.
        App.foreground = false
    }

    /** Signs the rider in as the web page would: the session cookie lands in the WebView's store. */
    fun signIn(rider: RiderBackend.Rider): String =
        backend.signIn(rider).also { CookieManager.getInstance().setCookie(backend.base, it) }

    fun grant() = shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_FINE_LOCATION)

    fun launch(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

    fun web(a: MainActivity): WebView = a.findViewById(R.id.web)

    /** Runs the next service the app asked for, as Android would. */
    fun startRequested(): ServiceController<TrackingService> {
        waitFor("a started service") { shadowOf(app).peekNextStartedService() != null }
        return runService(shadowOf(app).nextStartedService)
    }

    fun runService(i: Intent): ServiceController<TrackingService> =
        Robolectric.buildService(TrackingService::class.java, i).create().startCommand(0, 1)

    fun fix(lat: Double, lon: Double) {
        waitFor("GPS updates") { shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isNotEmpty() }
        // The service asks for a fix every 5 s at most.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(6))
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; speed = 5f; accuracy = 8f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
    }

    fun notifications(): List<Notification> = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    fun notification(id: Int): Notification? = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(id)

    fun text(n: Notification) = "${n.extras.getCharSequence(Notification.EXTRA_TITLE)}: ${n.extras.getCharSequence(Notification.EXTRA_TEXT)}"

    fun vibrating() = shadowOf(app.getSystemService(VibratorManager::class.java).defaultVibrator).isVibrating

    /** Waits up to 10 s for work on the app's other threads, running the main looper meanwhile. */
    fun waitFor(what: String, done: () -> Boolean) {
        val until = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < until) { "no $what within 10 s" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @After fun shutdown() {
        backend.stop()
        JobAlarm.stop()
    }

    @Test fun run() {
        val rider = RiderBackend.Rider(7, "Ana", "rider-phone-7", onShift = true)
        signIn(rider)
        grant()
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val activity = launch()
        val web = web(activity.get())
        shadowOf(web).webViewClient.onPageFinished(web, web.url)
        val service = startRequested()
        fix(48.1486, 17.1077)
        fix(48.1490, 17.1080)
        waitFor("two positions") { backend.positions(rider.deviceId).size == 2 }
        activity.pause()
        backend.publish(rider.channel, "jobs", JSONArray().put(
            JSONObject().put("id", 501).put("number", 12).put("address", "Main St 1").put("shop", JSONObject().put("name", "Pizza Roma")),
        ))
        waitFor("a job notification") { notifications().size > 1 }
        println("WebView shows: ${web.url}")
        backend.positions(rider.deviceId).forEach { println("backend holds: $it") }
        notifications().forEach { println("notification: ${text(it)}") }
        println("alarm vibrates: ${vibrating()}")
        service.destroy()
    }
}
