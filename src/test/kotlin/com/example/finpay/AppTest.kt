/*
 * Robolectric tests of start-up on a fresh host Phone: every platform channel is registered,
 * device security reports its signals, and deep links reach Flutter first as the initial link and
 * then as events. They also check that the slapshot channel reports its SDK as missing and that
 * the native web view loads the url it is given.
 */
package com.example.finpay

import android.webkit.WebView
import host.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Test
    fun startsWithEveryChannelRegistered() {
        val phone = Phone()
        listOf(
            "payyer/nfc", "payyer/biometric", "payyer/slapshot", "payyer/nearby", "payyer/deep_links",
            "payyer/document_picker", "payyer/device_security", "payyer/voice"
        ).forEach { assertTrue(it, phone.call(it, "noSuchMethod").notImplemented) }
        // Listening on both event channels checks that their stream handlers are attached too.
        phone.listen("payyer/nfc_events")
        phone.listen("payyer/deep_links/events")
    }

    @Test
    fun deviceSecurityReportsSignals() {
        val status = Phone().call("payyer/device_security", "status").value as Map<*, *>
        assertEquals("report_only", status["enforcement_mode"])
        assertEquals(false, status["is_rooted"])
        val emulator = (status["signals"] as Map<*, *>)["emulator"] as List<*>
        // is_emulator must match whether any emulator signal was listed, whatever the test device
        // happens to report.
        assertEquals(emulator.isNotEmpty(), status["is_emulator"])
        assertEquals("medium", status["risk_level"])
    }

    @Test
    fun deepLinksComeFirstAsInitialThenAsEvents() {
        val phone = Phone(link = "payyer://pay?merchant=1")
        assertEquals("payyer://pay?merchant=1", phone.call("payyer/deep_links", "initialLink").value)
        val events = phone.listen("payyer/deep_links/events")
        phone.link("payyer://pay?merchant=2")
        assertEquals(listOf("\"payyer:\\/\\/pay?merchant=2\""), events.received)
    }

    @Test
    fun slapshotReportsTheMissingSdk() {
        val phone = Phone()
        assertEquals(false, phone.call("payyer/slapshot", "isAvailable").value)
        assertEquals(false, (phone.call("payyer/slapshot", "deviceRequirements").value as Map<*, *>)["sdk_available"])
        assertEquals("slapshot_sdk_missing", phone.call("payyer/slapshot", "enrollFourFingers").errorCode)
        assertEquals("slapshot_sdk_missing", phone.call("payyer/slapshot", "verifyFourFingers").errorCode)
    }

    @Test
    fun nativeWebViewLoadsTheGivenUrl() {
        val phone = Phone()
        // The view is built through the engine's platform view registry rather than by calling the
        // factory directly, so this also checks that the factory was registered.
        val view = phone.activity.flutterEngine.platformViewsController.registry
            .createView("", phone.activity, 1, mapOf("url" to "https://pay.example/checkout"))!!.getView()
        assertTrue(view is WebView)
        // The Robolectric shadow records the last url passed to loadUrl and does not fetch the
        // page.
        assertEquals("https://pay.example/checkout", shadowOf(view as WebView).lastLoadedUrl)
    }
}
