// Replacement for Google Nearby Connections (not served by any registry): the callback, option and
// info types that its callers use.
package com.google.android.gms.nearby.connection

/**
 * Declares only the types the client uses; Strategy offers just P2P_CLUSTER, whereas the real
 * library also has P2P_STAR and P2P_POINT_TO_POINT.
 */
abstract class ConnectionLifecycleCallback {
    abstract fun onConnectionInitiated(endpointId: String, connectionInfo: ConnectionInfo)

    abstract fun onConnectionResult(endpointId: String, resolution: ConnectionResolution)

    abstract fun onDisconnected(endpointId: String)
}

abstract class EndpointDiscoveryCallback {
    abstract fun onEndpointFound(endpointId: String, info: DiscoveredEndpointInfo)

    abstract fun onEndpointLost(endpointId: String)
}

class ConnectionInfo(val endpointName: String)

class ConnectionResolution(val statusCode: Int)

class DiscoveredEndpointInfo(val serviceId: String, val endpointName: String)

class Strategy private constructor(val name: String) {
    companion object {
        @JvmField
        val P2P_CLUSTER = Strategy("P2P_CLUSTER")
    }
}

class AdvertisingOptions private constructor(val strategy: Strategy) {
    class Builder {
        private var strategy = Strategy.P2P_CLUSTER

        fun setStrategy(strategy: Strategy) = apply { this.strategy = strategy }

        fun build() = AdvertisingOptions(strategy)
    }
}

class DiscoveryOptions private constructor(val strategy: Strategy) {
    class Builder {
        private var strategy = Strategy.P2P_CLUSTER

        fun setStrategy(strategy: Strategy) = apply { this.strategy = strategy }

        fun build() = DiscoveryOptions(strategy)
    }
}
