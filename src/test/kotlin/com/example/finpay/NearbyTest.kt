/*
 * Tests the payyer/nearby channel over the Nearby stub. A token this phone advertises is found by
 * a second PayyerNearbyBridge on another activity, and a scan keeps only tokens that start with
 * pyn in any case. Only one scan runs at a time, its window is clamped between 2500 and 20000 ms,
 * and permission requests are handled one at a time, each with its own error codes.
 */
package com.example.finpay

import android.app.Activity
import host.Phone
import host.Reply
import io.flutter.plugin.common.MethodCall
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NearbyTest {
    private val phone = Phone()

    private fun call(method: String, arguments: Map<String, Any?>? = null) = phone.call("payyer/nearby", method, arguments)

    /**
     * Starts a scan and grants the permission it asks for, so the scan window starts running.
     */
    private fun scan(durationMs: Int = 2500): Reply {
        val reply = call("scan", mapOf("duration_ms" to durationMs))
        phone.answerPermissions(grant = true)
        return reply
    }

    /**
     * Pulls the temporary_token of each endpoint out of a finished scan reply.
     */
    private fun tokens(reply: Reply) = ((reply.value as Map<*, *>)["endpoints"] as List<*>).map { (it as Map<*, *>)["temporary_token"] }

    @Test
    fun advertisedTokenIsFoundByAnotherPhoneUntilStopped() {
        call("startAdvertising", mapOf("temporary_token" to "pyn_mine", "name" to "Ann|Shop"))
        assertTrue(phone.answerPermissions(grant = true))
        // The second bridge has its own activity but the same application context, which is what
        // lets the stub's clients find each other.
        val other = PayyerNearbyBridge(Robolectric.buildActivity(Activity::class.java).setup().get())
        val found = Reply()
        other.handle(MethodCall("scan", mapOf("duration_ms" to 2500)), found)
        // The scan answers only after its 2500 ms window has run.
        phone.run(2500)
        val endpoint = ((found.value as Map<*, *>)["endpoints"] as List<*>).single() as Map<*, *>
        assertEquals("pyn_mine", endpoint["temporary_token"])
        // A | in the advertised name becomes a space in the name the scanner sees.
        assertEquals("Ann Shop", endpoint["name"])
        call("stopAdvertising")
        val again = Reply()
        other.handle(MethodCall("scan", mapOf("duration_ms" to 2500)), again)
        phone.run(2500)
        assertEquals(emptyList<Any>(), tokens(again))
    }

    @Test
    fun scanKeepsOnlyPayyerTokensAndStopsEarly() {
        // PYN_ann is kept, which shows that the prefix check ignores case; tok_bob is dropped.
        phone.nearbyPeer("Ann", "PYN_ann")
        phone.nearbyPeer("Bob", "tok_bob")
        val reply = scan(durationMs = 60_000)
        phone.run(100)
        assertEquals("nearby_scan_running", call("scan").errorCode)
        call("stopScan")
        // stopScan answers the 60 s scan early with what it has found so far.
        assertEquals(listOf("PYN_ann"), tokens(reply))
    }

    @Test
    fun stoppedScanLeavesTheNextScanItsWholeWindow() {
        scan()
        phone.run(1000)
        call("stopScan")
        val next = call("scan", mapOf("duration_ms" to 2500))
        phone.run(2400)
        // The first scan's timer, due at 2500 ms, would have fired 1500 ms in; the new scan is
        // still waiting at 2400 ms and is answered by 2550 ms, so the stopped timer does not
        // answer it.
        assertFalse(next.answered)
        phone.run(150)
        assertTrue(next.answered)
    }

    @Test
    fun scanDurationIsClamped() {
        // A 100 ms request is raised to 2500 ms, and a 60000 ms request is cut to 20000 ms.
        val short = scan(durationMs = 100)
        phone.run(2400)
        assertFalse(short.answered)
        phone.run(150)
        assertTrue(short.answered)
        val long = scan(durationMs = 60_000)
        phone.run(19_900)
        assertFalse(long.answered)
        phone.run(150)
        assertTrue(long.answered)
    }

    @Test
    fun permissionRequestRules() {
        // A blank token is refused before any permission is requested.
        assertEquals("nearby_token_missing", call("startAdvertising", mapOf("temporary_token" to " ")).errorCode)
        assertNull(shadowOf(phone.activity).lastRequestedPermission)
        val denied = call("scan")
        // While a permission request is open, another call that needs one is refused as busy.
        assertEquals("nearby_permission_busy", call("startAdvertising", mapOf("temporary_token" to "pyn_x")).errorCode)
        phone.answerPermissions(grant = false)
        assertEquals("nearby_permission_denied", denied.errorCode)
        val granted = call("startAdvertising", mapOf("temporary_token" to "pyn_x"))
        // The advertise call waits on the permission and is answered only once the permission is
        // granted.
        assertFalse(granted.toString(), granted.answered)
        phone.answerPermissions(grant = true)
        assertEquals(true, (granted.value as Map<*, *>)["advertising"])
    }
}
