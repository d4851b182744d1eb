/*
 * Plain JUnit checks of PositionQueue: the OsmAnd query built from one fix, how that query joins
 * the receiver URL, the size cap, time-based trimming and reloading from the same file.
 */
package com.cydanex.rider

import java.io.File
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test

class PositionQueueTest {
    @Test fun entryIsOsmAndFormatted() {
        val before = Locale.getDefault()
        // Under a locale with a decimal comma, numbers must still use a dot.
        Locale.setDefault(Locale.GERMANY)
        try {
            assertEquals(
                "id=rider+7%2F1&lat=48.1&lon=17.1&timestamp=1699999999&mock=1&speed=19.44&bearing=90.5&altitude=120.0&accuracy=5.0&batt=80",
                PositionQueue.entry("rider 7/1", 48.1, 17.1, 1699999999999, 10f, 90.5f, 120.0, 5f, 80, mock = true),
            )
        } finally {
            Locale.setDefault(before)
        }
        // 3999 ms truncates to 3 s, and null readings are left out of the query.
        assertEquals("id=x&lat=1.0&lon=2.0&timestamp=3", PositionQueue.entry("x", 1.0, 2.0, 3999, null, null, null, null, null))
        // A URL with a query gets "&" before the entry; a URL without one gets "?".
        assertEquals("http://h/o?key=1&id=x", PositionQueue.urlFor("http://h/o?key=1", "id=x"))
        assertEquals("http://h/o?id=x", PositionQueue.urlFor("http://h/o", "id=x"))
    }

    @Test fun capDropsTheOldest() {
        val q = PositionQueue(null, max = 2)
        listOf("a", "b", "c").forEach { q.add(it) }
        assertEquals(2, q.size)
        assertEquals("b", q.peek())
    }

    @Test fun trimMeasuresAgainstTheNewestEntry() {
        val q = PositionQueue(null)
        listOf(100, 400, 1000).forEach { q.add("id=x&timestamp=$it") }
        // The newest entry is 1000, so the cutoff is 400. With over = 3 and three entries nothing
        // goes; with over = 2 only 100 is dropped, and 400, exactly 600 s older, stays.
        assertEquals(0, q.trim(keepS = 600, over = 3))
        assertEquals(1, q.trim(keepS = 600, over = 2))
        assertEquals("id=x&timestamp=400", q.peek())
    }

    @Test fun aNewQueueOnTheSameFileHoldsWhatTheOldOneHad() {
        val f = File.createTempFile("positions", ".txt").apply { deleteOnExit() }
        PositionQueue(f).apply { add("a"); add("b"); add("c"); removeFirst() }
        val q = PositionQueue(f)
        assertEquals(2, q.size)
        assertEquals("b", q.peek())
    }
}
