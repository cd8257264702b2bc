// Stand-in for the Flutter engine's method call: a method name and its arguments.
package io.flutter.plugin.common

/**
 * The real class also offers argument lookups by key.
 */
class MethodCall(val method: String, val arguments: Any?)
