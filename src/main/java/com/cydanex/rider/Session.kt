package com.cydanex.rider

import android.util.Log
import android.webkit.CookieManager
import java.io.IOException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONException
import org.json.JSONObject

object Session {
    /** A `User-Agent` string every fetch sends */
    const val UA: String = "HailRider/1.0.1 (Android)"

    /** The rider API's base: `https://rides.example`, or the `rider.api` system property when set. */
    private fun api(): String = System.getProperty("rider.api") ?: "https://rides.example"

    /**
     *  The WebView's cookies for the site, to attach as the `Cookie:`
     *  header of fetches. Null when no `rsess=` session cookie is present.
     */
    fun cookie(): String? {
        return try {
            // getCookie returns the header-form "a=1; b=2" string for that URL, which is sent
            // as-is.
            val raw = CookieManager.getInstance().getCookie(api()) ?: return null
            if (raw.contains("rsess=")) raw else null
        } catch (t: Throwable) {
            // Any CookieManager failure, such as a missing WebView, is treated as signed out.
            Log.w("rider-app", "cookie: $t"); null
        }
    }

    data class Me(
        val id: Long,
        val name: String,
        val deviceId: String,
        val onShift: Boolean,
        val osmandUrl: String,
        val rt: Rt,
    )
    data class Rt(val url: String, val token: String, val project: String, val channels: List<String>)

    /** GET /api/rider/me. Throws [SignedOut] without a session cookie or on HTTP 401. */
    @Throws(SignedOut::class, IOException::class, JSONException::class)
    fun me(client: OkHttpClient): Me {
        val cookie = cookie() ?: throw SignedOut()
        client.newCall(
            Request.Builder().url("${api()}/api/rider/me")
                .header("Cookie", cookie).header("User-Agent", UA).build(),
        ).execute().use { r ->
            if (r.code == 401) throw SignedOut()
            if (!r.isSuccessful) throw IOException("me: HTTP ${r.code}")
            // The response is parsed inside use so the body is closed even if parsing throws.
            return parseMe(JSONObject(r.body!!.string()))
        }
    }

    /** Hydrate the [Me] shape from a parsed /api/rider/me response. */
    @Throws(JSONException::class)
    fun parseMe(j: JSONObject): Me {
        val r = j.getJSONObject("rider")
        val rt = j.getJSONObject("rt")
        // Channels are optional and become an empty list; url, token and project are required and
        // throw if absent.
        val ch = rt.optJSONArray("channels")
        val channels = mutableListOf<String>()
        if (ch != null) for (i in 0 until ch.length()) channels += ch.getString(i)
        return Me(
            id = r.getLong("id"),
            name = r.optString("name"),
            deviceId = r.getString("device_id"),
            onShift = r.optBoolean("on_shift"),
            osmandUrl = j.getString("osmand_url"),
            rt = Rt(rt.getString("url"), rt.getString("token"), rt.getString("project"), channels),
        )
    }

    /** Returns the server's `on_shift` value. Throws [SignedOut] without a session cookie or on HTTP 401. */
    @Throws(SignedOut::class, IOException::class, JSONException::class)
    fun setShift(client: OkHttpClient, on: Boolean): Boolean {
        val cookie = cookie() ?: throw SignedOut()
        // Body is {"on":true} or {"on":false}, sent as application/json.
        val body = JSONObject().put("on", on).toString().toRequestBody(JSON)
        client.newCall(
            Request.Builder().url("${api()}/api/rider/shift")
                .header("Cookie", cookie).header("User-Agent", UA).post(body).build(),
        ).execute().use { r ->
            if (r.code == 401) throw SignedOut()
            if (!r.isSuccessful) throw IOException("shift: HTTP ${r.code}")
            val j = JSONObject(r.body!!.string())
            // A reply without on_shift reads as false.
            return j.optBoolean("on_shift")
        }
    }

    class SignedOut : Exception("signed out")
    /**
     * Declared after use in source order, but an object's initializer finishes before setShift can
     * run, so JSON is set when read.
     */
    private val JSON = "application/json".toMediaType()
}
