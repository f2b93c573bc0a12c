// Stand-in for Flutter's engine (not served by any registry): a messenger that carries the Flutter
// side's channel calls to the handlers, and the registry of platform-view factories.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.platform.PlatformViewRegistry

/**
 * No Context argument, unlike Flutter's engine, which requires one.
 */
class FlutterEngine {
    val dartExecutor = DartExecutor()
    val platformViewsController = PlatformViewsController()

    class DartExecutor {
        val binaryMessenger = BinaryMessenger()
    }

    class PlatformViewsController {
        val registry = PlatformViewRegistry()
    }
}
