/*
 * Tests the payyer/biometric channel: availability, device evidence, enrolling an EC key that is
 * returned as PEM, signatures that verify with that key, presence checks, and the error codes for
 * missing enrolment, blank payloads, cancelled prompts and missing strong biometrics. A call that
 * needs a prompt stays unanswered until BiometricSensor.answer settles the prompt and phone.run(0)
 * is called.
 */
package com.example.finpay

import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.net.wifi.WifiManager
import android.telephony.TelephonyManager
import android.util.Base64
import device.BiometricSensor
import host.Phone
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowWifiInfo

@RunWith(RobolectricTestRunner::class)
class BiometricTest {
    /**
     * JUnit makes a new instance for each test, so every test starts with its own Phone and no
     * earlier enrolment.
     */
    private val phone = Phone()

    private fun call(method: String, arguments: Map<String, Any?>? = null) = phone.call("payyer/biometric", method, arguments)

    /**
     * Enrols the device and rebuilds its public key: it drops the PEM header and footer lines,
     * joins the Base64 body across line breaks and decodes it as an X.509 key spec.
     */
    private fun enrolledKey(): PublicKey {
        val pem = (call("enrollDevice").value as Map<*, *>)["public_key"] as String
        assertTrue(pem.startsWith("-----BEGIN PUBLIC KEY-----\n") && pem.endsWith("\n-----END PUBLIC KEY-----"))
        val body = pem.lines().drop(1).dropLast(1).joinToString("")
        return KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.decode(body, Base64.DEFAULT)))
    }

    @Test
    fun reportsAvailabilityAndDeviceEvidence() {
        // The Wi-Fi and telephony values are set through Robolectric shadows before deviceEvidence
        // reads them.
        val wifi = ShadowWifiInfo.newInstance()
        shadowOf(wifi).setSSID("Cafe Payyer")
        shadowOf(phone.activity.applicationContext.getSystemService(WifiManager::class.java)).setConnectionInfo(wifi)
        val telephony = shadowOf(phone.activity.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)
        telephony.setNetworkOperatorName("Airtel")
        telephony.setSimOperatorName("unknown")
        telephony.setNetworkCountryIso("ng")
        assertEquals(true, call("isAvailable").value)
        val evidence = call("deviceEvidence").value as Map<*, *>
        // The expected name is the SSID that was set, wrapped in double quotes.
        assertEquals("\"Cafe Payyer\"", evidence["wifi_network_name"])
        assertEquals("Airtel", evidence["carrier"])
        // The country code is set as "ng" and comes back upper-cased as "NG".
        assertEquals("NG", evidence["network_country_iso"])
        // A SIM operator name of "unknown" is left out of the evidence, not reported as text.
        assertFalse(evidence.containsKey("sim_carrier"))
        assertEquals("com.example.finpay", evidence["package_name"])
    }

    @Test
    fun enrollReturnsAPublicKeyPem() {
        assertEquals("EC", enrolledKey().algorithm)
        assertEquals("ES256", (call("enrollDevice").value as Map<*, *>)["key_algorithm"])
    }

    @Test
    fun signedPayloadVerifiesWithTheEnrolledKey() {
        val key = enrolledKey()
        // The payload holds a non-ASCII sign, so a passing check shows that the signed bytes are
        // the UTF-8 encoding of the string.
        val reply = call("signPayload", mapOf("payload" to "pay 10 GBP to ₦ shop"))
        assertTrue(BiometricSensor.answer(recognized = true))
        phone.run(0)
        val signed = reply.value as Map<*, *>
        val verifier = Signature.getInstance("SHA256withECDSA").apply { initVerify(key) }
        verifier.update("pay 10 GBP to ₦ shop".toByteArray(Charsets.UTF_8))
        // The signature is decoded from Base64 and checked with SHA256withECDSA, which in Java
        // expects the DER form.
        assertTrue(verifier.verify(Base64.decode(signed["signature"] as String, Base64.DEFAULT)))
        assertEquals("ES256", signed["key_algorithm"])
    }

    @Test
    fun verifyPresenceAnswersVerified() {
        val reply = call("verifyPresence", mapOf("title" to "Confirm"))
        // The reply waits for the prompt, so nothing is answered before the sensor responds.
        assertFalse(reply.answered)
        assertTrue(BiometricSensor.answer(recognized = true))
        phone.run(0)
        assertEquals(true, (reply.value as Map<*, *>)["verified"])
    }

    @Test
    fun signingRules() {
        assertEquals("biometric_not_enrolled", call("signPayload", mapOf("payload" to "pay")).errorCode)
        // This blank payload is refused as empty_payload even though nothing is enrolled, so
        // blankness is checked before enrolment.
        assertEquals("empty_payload", call("signPayload", mapOf("payload" to " ")).errorCode)
        enrolledKey()
        val cancelled = call("signPayload", mapOf("payload" to "pay"))
        // A finger that is not recognized ends the prompt, and the channel reports that as
        // biometric_cancelled.
        assertTrue(BiometricSensor.answer(recognized = false))
        phone.run(0)
        assertEquals("biometric_cancelled", cancelled.errorCode)
    }

    @Test
    fun withoutStrongBiometricEveryStepIsRefused() {
        // Once the BiometricManager shadow refuses authentication, every call gives
        // biometric_unavailable, including signing before any enrolment, so availability is
        // checked before enrolment.
        Shadow.extract<ShadowBiometricManager>(phone.activity.getSystemService(BiometricManager::class.java)).setCanAuthenticate(false)
        assertEquals(false, call("isAvailable").value)
        listOf("enrollDevice", "verifyPresence").forEach { assertEquals("biometric_unavailable", call(it).errorCode) }
        assertEquals("biometric_unavailable", call("signPayload", mapOf("payload" to "pay")).errorCode)
    }
}
