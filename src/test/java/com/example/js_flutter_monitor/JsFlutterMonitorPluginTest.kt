/*
 * Checks the js_flutter_monitor plugin over a messenger with no engine. Memory usage answers as a
 * Long, CPU usage as 0.0, and an unknown method as not implemented. After detaching, the channel
 * takes no calls.
 */
package com.example.js_flutter_monitor

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class JsFlutterMonitorPluginTest {
    /** The Dart side of one call: what came back, or null while nothing did. */
    private class Reply : MethodChannel.Result {
        var answer: Any? = null

        override fun success(result: Any?) {
            answer = result
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            answer = "error $errorCode"
        }

        override fun notImplemented() {
            answer = "notImplemented"
        }
    }

    @Test
    fun answersOnItsChannelUntilDetached() {
        val messenger = BinaryMessenger()
        val binding = FlutterPlugin.FlutterPluginBinding(messenger)
        val plugin = JsFlutterMonitorPlugin()
        plugin.onAttachedToEngine(binding)
        // send returning true means a handler took the call. answer is read right after, so the
        // plugin must reply before send returns.
        fun call(method: String) = Reply().also {
            assertTrue(messenger.send("js_flutter_monitor", MethodCall(method, null), it))
        }.answer

        // Only a lower bound is checked, since resident memory varies from run to run.
        assertTrue((call("getUseMemoryForApp") as Long) > 1024 * 1024)
        assertEquals(0.0, call("getCpuUsageForApp"))
        assertEquals("notImplemented", call("getBatteryLevel"))

        plugin.onDetachedFromEngine(binding)
        // After onDetachedFromEngine no handler takes the channel, so send reports false.
        assertFalse(messenger.send("js_flutter_monitor", MethodCall("getCpuUsageForApp", null), Reply()))
    }
}
