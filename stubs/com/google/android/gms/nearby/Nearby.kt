// Replacement for Google Nearby Connections (not served by any registry): every client made here is
// one phone, and phones in this process find each other through the in-process air in
// ConnectionsClient.kt.
package com.google.android.gms.nearby

import android.content.Context
import com.google.android.gms.nearby.connection.ConnectionsClient

/**
 * The client's world is the application context, so activities of one app meet; the real method
 * gives a client backed by Google Play services.
 */
object Nearby {
    @JvmStatic
    fun getConnectionsClient(context: Context): ConnectionsClient = ConnectionsClient(context.applicationContext)
}
