package com.example.js_flutter_monitor

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class JsFlutterMonitorPlugin: FlutterPlugin, MethodCallHandler {
  /// The MethodChannel that will the communication between Flutter and native Android
  ///
  /// This local reference serves to register the plugin with the Flutter Engine and unregister it
  /// when the Flutter Engine is detached from the Activity
  private lateinit var channel : MethodChannel

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    // The channel name must match the one used on the Dart side, or calls never reach this
    // handler.
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "js_flutter_monitor")
    channel.setMethodCallHandler(this)
  }

  /**
   * Any method name not listed answers notImplemented, which the Dart caller sees as a missing
   * plugin method.
   */
  override fun onMethodCall(call: MethodCall, result: Result) {
    if (call.method == "getCpuUsageForApp") {

      val cpuUsage = 0.0
      result.success(cpuUsage)
    } else if (call.method == "getUseMemoryForApp") {
      val userMemory = MonitorInfoUtils.getTotalMemory()
      result.success(userMemory)
    } else {
      result.notImplemented()
    }
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    // Clearing the handler stops calls from reaching this instance once the engine detaches.
    channel.setMethodCallHandler(null)
  }
}
