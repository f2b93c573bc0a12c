/*
 * Finishes a biometric signing request from Flutter. When the prompt succeeds, the Signature
 * unlocked by its crypto object signs the payload's UTF-8 bytes. The Base64 signature then goes
 * back over the method channel together with the activity's device evidence, and any failure goes
 * back as a channel error instead.
 */
package com.example.finpay

import android.util.Base64
import androidx.biometric.BiometricPrompt
import io.flutter.plugin.common.MethodChannel
import java.nio.charset.StandardCharsets

class SignBiometricPayloadPromptCallback(
    private val payload: String,
    private val result: MethodChannel.Result,
    private val activity: MainActivity
) : BiometricPrompt.AuthenticationCallback() {
    override fun onAuthenticationSucceeded(authResult: BiometricPrompt.AuthenticationResult) {
        try {
            // The prompt must have been started with a CryptoObject that wraps a Signature;
            // without one, checkNotNull throws and the catch below reports it.
            val signature = checkNotNull(authResult.cryptoObject?.signature) {
                "Biometric signature object was not returned."
            }
            signature.update(payload.toByteArray(StandardCharsets.UTF_8))
            val signedPayload = signature.sign()
            // NO_WRAP keeps the Base64 on one line with no newlines, and signed_payload echoes the
            // exact string that was signed.
            result.success(
                mapOf(
                    "signature" to Base64.encodeToString(signedPayload, Base64.NO_WRAP),
                    "signed_payload" to payload,
                    "key_algorithm" to "ES256",
                    "biometric_type" to "platform_biometric",
                    "device_evidence" to activity.deviceEvidencePayload()
                )
            )
        } catch (error: Exception) {
            // Every exception from signing or building the reply becomes this one error code; a
            // null message falls back to the fixed text.
            result.error(
                "biometric_sign_failed",
                error.message ?: "Payyer biometric signing failed.",
                null
            )
        }
    }

    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
        result.error("biometric_auth_error", errString.toString(), errorCode)
    }

    /**
     * A rejected attempt leaves the prompt open for a retry, so the result stays pending until
     * success or error.
     */
    override fun onAuthenticationFailed() {
    }
}
