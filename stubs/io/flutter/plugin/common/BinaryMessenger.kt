// Stand-in for Flutter's engine messenger, which is not served here: it keeps the method handler
// set for each channel name and hands a call from the Dart side to it.
package io.flutter.plugin.common

/**
 * A class here, while Flutter's BinaryMessenger is an interface carrying byte messages.
 */
class BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler) {
        handlers[channel] = handler
    }

    // What the Dart side does: a channel with no handler answers notImplemented, as in Flutter.
    fun invokeMethod(channel: String, call: MethodCall, result: MethodChannel.Result) {
        handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
    }
}
