/*
 * Builds a platform view for Flutter: each create call makes a WebView with JavaScript turned on,
 * loads the url from the creation arguments if there is one, and destroys the WebView when the
 * view is disposed.
 */
package com.example.finpay

import android.content.Context
import android.view.View
import android.webkit.WebView
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

/**
 * Native web views for the Flutter side; each view loads the "url" of its creation arguments.
 */
class UfiNativeWebViewFactory(
    private val context: Context,
    @Suppress("unused") private val messenger: BinaryMessenger
) : PlatformViewFactory() {
    override fun create(context: Context?, viewId: Int, args: Any?): PlatformView {
        val webView = WebView(context ?: this.context)
        webView.settings.javaScriptEnabled = true
        ((args as? Map<*, *>)?.get("url") as? String)?.let { webView.loadUrl(it) }
        return object : PlatformView {
            override fun getView(): View = webView

            override fun dispose() {
                webView.destroy()
            }
        }
    }
}
