package com.cydanex.rider

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import kotlin.concurrent.thread
import okhttp3.OkHttpClient

/**
 * The rider web app in a WebView. After each page load and on resume it asks the server whether
 * the rider is on shift, and starts or stops [TrackingService] to match.
 */
class MainActivity : Activity() {
    /**
     * Shared by every followShift thread.
     */
    private val client = OkHttpClient()
    private lateinit var web: WebView
    private lateinit var offline: View

    override fun onCreate(s: Bundle?) {
        super.onCreate(s)
        setContentView(R.layout.activity_main)
        web = findViewById(R.id.web)
        offline = findViewById(R.id.offline)
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        // The web app signs in against the rider API host, whose rsess cookie Session reads.
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, true)
        web.webViewClient = object : WebViewClient() {
            // Runs after every load, reloads included, so a sign-in done in the page starts
            // tracking without a resume.
            override fun onPageFinished(v: WebView, url: String) = followShift()
            // Called for main-frame errors only, on every API level.
            @Deprecated("Deprecated in Java")
            override fun onReceivedError(v: WebView, code: Int, desc: String?, url: String?) = showOffline(true)
        }
        findViewById<View>(R.id.retry).setOnClickListener { showOffline(false); web.reload() }
        open(intent)
        askPermissions()
    }

    override fun onNewIntent(i: Intent) {
        super.onNewIntent(i)
        // Lets later getIntent calls return the newest notification's intent, not the launch one.
        setIntent(i)
        open(i)
    }

    override fun onResume() {
        super.onResume()
        followShift()
    }

    /** A notification's `hash` extra names the web app's route. */
    private fun open(i: Intent) = web.loadUrl(BuildConfig.BASE_URL + (i.getStringExtra("hash") ?: ""))

    private fun showOffline(on: Boolean) {
        offline.visibility = if (on) View.VISIBLE else View.GONE
        web.visibility = if (on) View.GONE else View.VISIBLE
    }

    private fun askPermissions() {
        // Below API 23 permissions are granted at install, and requestPermissions does not exist.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return
        val need = mutableListOf<String>()
        // Perms.notifications is only false on API 33 and up, so older devices never ask for this.
        if (!Perms.notifications(this)) need += Manifest.permission.POST_NOTIFICATIONS
        if (!Perms.location(this)) need += Manifest.permission.ACCESS_FINE_LOCATION
        if (need.isNotEmpty()) requestPermissions(need.toTypedArray(), 1)
    }

    /** Tracking runs while the server has the rider on shift; a network error changes nothing. */
    private fun followShift() {
        // Network calls are not allowed on the main thread, so this runs on a new thread each
        // time. A resume and a page load can therefore check at once.
        thread {
            try {
                if (Session.me(client).onShift) TrackingService.start(this) else TrackingService.stop(this)
            } catch (e: Session.SignedOut) {
                TrackingService.stop(this)
            } catch (e: Exception) {
                Log.w("cydanex", "shift: $e")
            }
        }
    }
}
