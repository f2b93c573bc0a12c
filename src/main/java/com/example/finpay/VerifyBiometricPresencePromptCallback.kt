/*
 * Answers a Flutter presence check with verified true once the biometric prompt succeeds, with no
 * crypto object involved, and passes prompt errors back with their code.
 */
package com.example.finpay

import androidx.biometric.BiometricPrompt
import io.flutter.plugin.common.MethodChannel

class VerifyBiometricPresencePromptCallback(
    private val result: MethodChannel.Result,
) : BiometricPrompt.AuthenticationCallback() {
    override fun onAuthenticationSucceeded(authResult: BiometricPrompt.AuthenticationResult) {
        result.success(
            mapOf(
                "verified" to true,
                "biometric_type" to "platform_biometric"
            )
        )
    }

    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
        result.error("biometric_auth_error", errString.toString(), errorCode)
    }

    /**
     * Rejected attempts keep the prompt open, so no reply is sent here.
     */
    override fun onAuthenticationFailed() {
    }
}
