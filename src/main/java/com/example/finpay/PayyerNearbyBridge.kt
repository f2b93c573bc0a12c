/*
 * Exposes Nearby Connections to a Flutter method channel so one phone can broadcast a temporary
 * token inside its endpoint name and another can collect such tokens during a timed discovery
 * window, without any connection being accepted. handle routes each call, and both advertising and
 * scanning pass through ensurePermissions, which runs the action at once or parks it until
 * onRequestPermissionsResult replays it. A scan keeps its channel result in scanResult and fills a
 * shared endpoint map until a main-thread timer or stopScan calls finishScan, which replies once
 * with the list. The advertising and discovering flags make the stop calls reach the client only
 * when something is running.
 */
package com.example.finpay

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.nearby.Nearby
import com.google.android.gms.nearby.connection.AdvertisingOptions
import com.google.android.gms.nearby.connection.ConnectionInfo
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback
import com.google.android.gms.nearby.connection.ConnectionResolution
import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo
import com.google.android.gms.nearby.connection.DiscoveryOptions
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback
import com.google.android.gms.nearby.connection.Strategy
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.LinkedHashMap
import java.util.Locale

/**
 * Permission results reach this bridge only if the Activity forwards them to
 * onRequestPermissionsResult.
 */
class PayyerNearbyBridge(private val activity: Activity) {
    companion object {
        const val channelName = "payyer/nearby"
        private const val serviceId = "com.payyer.app.nearby.pay.v1"
        /**
         * An advertised name is this prefix, the token, a bar and the display name; discovered
         * names without the prefix are ignored.
         */
        private const val endpointPrefix = "PAYYER|"
        /**
         * Lets onRequestPermissionsResult tell its own request apart from other requests made by
         * the same Activity.
         */
        const val permissionRequestCode = 6422
    }

    private val client = Nearby.getConnectionsClient(activity)
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Endpoints found in the current scan, keyed by endpoint id; insertion order makes finishScan
     * list them in first-seen order, and a re-found id replaces its entry in place.
     */
    private val endpoints = LinkedHashMap<String, MutableMap<String, Any?>>()
    private var advertising = false
    private var discovering = false
    /**
     * Only one permission request is pending at a time: the result to answer and the action to
     * replay once all permissions are granted.
     */
    private var pendingPermissionResult: MethodChannel.Result? = null
    private var pendingPermissionAction: (() -> Unit)? = null
    /**
     * Non-null only while a scan awaits its reply; it blocks a second scan, and the discovery
     * listeners compare against it to tell whether their scan was stopped in the meantime.
     */
    private var scanResult: MethodChannel.Result? = null

    fun handle(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "isAvailable" -> result.success(true)
            "startAdvertising" -> {
                // A missing or blank token is rejected in startAdvertising before any permission
                // prompt.
                val token = (call.argument<String>("temporary_token") ?: "").trim()
                val name = (call.argument<String>("name") ?: "").trim().ifEmpty { "PAYYER" }
                startAdvertising(token, name, result)
            }
            "stopAdvertising" -> {
                stopAdvertising()
                result.success(true)
            }
            "scan" -> {
                // scan clamps this to 2500–20000 ms, so 500 becomes 2500 and 60000 becomes 20000.
                val duration = call.argument<Int>("duration_ms") ?: 8500
                scan(duration, result)
            }
            "stopScan" -> {
                // With a scan running, that scan's result gets the endpoints found so far; either
                // way this call then answers true.
                finishScan()
                result.success(true)
            }
            else -> result.notImplemented()
        }
    }

    fun onRequestPermissionsResult(requestCode: Int, grantResults: IntArray): Boolean {
        if (requestCode != permissionRequestCode) return false
        // A matching code with nothing pending is still reported as handled.
        val pendingResult = pendingPermissionResult ?: return true
        val pendingAction = pendingPermissionAction
        // Cleared before replying so the replayed action can start a fresh permission request.
        pendingPermissionResult = null
        pendingPermissionAction = null
        // An empty grant array counts as denied.
        val granted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        if (!granted) {
            pendingResult.error(
                "nearby_permission_denied",
                "Bluetooth, Wi-Fi, and nearby permissions are required for PAYYER Nearby Pay.",
                null
            )
            return true
        }
        if (pendingAction == null) {
            pendingResult.success(true)
        } else {
            // The replayed action answers pendingResult itself, since it captured that same
            // result.
            pendingAction.invoke()
        }
        return true
    }

    fun stopAll() {
        stopAdvertising()
        stopDiscovery()
        // The scan result is dropped without a reply, and its window's timer with it.
        scanResult = null
        // Removes every callback on this handler, including a pending scan timer.
        handler.removeCallbacksAndMessages(null)
        endpoints.clear()
    }

    private fun startAdvertising(token: String, displayName: String, result: MethodChannel.Result) {
        if (token.isBlank()) {
            result.error("nearby_token_missing", "Nearby temporary token is missing.", null)
            return
        }
        // Runs now if all permissions are held, otherwise only after the user grants them.
        ensurePermissions(result) {
            val endpointName = endpointName(token, displayName)
            // Stops any earlier broadcast so only the newest endpoint name is advertised.
            stopAdvertising()
            client.startAdvertising(
                endpointName,
                serviceId,
                object : ConnectionLifecycleCallback() {
                    // Advertising only publishes the token; incoming connections are never accepted.
                    override fun onConnectionInitiated(endpointId: String, connectionInfo: ConnectionInfo) {
                        client.rejectConnection(endpointId)
                    }

                    override fun onConnectionResult(endpointId: String, resolution: ConnectionResolution) = Unit

                    override fun onDisconnected(endpointId: String) = Unit
                },
                AdvertisingOptions.Builder().setStrategy(Strategy.P2P_CLUSTER).build()
            ).addOnSuccessListener {
                // The reply echoes the full advertised name so the caller can see exactly what
                // scanners will parse.
                advertising = true
                result.success(
                    mapOf(
                        "advertising" to true,
                        "payload" to endpointName,
                        "temporary_token" to token
                    )
                )
            }.addOnFailureListener { error ->
                advertising = false
                result.error(
                    "nearby_advertise_failed",
                    error.message ?: "Could not start PAYYER Nearby broadcast.",
                    null
                )
            }
        }
    }

    private fun scan(durationMs: Int, result: MethodChannel.Result) {
        // A second scan is refused rather than replacing the pending result, which would then
        // never be answered.
        if (scanResult != null) {
            result.error("nearby_scan_running", "A PAYYER Nearby scan is already running.", null)
            return
        }
        ensurePermissions(result) {
            // Each scan starts from an empty endpoint list and a stopped discovery.
            endpoints.clear()
            stopDiscovery()
            // Set before discovery starts, so a stopScan arriving meanwhile can answer it and the
            // listeners below can detect that.
            scanResult = result
            val safeDuration = durationMs.coerceIn(2500, 20000)
            client.startDiscovery(
                serviceId,
                object : EndpointDiscoveryCallback() {
                    override fun onEndpointFound(endpointId: String, info: DiscoveredEndpointInfo) {
                        // Names that fail parsing, including those with a token lacking the
                        // required prefix, are never listed.
                        val parsed = parseEndpointName(info.endpointName) ?: return
                        endpoints[endpointId] = mutableMapOf(
                            "endpoint_id" to endpointId,
                            "name" to parsed.first,
                            "temporary_token" to parsed.second,
                            "raw_name" to info.endpointName,
                            "discovered_at" to System.currentTimeMillis()
                        )
                    }

                    override fun onEndpointLost(endpointId: String) {
                        endpoints.remove(endpointId)
                    }
                },
                DiscoveryOptions.Builder().setStrategy(Strategy.P2P_CLUSTER).build()
            ).addOnSuccessListener {
                discovering = true
                // A scan stopped while its discovery was starting has no window: discovery stops.
                if (scanResult !== result) {
                    stopDiscovery()
                    return@addOnSuccessListener
                }
                // The timer runs on the main looper; finishScan ignores it if the scan already
                // ended.
                handler.postDelayed({ finishScan() }, safeDuration.toLong())
            }.addOnFailureListener { error ->
                // A scan stopped while its discovery was starting was answered, or dropped, then.
                if (scanResult !== result) return@addOnFailureListener
                scanResult = null
                discovering = false
                result.error(
                    "nearby_scan_failed",
                    error.message ?: "Could not scan for nearby PAYYER phones.",
                    null
                )
            }
        }
    }

    private fun finishScan() {
        // Returns at once when no scan is running, so repeated calls from the timer and stopScan
        // reply only once.
        val pendingResult = scanResult ?: return
        scanResult = null
        handler.removeCallbacksAndMessages(null)
        stopDiscovery()
        pendingResult.success(
            mapOf(
                "endpoints" to endpoints.values.toList()
            )
        )
    }

    private fun stopAdvertising() {
        // Calling the client only when the flag is set keeps stop calls harmless when nothing
        // runs.
        if (advertising) client.stopAdvertising()
        advertising = false
    }

    private fun stopDiscovery() {
        if (discovering) client.stopDiscovery()
        discovering = false
    }

    private fun ensurePermissions(result: MethodChannel.Result, action: () -> Unit) {
        val missing = requiredPermissions().filter {
            ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isEmpty()) {
            action()
            return
        }
        // While a request is pending, a second caller gets this error and the first stays pending.
        if (pendingPermissionResult != null) {
            result.error("nearby_permission_busy", "PAYYER Nearby permission request is already active.", null)
            return
        }
        pendingPermissionResult = result
        pendingPermissionAction = action
        ActivityCompat.requestPermissions(activity, missing.toTypedArray(), permissionRequestCode)
    }

    /**
     * Fine location is always needed; Bluetooth permissions are added from Android 12 and nearby
     * Wi-Fi devices from Android 13.
     */
    private fun requiredPermissions(): List<String> {
        val permissions = mutableListOf(Manifest.permission.ACCESS_FINE_LOCATION)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissions.add(Manifest.permission.BLUETOOTH_SCAN)
            permissions.add(Manifest.permission.BLUETOOTH_ADVERTISE)
            permissions.add(Manifest.permission.BLUETOOTH_CONNECT)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions.add(Manifest.permission.NEARBY_WIFI_DEVICES)
        }
        return permissions
    }

    private fun endpointName(token: String, displayName: String): String {
        // Bars are replaced so the name cannot split the format: token pyn_ab and name " A|B "
        // give "PAYYER|pyn_ab|A B"; names are cut to 36 characters.
        val cleanName = displayName.replace("|", " ").trim().ifEmpty { "PAYYER" }.take(36)
        return "$endpointPrefix$token|$cleanName"
    }

    /**
     * Returns name first, then token: "PAYYER|pyn_ab|A B" gives ("A B", "pyn_ab"); a missing or
     * blank name becomes "PAYYER user".
     */
    private fun parseEndpointName(value: String): Pair<String, String>? {
        if (!value.startsWith(endpointPrefix)) return null
        val rest = value.removePrefix(endpointPrefix)
        // With limit 2, bars inside the name part stay in the name.
        val parts = rest.split("|", limit = 2)
        val token = parts.firstOrNull()?.trim().orEmpty()
        // The token prefix is checked case-insensitively, so PYN_ab is accepted too.
        if (!token.lowercase(Locale.US).startsWith("pyn_")) return null
        val name = parts.getOrNull(1)?.trim().orEmpty().ifEmpty { "PAYYER user" }
        return Pair(name, token)
    }
}
