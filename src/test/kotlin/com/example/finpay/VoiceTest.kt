/*
 * Tests the payyer/voice channel: recording a clip once the microphone permission is granted,
 * text-to-speech and its failures, playing Base64 and asset audio to the end, a generated beep,
 * stopping playback, and refusing empty audio. Replies that wait on recording or playback are
 * driven with phone.run or phone.runUntil.
 */
package com.example.finpay

import android.Manifest
import android.util.Base64
import device.Speaker
import host.Phone
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class VoiceTest {
    private val phone by lazy { Phone() }

    private fun call(method: String, arguments: Map<String, Any?>? = null) = phone.call("payyer/voice", method, arguments)

    /**
     * Builds a 0.1 s WAV in memory: a 44-byte RIFF header for mono 16-bit PCM at 8000 Hz (byte
     * rate 16000, block align 2) followed by 800 zero samples, which is 1600 data bytes. It is
     * returned as Base64 with no line breaks.
     */
    private fun wav(): String {
        val samples = 800
        val wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(samples * 2)
        return Base64.encodeToString(wav.array(), Base64.NO_WRAP)
    }

    @Test
    fun recordsAClipOfAtLeastTheShortestDuration() {
        shadowOf(phone.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val reply = call("recordHi", mapOf("duration_ms" to 100))
        assertTrue(phone.runUntil { reply.answered })
        val clip = reply.value as Map<*, *>
        // A 100 ms request is raised to the shortest clip, 900 ms.
        assertEquals(900, clip["duration_ms"])
        val audio = (clip["audio_sample"] as String).removePrefix("data:audio/mp4;base64,")
        // The sample is a data URL, and byte_length counts the decoded bytes, not the Base64
        // characters.
        assertEquals(clip["byte_length"], Base64.decode(audio, Base64.DEFAULT).size)
        assertTrue(clip["byte_length"] as Int > 10_000)
    }

    @Test
    fun recordingWaitsForTheMicrophonePermission() {
        val denied = call("recordHi")
        // A second call while the first still waits on the permission is refused as busy.
        assertEquals("voice_recording_busy", call("recordHi").errorCode)
        phone.answerPermissions(grant = false)
        assertEquals("voice_permission_denied", denied.errorCode)
        val granted = call("recordHi", mapOf("duration_ms" to 900))
        phone.answerPermissions(grant = true)
        assertTrue(phone.runUntil { granted.answered })
        assertEquals("audio/mp4", (granted.value as Map<*, *>)["mime_type"])
    }

    @Test
    fun speaksThePromptAndAnswersWhenDone() {
        val reply = call("speak", mapOf("text" to "Payment received", "language" to "en-US"))
        assertEquals(true, reply.value)
        assertEquals("Payment received", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)
        // Blank text answers false rather than an error.
        assertEquals(false, call("speak", mapOf("text" to "  ")).value)
    }

    @Test
    fun speechEngineThatFailsToStartIsUnavailable() {
        val reply = Phone(speechEngineStarts = false).call("payyer/voice", "speak", mapOf("text" to "Hi"))
        assertEquals("tts_unavailable", reply.errorCode)
    }

    @Test
    fun playsBase64AudioToTheEnd() {
        val reply = call("playBase64Audio", mapOf("audio_base64" to "data:audio/wav;base64," + wav(), "mime_type" to "audio/wav"))
        assertFalse(reply.answered)
        // 450 ms is more than the 100 ms clip, so the reply comes once playback ends.
        phone.run(450)
        assertEquals(true, reply.value)
    }

    @Test
    fun playsAnAssetToTheEnd() {
        val reply = call("playAssetAudio", mapOf("asset" to "assets/audio/payyer_prompt.wav"))
        phone.run(450)
        assertEquals(true, reply.value)
        assertEquals("audio_asset_unavailable", call("playAssetAudio", mapOf("asset" to "assets/audio/none.wav")).errorCode)
        // A missing asset and a blank asset name get different error codes.
        assertEquals("audio_asset_empty", call("playAssetAudio", mapOf("asset" to " ")).errorCode)
    }

    @Test
    fun beepPlaysTheChime() {
        assertEquals(true, call("playBeep").value)
        val chime = Speaker.lastSamples!!
        // The chime is 310 ms at 44100 Hz, which is 13671 samples, and a sample above 5000 shows
        // it is not silent.
        assertEquals(44_100 * 310 / 1000, chime.size)
        assertTrue(chime.any { it > 5000 })
    }

    @Test
    fun stopAnswersThePlayingCallAndItself() {
        val playing = call("playAssetAudio", mapOf("asset" to "assets/audio/payyer_prompt.wav"))
        // Stopping answers the stop call and also completes the waiting playback call with true.
        assertEquals(true, call("stopAudio").value)
        assertEquals(true, playing.value)
    }

    @Test
    fun emptyAudioIsRefused() {
        assertEquals("audio_empty", call("playBase64Audio", mapOf("audio_base64" to " ")).errorCode)
        // A data URL prefix with nothing after it counts as empty, just like a blank string.
        assertEquals("audio_empty", call("playBase64Audio", mapOf("audio_base64" to "data:audio/wav;base64,")).errorCode)
    }
}
