// Stand-in for the Flutter embedding (an engine, not rebuilt here): a method call on a channel.
package io.flutter.plugin.common

/**
 * Flutter's MethodCall also offers argument(key) and hasArgument lookups.
 */
class MethodCall(val method: String, val arguments: Any?)
