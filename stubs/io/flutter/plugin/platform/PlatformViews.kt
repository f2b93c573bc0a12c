// Stand-in for Flutter's platform views (not served by any registry): factories registered by view
// type, from which the Flutter side creates native views.
package io.flutter.plugin.platform

import android.content.Context
import android.view.View

interface PlatformView {
    fun getView(): View?

    fun dispose()
}

/**
 * Has no MessageCodec constructor argument, unlike Flutter's; args are passed as given.
 */
abstract class PlatformViewFactory {
    abstract fun create(context: Context?, viewId: Int, args: Any?): PlatformView
}

class PlatformViewRegistry {
    private val factories = mutableMapOf<String, PlatformViewFactory>()

    fun registerViewFactory(viewTypeId: String, factory: PlatformViewFactory): Boolean =
        factories.putIfAbsent(viewTypeId, factory) == null

    fun createView(viewTypeId: String, context: Context, viewId: Int, args: Any?): PlatformView? =
        factories[viewTypeId]?.create(context, viewId, args)
}
