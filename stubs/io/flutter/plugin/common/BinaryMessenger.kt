// Stand-in for the Flutter embedding (an engine, not rebuilt here): the messenger between the app
// and Dart, in memory and synchronous, with no codec.
package io.flutter.plugin.common

interface BinaryMessenger {
    /** Sets the app's handler for the calls that Dart makes on [channel]; null clears it. */
    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?)

    /** Sends a call from the app to Dart on [channel]; Dart's answer goes to [result]. */
    fun invokeMethod(channel: String, call: MethodCall, result: MethodChannel.Result)
}
