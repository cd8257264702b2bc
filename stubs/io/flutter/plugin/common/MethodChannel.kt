// Stand-in for the Flutter engine's method channel: a named channel on the messenger whose
// handler answers calls through a Result.
package io.flutter.plugin.common

/**
 * This stub has no invokeMethod, unlike the real channel, which also encodes calls through a
 * codec.
 */
class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.setMessageHandler(name, handler)
    }

    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)

        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)

        fun notImplemented()
    }
}
