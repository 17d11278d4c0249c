// Stand-in for the Flutter embedding (an engine, not rebuilt here): a named channel of method calls
// between the app and Dart, carried by a BinaryMessenger.
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.setMethodCallHandler(name, handler)
    }

    /**
     * Flutter accepts a null result and has an overload without one; here a result is required.
     */
    fun invokeMethod(method: String, arguments: Any?, result: Result) {
        messenger.invokeMethod(name, MethodCall(method, arguments), result)
    }
}
