// Stand-in for the fingerprint sensor behind Android's BiometricPrompt (Robolectric's own shadow
// answers success without the CryptoObject): the prompt waits for a finger, and answer() gives
// success with the CryptoObject it was given, or an error.
package device

import android.hardware.biometrics.BiometricPrompt
import android.os.CancellationSignal
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(BiometricPrompt::class)
class BiometricSensor {
    private class Waiting(val crypto: BiometricPrompt.CryptoObject?, val executor: Executor, val callback: BiometricPrompt.AuthenticationCallback)

    companion object {
        private var waiting: Waiting? = null

        /** A finger on the sensor: [recognized] gives success, otherwise the user cancels. */
        fun answer(recognized: Boolean): Boolean {
            val prompt = waiting ?: return false
            waiting = null
            prompt.executor.execute {
                if (recognized) {
                    prompt.callback.onAuthenticationSucceeded(
                        BiometricPrompt.AuthenticationResult(prompt.crypto, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC)
                    )
                } else {
                    prompt.callback.onAuthenticationError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled by user.")
                }
            }
            return true
        }
    }

    @Implementation
    protected fun authenticate(
        crypto: BiometricPrompt.CryptoObject,
        cancel: CancellationSignal,
        executor: Executor,
        callback: BiometricPrompt.AuthenticationCallback
    ) {
        // The CancellationSignal is ignored, so cancelling leaves the prompt waiting, whereas
        // Android ends the prompt with an error.
        waiting = Waiting(crypto, executor, callback)
    }

    @Implementation
    protected fun authenticate(cancel: CancellationSignal, executor: Executor, callback: BiometricPrompt.AuthenticationCallback) {
        waiting = Waiting(null, executor, callback)
    }
}
