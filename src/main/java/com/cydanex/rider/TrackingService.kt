/*
 * Keeps a shift tracked in the foreground. A start intent posts begin() to a private worker
 * thread, which fetches the rider through Session, starts a JobsWatcher and asks for GPS updates
 * delivered on that same thread, so begin, fixes and sends run one at a time. Each fix is appended
 * to a file-backed PositionQueue, which is then sent from its head to the rider's OsmAnd URL until
 * the first failure. The notification shows the status and an off-shift button that comes back
 * here as an intent.
 */
package com.cydanex.rider

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.util.Log
import java.io.File
import java.io.IOException
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Foreground service of a shift: sends each GPS fix to the rider's OsmAnd URL through the
 * persistent [PositionQueue] and keeps the [JobsWatcher] running.
 */
class TrackingService : Service(), LocationListener {
    private val client = OkHttpClient()
    private val worker = HandlerThread("cydanex-track").apply { start() }
    private val bg = Handler(worker.looper)
    private lateinit var queue: PositionQueue
    /**
     * Null until begin() gets the rider, so earlier fixes are dropped and send() does nothing; the
     * watcher's callback replaces it later.
     */
    @Volatile private var me: Session.Me? = null
    /**
     * Set on the main thread before begin() is posted, so repeated starts post it once; cleared
     * only when begin() finds the rider signed out.
     */
    @Volatile private var tracking = false
    private var watcher: JobsWatcher? = null

    override fun onBind(i: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // A fixed file under filesDir, so a new instance first sends what an earlier one left
        // unsent.
        queue = PositionQueue(File(filesDir, "positions.txt"))
    }

    override fun onStartCommand(i: Intent?, flags: Int, startId: Int): Int {
        when (i?.action) {
            // Silencing only stops the alarm; a service started just for that, and not tracking,
            // stops itself at once.
            SILENCE -> { JobAlarm.stop(); if (!tracking) stopSelf() }
            OFF_SHIFT -> bg.post { offShift() }
            // MainActivity asks on every resume; a start while tracking changes nothing.
            else -> if (!tracking) {
                tracking = true
                startForeground(ID, note(R.string.n_waiting_gps))
                bg.post { begin() }
            }
        }
        // After the system kills and restarts the service, a null intent arrives, takes the else
        // branch and tracking begins again.
        return START_STICKY
    }

    private fun begin() {
        val m = try {
            Session.me(client)
        } catch (e: Session.SignedOut) {
            tracking = false
            return status(R.string.n_signed_out)
        } catch (e: Exception) {
            Log.w(TAG, "me: $e")
            // Any other failure, such as no network, retries every 30 s on the worker.
            bg.postDelayed({ begin() }, 30_000)
            return
        }
        if (!m.onShift) return stopSelf()
        me = m
        watcher = JobsWatcher(this, client, m) { me = it }.apply { start() }
        // Without location permission the watcher still runs and the notification says location is
        // missing.
        if (!Perms.location(this)) return status(R.string.n_no_location)
        val lm = getSystemService(LocationManager::class.java)
        // At most one update per 5 s and 10 m, delivered on the worker looper, so a send never
        // overlaps begin() or another send.
        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5_000L, 10f, this, worker.looper)
        if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) status(R.string.n_no_location)
    }

    private fun offShift() {
        try {
            // setShift returns the state the server stored, so only a confirmed off stops the
            // service; on other errors it keeps running and the button can be pressed again.
            if (!Session.setShift(client, false)) stopSelf()
        } catch (e: Session.SignedOut) {
            stopSelf()
        } catch (e: Exception) {
            Log.w(TAG, "shift: $e")
        }
    }

    /** Runs on the worker thread, where the updates are delivered. */
    override fun onLocationChanged(l: Location) {
        val m = me ?: return
        val batt = getSystemService(BatteryManager::class.java)
            .getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY).takeIf { it in 0..100 }
        queue.add(PositionQueue.entry(
            m.deviceId, l.latitude, l.longitude, l.time,
            if (l.hasSpeed()) l.speed else null,
            if (l.hasBearing()) l.bearing else null,
            if (l.hasAltitude()) l.altitude else null,
            if (l.hasAccuracy()) l.accuracy else null,
            batt, @Suppress("DEPRECATION") l.isFromMockProvider,
        ))
        queue.trim()
        send()
    }

    /** Sends from the head until the first failure; the rest waits for the next fix. */
    private fun send() {
        val url = me?.osmandUrl ?: return
        var sent = false
        try {
            while (true) {
                // The head is removed only after a successful answer, so a refused or thrown send
                // keeps it first for the next fix and positions arrive in order.
                val e = queue.peek() ?: break
                val ok = client.newCall(
                    Request.Builder().url(PositionQueue.urlFor(url, e)).header("User-Agent", Session.UA).build(),
                ).execute().use { it.isSuccessful }
                if (!ok) break
                queue.removeFirst()
                sent = true
            }
        } catch (e: IOException) {
            Log.w(TAG, "osmand: $e")
        }
        // During an outage nothing went through, so the previous status text stays.
        if (sent) status(R.string.n_sending)
    }

    override fun onProviderEnabled(p: String) = status(R.string.n_waiting_gps)
    override fun onProviderDisabled(p: String) = status(R.string.n_no_location)
    @Deprecated("Deprecated in Java")
    override fun onStatusChanged(p: String?, s: Int, b: Bundle?) {}

    private fun status(text: Int) = getSystemService(NotificationManager::class.java).notify(ID, note(text))

    private fun note(text: Int): Notification {
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE,
        )
        // Request code 1 keeps this PendingIntent apart from the one above.
        val off = PendingIntent.getService(
            this, 1, Intent(this, TrackingService::class.java).setAction(OFF_SHIFT), PendingIntent.FLAG_IMMUTABLE,
        )
        val b = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(this, App.CH_TRACKING)
        else @Suppress("DEPRECATION") Notification.Builder(this)
        return b.setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle(getString(R.string.n_on_shift))
            .setContentText(getString(text))
            .setContentIntent(open).setOngoing(true)
            .addAction(Notification.Action.Builder(null, getString(R.string.n_off_shift), off).build())
            .build()
    }

    override fun onDestroy() {
        watcher?.stop()
        // Updates are removed before the worker quits, so none is delivered to a stopped looper.
        getSystemService(LocationManager::class.java).removeUpdates(this)
        worker.quitSafely()
        super.onDestroy()
    }

    companion object {
        private const val TAG = "cydanex"
        private const val ID = 1
        const val SILENCE = "com.cydanex.rider.SILENCE"
        private const val OFF_SHIFT = "com.cydanex.rider.OFF_SHIFT"

        fun start(ctx: Context) {
            val i = Intent(ctx, TrackingService::class.java)
            // From API 26 the service must call startForeground soon, which onStartCommand does on
            // its first tracking start.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i) else ctx.startService(i)
        }

        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, TrackingService::class.java))
        }
    }
}
