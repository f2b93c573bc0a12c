/*
 * Tests host card emulation on the payyer/nfc channel by sending APDUs to phone.nfcService. An
 * armed payload answers SELECT with its UTF-8 bytes and status 9000, while a cleared payload or
 * any other command gets 6A82. With a bearer token the service fetches a fresh token, saves it in
 * the payyer_card preferences, and fetches again after deactivation or when the token is about to
 * expire. The tap-ready notification waits for permission.
 */
package com.example.finpay

import android.app.NotificationManager
import android.content.Context
import device.hexToBytes
import device.toHex
import host.Phone
import java.time.Instant
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCardEmulation

@RunWith(RobolectricTestRunner::class)
class HceTest {
    /**
     * An ISO 7816 SELECT by AID with P2 00, a 7-byte AID and a trailing Le byte.
     */
    private val select = "00A4040007F050415959455200".hexToBytes()
    private val phone = Phone()
    private val prefs = phone.activity.getSharedPreferences("payyer_card", Context.MODE_PRIVATE)

    /**
     * Splits a response into its body, read as UTF-8, and its last two bytes as a hex status word,
     * joined as body|status; an empty body gives a string such as |6A82.
     */
    private fun selectAnswer(command: ByteArray = select): String {
        val response = phone.nfcService.transceive(command)!!
        val status = response.copyOfRange(response.size - 2, response.size).toHex()
        return String(response.copyOfRange(0, response.size - 2), Charsets.UTF_8) + "|" + status
    }

    @Test
    fun reportsNfcAndHce() {
        assertEquals(true, phone.call("payyer/nfc", "isNfcAvailable").value)
        assertEquals(true, phone.call("payyer/nfc", "isHceAvailable").value)
    }

    @Test
    fun armedPayloadAnswersSelectUntilCleared() {
        phone.call("payyer/nfc", "setHcePayload", mapOf("payload" to "{\"nfc_token\":\"pyt_armed\"}"))
        assertEquals("PayyerHostApduService", ShadowCardEmulation.getPreferredService()?.shortClassName?.substringAfterLast('.'))
        assertEquals("{\"nfc_token\":\"pyt_armed\"}|9000", selectAnswer())
        phone.call("payyer/nfc", "clearHcePayload")
        assertEquals(null, ShadowCardEmulation.getPreferredService())
        // After clearing, SELECT is still answered, but with the NO_PAYYER_TOKEN text and status
        // 6A82.
        assertEquals("NO_PAYYER_TOKEN|6A82", selectAnswer())
    }

    @Test
    fun bearerTokenFetchesAndSavesAFreshToken() {
        phone.call("payyer/nfc", "setHceBearerToken", mapOf("bearer_token" to "demo-bearer"))
        val (body, status) = selectAnswer().split("|")
        assertEquals("9000", status)
        val token = JSONObject(body)
        assertTrue(token.getString("nfc_token").startsWith("pyt_"))
        assertEquals("GBP", token.getString("currency"))
        // The fetched body is saved as hce_payload, and the next SELECT answers with that same
        // body.
        assertEquals(body, prefs.getString("hce_payload", null))
        assertEquals("$body|9000", selectAnswer())
    }

    @Test
    fun deactivationFetchesANewToken() {
        phone.call("payyer/nfc", "setHceBearerToken", mapOf("bearer_token" to "second-bearer"))
        val first = selectAnswer().substringBefore("|")
        phone.nfcService.deactivate()
        // The new token arrives in the background, so the test waits until the saved payload
        // differs from the first one.
        assertTrue(phone.runUntil { prefs.getString("hce_payload", "").let { !it.isNullOrBlank() && it != first } })
        // The second-bearer account is answered with an NGN token, unlike the GBP token for
        // demo-bearer.
        assertEquals("NGN", JSONObject(prefs.getString("hce_payload", null)!!).getString("currency"))
    }

    @Test
    fun tapReadyNotificationAsksPermissionThenShows() {
        val notifications = shadowOf(phone.activity.getSystemService(NotificationManager::class.java))
        phone.call("payyer/nfc", "showTapReadyNotification")
        // Nothing is shown until the notification permission is granted.
        assertEquals(0, notifications.allNotifications.size)
        assertTrue(phone.answerPermissions(grant = true))
        assertEquals("Payyer Tap to Pay Ready", notifications.allNotifications.single().extras.getString("android.title"))
        phone.call("payyer/nfc", "hideTapReadyNotification")
        assertEquals(0, notifications.allNotifications.size)
    }

    @Test
    fun otherCommandsAndWrongAidGetNotFound() {
        phone.call("payyer/nfc", "setHcePayload", mapOf("payload" to "pyt_armed"))
        // A READ BINARY and a SELECT of a different AID both get 6A82 with no body.
        assertEquals("|6A82", selectAnswer("00B0000000".hexToBytes()))
        assertEquals("|6A82", selectAnswer("00A4040007A000000003101000".hexToBytes()))
        // A SELECT with P2 0C and no Le byte still matches and returns the armed payload.
        assertEquals("pyt_armed|9000", selectAnswer("00A4040C07F0504159594552".hexToBytes()))
    }

    @Test
    fun expiringPayloadIsDroppedForAFreshOne() {
        // A token with expires_at only five seconds away counts as expiring, so with a bearer
        // present the stored token is replaced by a fetched one.
        val expiring = JSONObject().put("nfc_token", "pyt_old").put("expires_at", Instant.now().plusSeconds(5).toString())
        phone.call("payyer/nfc", "setHcePayload", mapOf("payload" to expiring.toString(), "bearer_token" to "demo-bearer"))
        val (body, status) = selectAnswer().split("|")
        assertEquals("9000", status)
        assertNotEquals("pyt_old", JSONObject(body).getString("nfc_token"))
    }

    @Test
    fun refusedBearerGetsNoToken() {
        phone.call("payyer/nfc", "setHceBearerToken", mapOf("bearer_token" to "unknown-bearer"))
        // A bearer that gets no token leaves nothing saved, and SELECT answers NO_PAYYER_TOKEN.
        assertEquals("NO_PAYYER_TOKEN|6A82", selectAnswer())
        assertEquals(null, prefs.getString("hce_payload", null))
    }
}
