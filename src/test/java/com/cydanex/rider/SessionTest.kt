/*
 * Checks Session against RiderBackend under Robolectric, with the cookie placed in the WebView
 * store by Phone.signIn: me parses the signed-in rider, setShift returns the stored value, and a
 * missing or ended session throws Session.SignedOut from both.
 */
package com.cydanex.rider

import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    private val phone = Phone()
    private val client = OkHttpClient()
    private val rider = RiderBackend.Rider(5, "Cleo", "dev-5", onShift = false)

    @After fun shutdown() = phone.backend.stop()

    @Test fun meReadsTheSignedInRider() {
        phone.signIn(rider)
        val me = Session.me(client)
        assertEquals(5L, me.id)
        assertEquals("dev-5", me.deviceId)
        assertFalse(me.onShift)
        assertEquals(listOf(rider.channel), me.rt.channels)
        // The OsmAnd URL comes from the server's answer, so it points at the backend.
        assertTrue(me.osmandUrl.startsWith(phone.backend.base))
    }

    @Test fun setShiftReturnsWhatTheServerStored() {
        phone.signIn(rider)
        assertTrue(Session.setShift(client, true))
        assertTrue(rider.onShift)
        // false here is the stored off state, not a failed request.
        assertFalse(Session.setShift(client, false))
        assertFalse(rider.onShift)
    }

    @Test fun noCookieOrAnEndedSessionIsSignedOut() {
        assertSignedOut()
        // The cookie stays in the store, but the backend no longer knows its session and answers
        // 401.
        phone.backend.signOut(phone.signIn(rider))
        assertSignedOut()
    }

    private fun assertSignedOut() {
        assertTrue(runCatching { Session.me(client) }.exceptionOrNull() is Session.SignedOut)
        assertTrue(runCatching { Session.setShift(client, true) }.exceptionOrNull() is Session.SignedOut)
    }
}
