/*
 * Answers the slapshot method-channel calls by probing the class loader for a fixed list of class
 * names; availability, the requirements map and both capture calls all derive from that probe,
 * which is repeated on every call.
 */
package com.example.finpay

import android.app.Activity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Android side of the PAYYER Slapshot (four-finger slap) integration.
 *
 * Only detects whether an Integrated Biometrics SDK class is on the classpath;
 * capture is not wired, so enroll/verify always report the SDK as missing or
 * the adapter as pending.
 */
class PayyerSlapshotBridge(private val activity: Activity) {
    /**
     * The SDK counts as present if any one of these names loads.
     */
    private val knownSdkClasses = listOf(
        "com.integratedbiometrics.slapshot.Slapshot",
        "com.integratedbiometrics.slapshot.SlapshotSdk",
        "com.integratedbiometrics.slapshot.SlapshotManager",
        "com.integratedbiometrics.ibscanultimate.IBScan",
        "com.integratedbiometrics.ibscanultimate.IBScanDevice"
    )

    fun handle(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "isAvailable" -> result.success(isSdkAvailable())
            "deviceRequirements" -> result.success(requirements())
            "verifyFourFingers" -> verifyFourFingers(call.argument<String>("challenge") ?: "", result)
            "enrollFourFingers" -> enrollFourFingers(result)
            else -> result.notImplemented()
        }
    }

    /**
     * Any failure from Class.forName is caught and mapped to false, so a missing class never
     * throws into the channel.
     */
    private fun isSdkAvailable(): Boolean =
        knownSdkClasses.any { runCatching { Class.forName(it) }.map { true }.getOrDefault(false) }

    /**
     * Only sdk_available varies between calls; every other entry is a fixed string returned to the
     * caller.
     */
    private fun requirements(): Map<String, Any?> = mapOf(
        "sdk_available" to isSdkAvailable(),
        "provider" to "Integrated Biometrics Slapshot",
        "capture_mode" to "four_finger_slap",
        "android_bridge" to "payyer/slapshot",
        "sdk_folder" to "android/app/libs/slapshot",
        "note" to "Install the licensed Slapshot Android SDK AAR/JAR and wire the vendor Java API inside PayyerSlapshotBridge."
    )

    /**
     * Takes no arguments; the two error codes let the caller tell an absent SDK from a detected
     * one.
     */
    private fun enrollFourFingers(result: MethodChannel.Result) {
        if (!isSdkAvailable()) {
            result.error(
                "slapshot_sdk_missing",
                "Integrated Biometrics Slapshot SDK is not installed. Add the licensed Android SDK AAR/JAR into android/app/libs/slapshot, then connect the vendor capture API in PayyerSlapshotBridge.",
                null
            )
            return
        }
        result.error(
            "slapshot_adapter_pending",
            "Slapshot SDK was detected, but the Payyer adapter still needs the vendor capture class/method names from the SDK package.",
            null
        )
    }

    /**
     * The challenge is passed back as the error details; a blank challenge, including the empty
     * default from handle, sends null instead.
     */
    private fun verifyFourFingers(challenge: String, result: MethodChannel.Result) {
        if (!isSdkAvailable()) {
            result.error(
                "slapshot_sdk_missing",
                "Integrated Biometrics Slapshot SDK is not installed. Add the licensed Android SDK AAR/JAR into android/app/libs/slapshot, then connect the vendor capture API in PayyerSlapshotBridge.",
                null
            )
            return
        }
        result.error(
            "slapshot_adapter_pending",
            "Slapshot SDK was detected, but the Payyer verification adapter still needs the vendor capture class/method names from the SDK package.",
            challenge.ifBlank { null }
        )
    }
}
