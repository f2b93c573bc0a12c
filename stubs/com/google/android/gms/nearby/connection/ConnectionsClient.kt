// Replacement for Google Nearby Connections (not served by any registry): an endpoint advertised
// under a service id is found by the other phones' discoveries under the same id, and lost when its
// advertising stops. Phones meet only within one application run (here all phones run in the same
// Android process). Callbacks arrive on the main thread, as with the real client.
package com.google.android.gms.nearby.connection

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/**
 * Each client may hold one advertisement and one discovery at a time, and a found endpoint is
 * delivered only if its discovery is still registered when the post runs. Unlike the real client,
 * options are ignored, rejectConnection does nothing, and a second start fails with a plain
 * IllegalStateException instead of an ApiException.
 */
class ConnectionsClient(private val world: Context) {
    private class Advertisement(val endpointId: String, val name: String, val serviceId: String, val phone: ConnectionsClient)

    private class Discovery(val serviceId: String, val callback: EndpointDiscoveryCallback, val phone: ConnectionsClient)

    private companion object Air {
        val advertisements = mutableListOf<Advertisement>()
        val discoveries = mutableListOf<Discovery>()
        var nextEndpoint = 0
        val handler = Handler(Looper.getMainLooper())
    }

    fun startAdvertising(
        name: String,
        serviceId: String,
        callback: ConnectionLifecycleCallback,
        options: AdvertisingOptions
    ): Task<Void> = synchronized(Air) {
        if (advertisements.any { it.phone === this }) {
            return Tasks.forException(IllegalStateException("STATUS_ALREADY_ADVERTISING"))
        }
        val advertisement = Advertisement("EP${++nextEndpoint}", name, serviceId, this)
        advertisements.add(advertisement)
        discoveries.filter { it.serviceId == serviceId && near(it.phone) }
            .forEach { found(it, advertisement) }
        Tasks.forResult(null)
    }

    fun stopAdvertising(): Unit = synchronized(Air) {
        val stopped = advertisements.filter { it.phone === this }
        advertisements.removeAll(stopped)
        stopped.forEach { advertisement ->
            discoveries.filter { it.serviceId == advertisement.serviceId && near(it.phone) }
                .forEach { handler.post { it.callback.onEndpointLost(advertisement.endpointId) } }
        }
    }

    fun startDiscovery(
        serviceId: String,
        callback: EndpointDiscoveryCallback,
        options: DiscoveryOptions
    ): Task<Void> = synchronized(Air) {
        if (discoveries.any { it.phone === this }) {
            return Tasks.forException(IllegalStateException("STATUS_ALREADY_DISCOVERING"))
        }
        val discovery = Discovery(serviceId, callback, this)
        discoveries.add(discovery)
        advertisements.filter { it.serviceId == serviceId && near(it.phone) }
            .forEach { found(discovery, it) }
        Tasks.forResult(null)
    }

    fun stopDiscovery(): Unit = synchronized(Air) {
        discoveries.removeAll { it.phone === this }
    }

    fun rejectConnection(endpointId: String): Task<Void> = Tasks.forResult(null)

    private fun near(phone: ConnectionsClient) = phone !== this && phone.world === world

    private fun found(discovery: Discovery, advertisement: Advertisement) {
        handler.post {
            if (synchronized(Air) { discovery in discoveries }) {
                discovery.callback.onEndpointFound(
                    advertisement.endpointId,
                    DiscoveredEndpointInfo(advertisement.serviceId, advertisement.name)
                )
            }
        }
    }
}
