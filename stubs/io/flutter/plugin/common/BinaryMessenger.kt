// Stand-in for Flutter's messenger (not served by any registry): the Flutter side's method calls
// and event-channel subscriptions reach the handlers registered under each channel name, with the
// values as they are instead of encoded messages.
package io.flutter.plugin.common

class BinaryMessenger {
    private val methodHandlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()
    private val streamHandlers = mutableMapOf<String, EventChannel.StreamHandler>()

    internal fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) methodHandlers.remove(channel) else methodHandlers[channel] = handler
    }

    internal fun setStreamHandler(channel: String, handler: EventChannel.StreamHandler?) {
        if (handler == null) streamHandlers.remove(channel) else streamHandlers[channel] = handler
    }

    fun invokeMethod(channel: String, method: String, arguments: Any?, result: MethodChannel.Result): Boolean {
        val handler = methodHandlers[channel] ?: return false
        // Runs the handler synchronously on the caller's thread; Flutter dispatches it on the
        // platform thread.
        handler.onMethodCall(MethodCall(method, arguments), result)
        return true
    }

    fun listen(channel: String, sink: EventChannel.EventSink): Boolean {
        val handler = streamHandlers[channel] ?: return false
        handler.onListen(null, sink)
        return true
    }
}
