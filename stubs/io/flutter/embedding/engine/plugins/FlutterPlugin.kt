// Stand-in for the Flutter engine's plugin interface: the engine attaches a plugin with a binding
// that carries the engine's messenger, and detaches it with the same binding.
package io.flutter.embedding.engine.plugins

import io.flutter.plugin.common.BinaryMessenger

interface FlutterPlugin {
    fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding)

    fun onDetachedFromEngine(binding: FlutterPluginBinding)

    /**
     * The real binding also carries the application context and more.
     */
    class FlutterPluginBinding(val binaryMessenger: BinaryMessenger)
}
