package com.cydanex.rider

import java.io.File
import java.net.URLEncoder
import java.util.ArrayDeque
import java.util.Locale

/**
 *  Persistent store-and-forward queue of OsmAnd-formatted position
 *  request strings (see [urlFor]). No Android deps, so it is
 *  unit-testable.
 *
 *  `max` caps the number of strings kept by itself — oldest entries
 *  are dropped first when the cap is exceeded so a long outage can't
 *  bloat the backing file past sanity.
 */
class PositionQueue(
    /** When non-null, the queue is mirrored to this file after every mutation. */
    private val file: File?,
    private val max: Int = 2000,
) {
    /**
     * Oldest entries sit at the head; add appends at the tail and the upload side reads and
     * removes from the head.
     */
    private val q = ArrayDeque<String>()

    init {
        if (file != null && file.isFile) {
            // Blank lines are skipped, so a file that saved an empty queue as "" loads back empty.
            file.forEachLine { line -> if (line.isNotBlank()) q.addLast(line) }
        }
    }

    @Synchronized fun add(entry: String) {
        q.addLast(entry)
        // Evicts from the head, so the newest fix always survives; with max 2000 the 2001st add
        // drops the oldest.
        while (q.size > max) q.removeFirst()
        save()
    }

    @Synchronized fun peek(): String? = q.peekFirst()

    @Synchronized fun removeFirst() {
        q.pollFirst()
        save()
    }

    val size: Int
        @Synchronized get() = q.size

    /**
     *  Drop older-than-[keepS] entries when the queue holds more than
     *  [over] items. Uses the timestamp of the last entry in the queue
     *  as the reference. Returns the number of entries removed. Safe to
     *  call from any thread. No-op if the queue holds [over] items or
     *  fewer, or if the last entry has no parseable timestamp.
     */
    @Synchronized fun trim(keepS: Long = 600, over: Int = 60): Int {
        if (q.size <= over) return 0
        val lastTs = timestampOf(q.peekLast() ?: return 0) ?: return 0
        var dropped = 0
        // Stops at one entry so the reference entry itself is never removed.
        while (q.size > 1) {
            // An oldest entry without a timestamp stops the trim rather than being dropped.
            val firstTs = timestampOf(q.peekFirst() ?: break) ?: break
            // Age is measured against the newest entry, not the clock: with last 1000 and first
            // 390, 610 > 600 so it goes.
            if (lastTs - firstTs <= keepS) break
            q.pollFirst(); dropped++
        }
        if (dropped > 0) save()
        return dropped
    }

    /** Persist to file (best-effort, errors swallowed). */
    private fun save() {
        try {
            // Rewrites the whole file each mutation, one entry per line; entries contain no
            // newlines since the id is URL-encoded.
            file?.writeText(q.joinToString("\n"))
        } catch (_: Exception) { /* best-effort */ }
    }

    companion object {
        fun urlFor(base: String, entry: String): String =
            base + (if (base.contains('?')) "&" else "?") + entry

        fun timestampOf(entry: String?): Long? =
            entry?.split('&')?.firstOrNull { it.startsWith("timestamp=") }
                ?.substringAfter('=')?.toLongOrNull()

        /**
         *  Build an OsmAnd-formatted position request string. The server
         *  wants `timestamp` in **seconds**, speed in **knots**, heading
         *  as **bearing**.
         */
        fun entry(
            deviceId: String,
            lat: Double,
            lon: Double,
            timeMs: Long,
            speedMs: Float?,
            bearing: Float?,
            altitude: Double?,
            accuracy: Float?,
            batt: Int?,
            mock: Boolean = false,
        ): String {
            val sb = StringBuilder()
            sb.append("id=").append(enc(deviceId))
            sb.append("&lat=").append(lat)
            sb.append("&lon=").append(lon)
            // Seconds, truncated: 1699999999999 ms becomes 1699999999.
            sb.append("&timestamp=").append(timeMs / 1000)
            if (mock) sb.append("&mock=1")
            // Converts m/s to knots with 1.943844; 10 m/s gives "19.44". Locale.US keeps a dot as
            // the decimal separator.
            if (speedMs != null) sb.append("&speed=").append(String.format(Locale.US, "%.2f", speedMs * 1.943844))
            if (bearing != null) sb.append("&bearing=").append(String.format(Locale.US, "%.1f", bearing))
            if (altitude != null) sb.append("&altitude=").append(String.format(Locale.US, "%.1f", altitude))
            if (accuracy != null) sb.append("&accuracy=").append(String.format(Locale.US, "%.1f", accuracy))
            if (batt != null) sb.append("&batt=").append(batt)
            return sb.toString()
        }

        private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")
    }
}
