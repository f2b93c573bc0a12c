/*
 * Tests NFC on the payyer/nfc channel with simulated tags passed to phone.tap. Reader mode gets
 * the token emulated by the phone's own HCE service, and NDEF tags are written, read and erased.
 * ClassicCard and UltralightCard tags are also written and read, and read-only, busy, missing-NFC,
 * empty-tag and pause cases give their error codes. Write, read and erase calls stay unanswered
 * until a tag is tapped.
 */
package com.example.finpay

import device.ClassicCard
import device.NdefCard
import device.PhoneCard
import device.UltralightCard
import host.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NfcTest {
    /**
     * Lazy, so a test that builds its own Phone, such as the one without NFC, never builds this
     * one.
     */
    private val phone by lazy { Phone() }
    private val token = "{\"nfc_token\":\"pyt_card_0123456789abcdef\",\"currency\":\"GBP\"}"

    @Test
    fun readerGetsTheTokenOfTheOtherPhone() {
        val events = phone.listen("payyer/nfc_events")
        phone.call("payyer/nfc", "setHcePayload", mapOf("payload" to token))
        phone.call("payyer/nfc", "startReader")
        // The tapped card answers through this phone's own HCE service, so the payload set above
        // is what the reader gets.
        phone.tap(PhoneCard(phone.nfcService))
        // The token reaches the event stream as the JSON form made by host.json.
        assertEquals(listOf(host.json(token)), events.received)
    }

    @Test
    fun writesReadsAndErasesACard() {
        val card = NdefCard()
        val write = phone.call("payyer/nfc", "writeNdefPayload", mapOf("payload" to token))
        assertTrue(!write.answered)
        phone.tap(card)
        assertEquals(true, write.value)
        val read = phone.call("payyer/nfc", "readNdefPayload")
        phone.tap(card)
        assertEquals(token, read.value)
        val erase = phone.call("payyer/nfc", "eraseNdefTag")
        phone.tap(card)
        assertEquals(true, erase.value)
        val empty = phone.call("payyer/nfc", "readNdefPayload")
        phone.tap(card)
        // After the erase, reading the same tag fails with nfc_read_empty.
        assertEquals("nfc_read_empty", empty.errorCode)
    }

    @Test
    fun cardsWithoutNdefFallBackToMifare() {
        listOf(ClassicCard(), UltralightCard()).forEach { card ->
            phone.call("payyer/nfc", "writeNdefPayload", mapOf("payload" to token))
            phone.tap(card)
            val read = phone.call("payyer/nfc", "readNdefPayload")
            phone.tap(card)
            assertEquals(token, read.value)
        }
        // A ClassicCard with keyA and keyB changed rejects the write, and the error message says
        // the card is locked.
        val locked = ClassicCard(keyA = ByteArray(6) { 7 }, keyB = ByteArray(6) { 7 })
        val write = phone.call("payyer/nfc", "writeNdefPayload", mapOf("payload" to token))
        phone.tap(locked)
        assertTrue(write.errorMessage!!.contains("locked"))
    }

    @Test
    fun readOnlyCardRefusesTheWrite() {
        val write = phone.call("payyer/nfc", "writeNdefPayload", mapOf("payload" to token))
        phone.tap(NdefCard(writable = false))
        assertEquals("nfc_write_failed", write.errorCode)
        assertEquals("This NFC card is read-only.", write.errorMessage)
    }

    @Test
    fun secondActionWhileOneWaitsIsBusy() {
        phone.call("payyer/nfc", "writeNdefPayload", mapOf("payload" to token))
        // One waiting write makes every other tag action busy, each with its own code.
        assertEquals("nfc_erase_busy", phone.call("payyer/nfc", "eraseNdefTag").errorCode)
        assertEquals("nfc_read_busy", phone.call("payyer/nfc", "readNdefPayload").errorCode)
        assertEquals("nfc_write_busy", phone.call("payyer/nfc", "writeNdefPayload", mapOf("payload" to "x")).errorCode)
        // A blank payload is refused as empty even while a write waits, so the empty check comes
        // before the busy check.
        assertEquals("nfc_payload_empty", phone.call("payyer/nfc", "writeNdefPayload", mapOf("payload" to " ")).errorCode)
    }

    @Test
    fun withoutNfcEveryActionIsRefused() {
        val noNfc = Phone(nfc = false)
        assertEquals(false, noNfc.call("payyer/nfc", "isNfcAvailable").value)
        assertEquals("nfc_unavailable", noNfc.call("payyer/nfc", "startReader").errorCode)
        assertEquals("nfc_unavailable", noNfc.call("payyer/nfc", "readNdefPayload").errorCode)
    }

    @Test
    fun tapWithNothingOnItSendsAnError() {
        val events = phone.listen("payyer/nfc_events")
        phone.call("payyer/nfc", "startReader")
        phone.tap(NdefCard())
        phone.tap(PhoneCard(phone.nfcService))
        // A fresh NdefCard and a phone with no payload set both produce the same error event.
        assertEquals(List(2) { "error nfc_error: No Payyer NFC token found." }, events.received)
    }

    @Test
    fun pauseCancelsTheWaitingAction() {
        val write = phone.call("payyer/nfc", "writeNdefPayload", mapOf("payload" to token))
        // Pausing the activity cancels the waiting write, and run(0) lets the cancellation reach
        // the reply.
        phone.controller.pause()
        phone.run(0)
        assertEquals("nfc_write_cancelled", write.errorCode)
    }
}
