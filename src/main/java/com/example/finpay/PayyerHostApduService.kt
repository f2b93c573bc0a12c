/*
 * Answers NFC card-emulation SELECT commands for one fixed application identifier with a JSON
 * card-token payload followed by a status word. A payload cached in private preferences is
 * returned at once. Otherwise a background thread uses a saved bearer token to pick a wallet, asks
 * the wallet service for a short-lived tap token, caches the result and sends it as the delayed
 * response. After each deactivation the cache is cleared and refilled in the background, so the
 * next tap can usually be answered from the cache.
 */
package com.example.finpay

import android.nfc.cardemulation.HostApduService
import android.os.Bundle
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.time.Instant
import java.util.Locale
import org.json.JSONObject

class PayyerHostApduService : HostApduService() {
    private val payyerAid = hex("F0504159594552")
    private val ok = hex("9000")
    private val notFound = hex("6A82")
    private val payyerPrefs = "payyer_card"
    private val hcePayloadKey = "hce_payload"
    private val hceBearerTokenKey = "hce_bearer_token"
    private val flutterPrefs = "FlutterSharedPreferences"
    private val flutterTokenKey = "flutter.payyer.token"
    /**
     * Read once when the service is constructed; the system property overrides the built-in
     * default.
     */
    private val apiBaseUrl = System.getProperty("payyer.apiBaseUrl", "https://wallet-service.example/api/user")
    private val tokenTtlSeconds = 300
    private val maxTapAmount = "50.0"
    /**
     * Stops overlapping refresh threads; volatile so the worker's reset in its finally block is
     * visible to later calls.
     */
    @Volatile private var refreshInProgress = false

    override fun processCommandApdu(commandApdu: ByteArray?, extras: Bundle?): ByteArray? {
        // Any command other than a matching SELECT gets only the notFound status word, with no
        // data.
        if (commandApdu == null || !isSelectPayyerAid(commandApdu)) return notFound
        val cached = cachedPayload()
        if (cached != null) {
            return cached.toByteArray(Charsets.UTF_8) + ok
        }
        // The network round trip runs off the calling thread. Returning null tells the platform
        // that the answer will arrive later through sendResponseApdu.
        Thread {
            val response = try {
                val payload = issuePayloadFromSavedSession()
                if (payload.isBlank()) {
                    "NO_PAYYER_TOKEN".toByteArray(Charsets.UTF_8) + notFound
                } else {
                    savePayload(payload)
                    payload.toByteArray(Charsets.UTF_8) + ok
                }
            } catch (_: Exception) {
                "NO_PAYYER_TOKEN".toByteArray(Charsets.UTF_8) + notFound
            }
            // Sending can throw once the reader has gone, and by then there is no one to report
            // to.
            try {
                sendResponseApdu(response)
            } catch (_: Exception) {
                // Ignored if the response cannot be sent.
            }
        }.start()
        return null
    }

    private fun cachedPayload(): String? {
        val prefs = getSharedPreferences(payyerPrefs, MODE_PRIVATE)
        // A missing or whitespace-only entry counts as no cache.
        val payload = prefs.getString(hcePayloadKey, "")?.trim().orEmpty()
        if (payload.isBlank()) {
            return null
        }
        // A payload near expiry is removed here, so a reader never receives a token that is about
        // to lapse.
        if (payloadExpiresSoon(payload)) {
            clearPayload()
            return null
        }
        return payload
    }

    private fun savePayload(payload: String) {
        getSharedPreferences(payyerPrefs, MODE_PRIVATE)
            .edit()
            .putString(hcePayloadKey, payload)
            .apply()
    }

    private fun clearPayload() {
        getSharedPreferences(payyerPrefs, MODE_PRIVATE)
            .edit()
            .remove(hcePayloadKey)
            .apply()
    }

    private fun payloadExpiresSoon(payload: String): Boolean {
        return try {
            val expiresAt = JSONObject(payload).optString("expires_at", "")
            if (expiresAt.isBlank()) {
                false
            } else {
                // Twenty seconds of margin: if expires_at is 15 seconds away, now plus 20 is
                // already later, so the result is true.
                Instant.parse(expiresAt).isBefore(Instant.now().plusSeconds(20))
            }
        } catch (_: Exception) {
            // A payload that is not JSON or has an unparseable timestamp is treated as still valid
            // and keeps being served.
            false
        }
    }

    private fun issuePayloadFromSavedSession(): String {
        // The service's own token key is tried first; the Flutter preferences key is used only
        // when that is blank.
        val bearer = getSharedPreferences(payyerPrefs, MODE_PRIVATE)
            .getString(hceBearerTokenKey, "")
            .orEmpty()
            .ifBlank {
                getSharedPreferences(flutterPrefs, MODE_PRIVATE)
                    .getString(flutterTokenKey, "")
                    .orEmpty()
            }
        if (bearer.isBlank()) {
            return ""
        }

        val wallet = firstActiveWallet(bearer) ?: return ""
        val walletId = wallet.optInt("id", 0)
        if (walletId <= 0) {
            return ""
        }
        // Currency comes from currency_code, then currency as a string, then currency.code. It may
        // end up blank.
        val currency = wallet.optString("currency_code", "").ifBlank {
            wallet.optString("currency", "").ifBlank {
                wallet.optJSONObject("currency")?.optString("code", "").orEmpty()
            }
        }

        val tokenResponse = postForm(
            "$apiBaseUrl/payyer-tap/customer/tokens",
            bearer,
            mapOf(
                "wallet_id" to walletId.toString(),
                "device_id" to "payyer-android-hce",
                "currency" to currency,
                "max_amount" to maxTapAmount,
                "ttl_seconds" to tokenTtlSeconds.toString()
            ).filterValues { it.isNotBlank() }
        )
        val data = tokenResponse.optJSONObject("data") ?: return ""
        val token = data.optJSONObject("token") ?: return ""
        val nfcToken = token.optString("nfc_token", "").trim()
        if (nfcToken.isBlank()) {
            return ""
        }
        // Only selected token fields are passed to the reader; "v" defaults to 1 when the server
        // omits it.
        return JSONObject().apply {
            put("v", token.opt("v") ?: 1)
            put("type", "payyer.dynamic_card_token")
            put("public_id", token.opt("public_id"))
            put("nfc_token", nfcToken)
            put("currency", token.opt("currency"))
            put("expires_at", token.opt("expires_at"))
        }.toString()
    }

    private fun firstActiveWallet(bearer: String): JSONObject? {
        val payload = getJson("$apiBaseUrl/payyer-tap/customer/cards", bearer)
        val data = payload.optJSONObject("data") ?: return null
        // funding_wallets takes priority over wallets when both are present.
        val wallets = data.optJSONArray("funding_wallets")
            ?: data.optJSONArray("wallets")
            ?: return null

        // Holds the first active wallet, which is returned when no active wallet has a positive
        // balance.
        var fallback: JSONObject? = null
        for (index in 0 until wallets.length()) {
            val wallet = wallets.optJSONObject(index) ?: continue
            if (!walletActive(wallet)) {
                continue
            }
            if (fallback == null) {
                fallback = wallet
            }
            if (walletBalance(wallet) > 0.0) {
                return wallet
            }
        }
        return fallback
    }

    private fun walletActive(wallet: JSONObject): Boolean {
        val status = wallet.opt("status")
        // A trimmed, case-insensitive string such as " Blocked" counts as inactive. A missing
        // status gives null, which falls to the else branch and counts as active.
        return when (status) {
            is Boolean -> status
            is Number -> status.toInt() != 0
            is String -> status.trim().lowercase(Locale.ROOT) !in setOf("0", "false", "inactive", "blocked")
            else -> true
        }
    }

    private fun walletBalance(wallet: JSONObject): Double {
        // The first present key wins. A numeric string like "12.5" becomes 12.5, and an
        // unparseable one becomes 0.0.
        val value = wallet.opt("available_balance")
            ?: wallet.opt("raw_balance")
            ?: wallet.opt("balance")
            ?: 0
        return when (value) {
            is Number -> value.toDouble()
            is String -> value.toDoubleOrNull() ?: 0.0
            else -> 0.0
        }
    }

    /**
     * A card qualifies when its status is blank or "active" and is_active is not a false-like
     * value. If none qualifies, the first entry is returned regardless of state.
     */
    private fun firstActiveCard(bearer: String): JSONObject? {
        val payload = getJson("$apiBaseUrl/payyer-tap/customer/cards", bearer)
        val data = payload.optJSONObject("data") ?: return null
        val cards = data.optJSONArray("cards") ?: return null
        for (index in 0 until cards.length()) {
            val card = cards.optJSONObject(index) ?: continue
            val status = card.optString("status", "").lowercase(Locale.ROOT)
            val isActiveFlag = card.opt("is_active")
            val activeByStatus = status.isBlank() || status == "active"
            val activeByFlag = when (isActiveFlag) {
                is Boolean -> isActiveFlag
                is Number -> isActiveFlag.toInt() != 0
                is String -> isActiveFlag.trim().lowercase(Locale.ROOT) !in setOf("0", "false", "inactive", "blocked")
                else -> true
            }
            if (activeByStatus && activeByFlag) {
                return card
            }
        }
        return cards.optJSONObject(0)
    }

    private fun getJson(url: String, bearer: String): JSONObject {
        return requestJson("GET", url, bearer, emptyMap())
    }

    private fun postForm(url: String, bearer: String, form: Map<String, String>): JSONObject {
        return requestJson("POST", url, bearer, form)
    }

    private fun requestJson(method: String, url: String, bearer: String, form: Map<String, String>): JSONObject {
        // The 3.5 s connect and read limits bound how long a tap waits before the fallback
        // response.
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 3500
            readTimeout = 3500
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Authorization", "Bearer $bearer")
            if (method == "POST") {
                doOutput = true
                setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            }
        }

        if (method == "POST") {
            // Each key and value is URL-encoded, giving for example
            // max_amount=50.0&ttl_seconds=300.
            val body = form.entries.joinToString("&") { (key, value) ->
                "${encode(key)}=${encode(value)}"
            }
            OutputStreamWriter(connection.outputStream, StandardCharsets.UTF_8).use { writer ->
                writer.write(body)
            }
        }

        // Reading responseCode sends the request. A non-2xx reply is read from errorStream, and
        // inputStream is used only if that is null.
        val stream = if (connection.responseCode in 200..299) {
            connection.inputStream
        } else {
            connection.errorStream ?: connection.inputStream
        }
        val text = stream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        // A non-JSON body throws here; every caller relies on an outer catch.
        val json = JSONObject(text)
        // Non-2xx replies become an empty object, so callers see missing "data" and return blank.
        return if (connection.responseCode in 200..299) json else JSONObject()
    }

    private fun encode(value: String): String {
        return URLEncoder.encode(value, StandardCharsets.UTF_8.name())
    }

    override fun onDeactivated(reason: Int) {
        refreshPayloadAfterTap()
    }

    private fun refreshPayloadAfterTap() {
        // A deactivation during a running refresh is ignored rather than starting a second issue
        // request.
        if (refreshInProgress) return
        refreshInProgress = true
        Thread {
            try {
                // Clearing first means a payload already handed to a reader is not served again,
                // even if issuing a new one fails.
                clearPayload()
                val payload = issuePayloadFromSavedSession()
                if (payload.isNotBlank()) {
                    savePayload(payload)
                }
            } catch (_: Exception) {
                clearPayload()
            } finally {
                refreshInProgress = false
            }
        }.start()
    }

    private fun isSelectPayyerAid(command: ByteArray): Boolean {
        // Expected layout: CLA, INS, P1, P2 and an Lc length byte, followed by Lc bytes of AID
        // data.
        if (command.size < 5) return false
        if ((command[0].toInt() and 0xff) != 0x00) return false
        if ((command[1].toInt() and 0xff) != 0xA4) return false
        if ((command[2].toInt() and 0xff) != 0x04) return false
        val p2 = command[3].toInt() and 0xff
        // Only these two P2 values are accepted for the SELECT.
        if (p2 != 0x00 && p2 != 0x0C) return false
        val length = command[4].toInt() and 0xff
        // Lc must equal the AID length exactly, and the command must hold that many data bytes.
        // For a 7-byte AID this means at least 12 bytes.
        if (length != payyerAid.size || command.size < 5 + length) return false
        for (index in payyerAid.indices) {
            if (command[5 + index] != payyerAid[index]) return false
        }
        return true
    }

    private fun hex(value: String): ByteArray {
        // Each two-character pair is one byte, so "9000" becomes two bytes. An odd-length input
        // would leave a one-digit last chunk.
        return value.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    }
}
