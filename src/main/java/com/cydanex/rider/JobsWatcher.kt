/*
 * Keeps a WebSocket open to the rider's realtime channels on its own HandlerThread and posts
 * notifications for new jobs, offers and shop-link changes while the app is in the background.
 * start loads the saved seen ids and queues connect. connect refreshes the session when its token
 * is near expiry, opens the socket, sends auth and starts a ping loop. Each incoming text is
 * parsed on the handler thread, so the seen sets, ws and delayMs change there. Dropped sockets
 * reconnect with a backoff that grows up to 30 s and resets once auth succeeds.
 */
package com.cydanex.rider

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.util.Base64
import android.util.Log

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import org.json.JSONArray
import org.json.JSONObject

/**
 * Drzi WebSocket k realtime kanalom ridera a upozornuje na nove joby,
 * ponuky a zmeny vztahu s obchodmi, ked app nie je vo foregrounde.
 */
class JobsWatcher(
    private val ctx: Context,
    private val client: OkHttpClient,
    private var me: Session.Me,
    private val onMe: (Session.Me) -> Unit,
) {
    /**
     * Every connect, reconnect, ping and message step runs on this looper. stop quits it, so a
     * stopped watcher cannot be started again.
     */
    private val t = HandlerThread("cydanex-jobs").apply { start() }
    private val h = Handler(t.looper)
    private var ws: WebSocket? = null
    private var stopped = false
    /**
     * This is the next reconnect delay. It is multiplied by 1.7 per reconnect, capped at 30000,
     * and set back to 1000 on auth_success.
     */
    private var delayMs = 1000L
    private val seenJobs = LinkedHashSet<Long>()
    private val seenOffers = LinkedHashSet<Long>()
    private val prefs: SharedPreferences = App.prefs(ctx)

    fun start() {
        // A missing pref gives "", which splits to [""]. toLongOrNull drops that, so the first run
        // starts with empty sets.
        prefs.getString("seenJobs", "")!!.split(',')
            .mapNotNull { it.toLongOrNull() }.let { seenJobs.addAll(it) }
        prefs.getString("seenOffers", "")!!.split(',')
            .mapNotNull { it.toLongOrNull() }.let { seenOffers.addAll(it) }
        h.post { connect() }
    }

    fun stop() {
        stopped = true
        // The close and quit are posted, not run inline, so they run after work already queued.
        // The flag set above makes any queued connect, reconnect or ping return early.
        h.post {
            ws?.close(1000, "off shift")
            ws = null
            t.quitSafely()
        }
    }

    private fun connect() {
        if (stopped) return
        // ked je token blizko exp, obnovime ho
        if (expiresInS(me.rt.token) < 120) {
            try {
                me = Session.me(client)
                onMe(me)
            } catch (e: Exception) {
                Log.w(TAG, "token: ${e.message}")
            }
        }
        val wsReq = Request.Builder().url(me.rt.url)
            .header("User-Agent", Session.UA).build()
        ws = client.newWebSocket(wsReq, object : WebSocketListener() {
            override fun onOpen(s: WebSocket, r: Response) {
                // auth must be the first frame. The server's auth_success reply, handled in
                // handle, triggers the state requests and subscriptions.
                s.send(JSONObject().put("type", "auth").put("token", me.rt.token).toString())
                // There is one ping loop per socket. It ends once ws points at a different socket
                // or is null.
                schedulePing(s)
            }
            override fun onMessage(s: WebSocket, text: String) {
                // This runs on OkHttp's reader thread, which is why lastMsgAt is @Volatile. Only
                // text frames reset the silence timer.
                lastMsgAt = System.currentTimeMillis()
                h.post { handle(s, text) }
            }
            // A socket that was already dropped (silence, auth) or replaced schedules no second
            // reconnect.
            override fun onFailure(s: WebSocket, e: Throwable, r: Response?) {
                h.post { if (ws === s) reconnect("failure: ${e.message}") }
            }
            override fun onClosed(s: WebSocket, code: Int, reason: String) {
                h.post { if (ws === s) reconnect("closed $code") }
            }
        })
    }
    @Volatile private var lastMsgAt = 0L

    private fun reconnect(why: String) {
        if (stopped) return
        // Clearing ws turns the old socket's pending callbacks and ping loop into no-ops.
        ws = null
        Log.i(TAG, "ws $why; again in ${delayMs / 1000} s")
        h.postDelayed({ connect() }, delayMs)
        // For example, the delays go 1000, 1700, 2890, 4913 ms and so on, until the 30000 cap.
        delayMs = (delayMs * 1.7).toLong().coerceAtMost(30_000)
    }

    private fun schedulePing(s: WebSocket) {
        h.postDelayed({
            if (ws !== s || stopped) return@postDelayed
            // With pings every 50 s, a gap over 70 s means at least one ping got no reply. For
            // example, the last message at 0 s passes the check at 50 s but fails at 100 s.
            // lastMsgAt > 0 skips the check until some message has arrived.
            if (System.currentTimeMillis() - lastMsgAt > 70_000 && lastMsgAt > 0) {
                s.cancel(); reconnect("silent"); return@postDelayed
            }
            s.send("{\"type\":\"ping\"}")
            schedulePing(s)
        }, 50_000)
    }

    private fun handle(s: WebSocket, text: String) {
        // Frames that are not JSON are dropped silently.
        val m = try { JSONObject(text) } catch (e: Exception) { return }
        when (m.optString("type")) {
            "auth_success" -> {
                delayMs = 1000 // spojenie funguje: reset backoffu
                // Each channel gets one rt_state_get each for jobs and offers, then rt_subscribe.
                // The state replies come back as channel_state.
                me.rt.channels.forEach { ch ->
                    // vyziadaj aktualny stav jobs/offers, potom odober kanal
                    listOf("jobs", "offers").forEach { key ->
                        s.send(
                            JSONObject().put("cmd", "rt_state_get")
                                .put("project_id", me.rt.project).put("channel", ch).put("key", key)
                                .toString()
                        )
                    }
                    s.send(
                        JSONObject().put("cmd", "rt_subscribe")
                            .put("project_id", me.rt.project).put("channel", ch).toString()
                    )
                }
            }
            "error" -> {
                val c = m.optString("code")
                // If the refresh ends in SignedOut, the service stops and no reconnect is made.
                // Any other refresh failure still reconnects, with the old token.
                if (c.contains("auth")) {
                    // token neplati: obnovime, ked sme odhlaseni -> koniec
                    try { me = Session.me(client); onMe(me) }
                    catch (e: Session.SignedOut) { TrackingService.stop(ctx); return }
                    catch (_: Exception) {}
                    // ws is still this socket when cancel runs, and reconnect clears it before the
                    // posted failure callback runs. That callback then finds ws !== s and does
                    // nothing.
                    s.cancel(); reconnect("auth")
                }
            }
            "message" -> {
                val ev = m.optString("event")
                val data = m.opt("data")
                // pos events are ignored. link events are acted on only when data is a JSONObject.
                when (ev) {
                    "jobs", "offers" -> onState(ev, data)
                    "pos", "link" -> if (ev == "link" && data is JSONObject) onLink(data)
                    "revoked" -> {
                        // prepojenie zrusene: upozornime a zastavime sluzbu
                        notify("Cydanex Rider", "This shop link no longer works; sign in again.", "#me")
                        TrackingService.stop(ctx)
                    }
                }
            }
            "channel_state" -> {
                // odpoved na rt_state_get
                val st = m.optJSONObject("state") ?: return
                // Any key other than "jobs" is handled as offers in onState.
                val key = m.optString("key")
                onState(key, st.opt("data"))
            }
        }
    }

    private fun onState(key: String, data: Any?) {
        // data may be the list itself or an object holding an offers array. Any other type ends
        // the update without changes.
        val arr: JSONArray = when (data) {
            is JSONArray -> data
            is JSONObject -> data.optJSONArray("offers") ?: JSONArray()
            else -> return
        }
        val seen = if (key == "jobs") seenJobs else seenOffers
        val nove = mutableListOf<JSONObject>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val id = o.optLong("id", -1)
            if (id < 0) continue
            // add is false for an id already seen, so only first sightings notify. With empty
            // sets, every listed item counts as new.
            if (seen.add(id)) nove.add(o)
        }
        // At most 200 ids are stored. The sets keep the order ids were seen in, so takeLast keeps
        // the newest 200.
        prefs.edit()
            .putString(
                if (key == "jobs") "seenJobs" else "seenOffers",
                seen.toList().takeLast(200).joinToString(",")
            )
            .apply()
        // vo foregrounde neupozornujeme
        if (nove.isEmpty() || App.foreground) return
        if (key == "jobs") {
            // Only the first new job is shown in detail. For example, three new jobs give "(+2
            // more)".
            val j = nove[0]
            val shop = j.optJSONObject("shop")?.optString("name") ?: "a shop"
            val more = if (nove.size > 1) " (+${nove.size - 1} more)" else ""
            notify(
                "New job: #${j.optInt("number")} at $shop$more",
                "Collect at $shop \u00b7 ${j.optString("address")}", "#jobs", 10, alarm = true
            )
        } else {
            // The waiting count covers only the offers that are new in this update, not all listed
            // offers.
            val o = nove[0]
            val shop = o.optJSONObject("shop")?.optString("name") ?: "a shop"
            notify(
                "Order to take at $shop",
                "#${o.optInt("number")} \u00b7 tap to accept" +
                    (if (nove.size > 1) " (${nove.size} waiting)" else ""),
                "#offers", 11, alarm = true
            )
        }
    }

    /** Zmena vztahu rider-obchod: upozornenie, ked app nie je vo foregrounde. */
    private fun onLink(d: JSONObject) {
        val shop = d.optString("shop", "A shop")
        val msg = when (d.optString("what")) {
            "invited" -> "$shop invites you to ride for them"
            "accepted" -> "$shop approved you: you now get their orders"
            "declined" -> "$shop declined your request"
            "removed" -> "$shop removed you"
            "converted" -> "$shop made you a partner: you can join other shops too"
            "suspended" -> "Your account was suspended by Cydanex"
            "reinstated" -> "Your account is active again"
            "paused" -> "$shop paused you"
            else -> return
        }
        // An unknown "what" returns above without notifying. A missing shop name reads "A shop".
        if (!App.foreground) notify("Cydanex Rider", msg, "#shops", 12)
    }

    private fun notify(title: String, text: String, hash: String, id: Int = 13, alarm: Boolean = false) {
        // The alarm rings even when the notification permission is missing.
        if (alarm) JobAlarm.ring(ctx)
        if (!Perms.notifications(ctx)) return
        // The request code equals the notification id (10 jobs, 11 offers, 12 shops, 13 default).
        // Each kind therefore replaces its own earlier notification and intent, and
        // FLAG_UPDATE_CURRENT refreshes the hash extra.
        val tap = PendingIntent.getActivity(
            ctx, id,
            Intent(ctx, MainActivity::class.java).putExtra("hash", hash)
                .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // alarm ide do kanala "alarm", ostatne do "jobs"
        val b = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            // Before O there are no channels. Priority and defaults are set instead, and alarms
            // get only the lights default.
            Notification.Builder(ctx, if (alarm) App.CH_ALARM else App.CH_JOBS)
        else @Suppress("DEPRECATION") Notification.Builder(ctx)
                .setPriority(Notification.PRIORITY_HIGH)
                .setDefaults(if (alarm) Notification.DEFAULT_LIGHTS else Notification.DEFAULT_ALL)
        b.setSmallIcon(android.R.drawable.ic_dialog_map)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(Notification.BigTextStyle().bigText(text))
            .setContentIntent(tap).setAutoCancel(true)
        if (alarm) {
            // zrusenie upozornenia alebo akcia umlci zvonenie
            val silence = PendingIntent.getService(
                ctx, 20,
                Intent(ctx, TrackingService::class.java).setAction(TrackingService.SILENCE),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            b.setCategory(Notification.CATEGORY_ALARM)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setDeleteIntent(silence)
                .addAction(Notification.Action.Builder(null, ctx.getString(R.string.n_silence), silence).build())
        }
        ctx.getSystemService(NotificationManager::class.java).notify(id, b.build())
    }

    companion object {
        private const val TAG = "cydanex"

        /** Sekundy do exp z JWT claimu bez kontroly podpisu (len pre planovanie obnovy). */
        fun expiresInS(token: String): Long = try {
            val p = token.split('.')[1]
            val payload = Base64.decode(p, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
            val json = JSONObject(String(payload, Charsets.UTF_8))
            json.getLong("exp") - System.currentTimeMillis() / 1000
        } catch (e: Exception) { Long.MAX_VALUE } // neda sa precitat -> obnovu nevynucujeme
    }
}
