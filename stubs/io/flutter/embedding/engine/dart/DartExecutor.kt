// Stand-in for the Flutter embedding (an engine, not rebuilt here): the engine's messenger, with a
// Dart side that tests and the start example use in place of Dart code. No Dart VM runs.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class DartExecutor : BinaryMessenger {

    /** Answers, as Dart code would, the calls the app sends on a channel. */
    fun interface DartHandler {
        fun onCall(channel: String, call: MethodCall, result: MethodChannel.Result)
    }

    private val appHandlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /** The Dart side's handler; with none set, each call the app sends gets notImplemented. */
    var dartHandler: DartHandler? = null

    override fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) appHandlers.remove(channel) else appHandlers[channel] = handler
    }

    override fun invokeMethod(channel: String, call: MethodCall, result: MethodChannel.Result) {
        dartHandler?.onCall(channel, call, result) ?: result.notImplemented()
    }

    /** A call into [channel] as Dart makes it: it reaches the app's handler, or gets notImplemented. */
    fun callFromDart(channel: String, method: String, arguments: Any?, result: MethodChannel.Result) {
        // Flutter's DartExecutor has no callFromDart or dartHandler; there, Dart's calls reach the
        // app as encoded binary messages from the engine.
        appHandlers[channel]?.onMethodCall(MethodCall(method, arguments), result) ?: result.notImplemented()
    }
}
