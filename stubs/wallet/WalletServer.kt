// Stand-in for the wallet service behind PayyerHostApduService: an HTTP server on a loopback port
// that keeps the wallets of each bearer (from wallets.json beside this file) and issues a new
// expiring NFC token for a bearer's own wallet. start() points the app's setting at it.
package wallet

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

object WalletServer {
    private val bearers: JSONObject by lazy {
        val data = WalletServer::class.java.getResourceAsStream("/wallet/wallets.json")!!
        JSONObject(data.bufferedReader().use { it.readText() }).getJSONObject("bearers")
    }
    private val random = SecureRandom()
    private var baseUrl: String? = null

    @Synchronized
    fun start(): String {
        baseUrl?.let { return it }
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/api/user/payyer-tap/customer/") { exchange ->
            exchange.use { respond(it) }
        }
        server.start()
        val url = "http://${server.address.hostString}:${server.address.port}/api/user"
        System.setProperty("payyer.apiBaseUrl", url)
        baseUrl = url
        return url
    }

    private fun respond(exchange: HttpExchange) {
        val bearer = exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")
        val wallets = bearers.optJSONArray(bearer)
        val path = exchange.requestURI.path
        val (status, body) = when {
            wallets == null -> 401 to JSONObject().put("message", "Unauthenticated.")
            exchange.requestMethod == "GET" && path.endsWith("/cards") ->
                200 to JSONObject().put("data", JSONObject().put("funding_wallets", wallets).put("cards", JSONArray()))
            exchange.requestMethod == "POST" && path.endsWith("/tokens") -> issueToken(wallets, form(exchange))
            else -> 404 to JSONObject().put("message", "Not found.")
        }
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun issueToken(wallets: JSONArray, form: Map<String, String>): Pair<Int, JSONObject> {
        val wallet = (0 until wallets.length()).map { wallets.getJSONObject(it) }
            .firstOrNull { it.optInt("id").toString() == form["wallet_id"] }
            ?: return 422 to JSONObject().put("message", "The wallet is not yours.")
        val ttlSeconds = form["ttl_seconds"]?.toLongOrNull() ?: 300L
        val token = JSONObject()
            .put("v", 1)
            .put("nfc_token", "pyt_" + hex(16))
            .put("public_id", "tok_" + hex(6))
            .put("currency", wallet.optString("currency_code"))
            .put("expires_at", Instant.now().plusSeconds(ttlSeconds).toString())
        return 201 to JSONObject().put("data", JSONObject().put("token", token))
    }

    private fun form(exchange: HttpExchange): Map<String, String> =
        exchange.requestBody.bufferedReader().use { it.readText() }
            .split("&").filter { "=" in it }
            .associate { pair -> pair.split("=", limit = 2).map { URLDecoder.decode(it, "UTF-8") }.let { it[0] to it[1] } }

    private fun hex(bytes: Int): String =
        ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
}
