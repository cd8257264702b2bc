// Stand-in for the Flutter engine's messenger: it keeps one handler per channel name and hands a
// call sent on that name to it, with the sender's reply.
package io.flutter.plugin.common

/**
 * The real messenger is an interface that sends ByteBuffer messages, and its send returns nothing.
 */
class BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** Returns false when no handler is set for the channel, so the call reaches nothing. */
    fun send(channel: String, call: MethodCall, reply: MethodChannel.Result): Boolean {
        val handler = handlers[channel] ?: return false
        handler.onMethodCall(call, reply)
        return true
    }
}
