/*
 * Bridges the Flutter method channel zs_channel to a b instance. Calls from Dart pass their method
 * name and arguments to webSdk.v, and the answer is success or notImplemented. Each string given
 * to the lambda registered through webSdk.P is sent back to Dart as a callback call. setUpChannels
 * must run before any of this, because channel and webSdk are lateinit; it runs on engine attach
 * or through the shared instance from getInstance.
 */
package cn.org.bradelor.cantonfairapp

import android.content.Context
import android.util.Log

import com.brtbeacon.wx.map.flutter.b

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class WebSdkPlugin(): FlutterPlugin, MethodChannel.MethodCallHandler {

    private lateinit var channel: MethodChannel;
    private lateinit var webSdk:b;

    companion object {
        /**
         * Created when the companion is first used, and returned by getInstance for callers
         * outside plugin registration.
         */
        private val instance: WebSdkPlugin = WebSdkPlugin();
        fun getInstance(): WebSdkPlugin {
            return instance;
        }
    }

    /**
     * A second call replaces the channel, the handler registration and webSdk with new ones.
     */
    fun setUpChannels(context: Context, messenger:BinaryMessenger) {
        channel = MethodChannel(messenger,"zs_channel");
        channel.setMethodCallHandler(this);
        webSdk = b(context);
        webSdk.P{
            sendCallbackToFlutter(it)
        };
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        setUpChannels(binding.applicationContext, binding.binaryMessenger)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null);
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val success = webSdk.v(call.method, call.arguments);
        System.out.print("call.method: " + call.method);
        // A true return answers Dart with the string success; false reports the method as not
        // implemented.
        if (success) {
            result.success("success")
        } else {
            result.notImplemented()
        }
    }


    /**
     * Receives Dart's reply to each callback call. A null success result calls webSdk.T();
     * non-null results are ignored, and errors or missing handlers are only logged.
     */
    class ChannelResultHandler(private val plugin: WebSdkPlugin) : MethodChannel.Result {
        override fun success(result: Any?) {
            if(result == null){
                plugin.webSdk.T()
            }
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            Log.d("invokeMethod", "error" + errorCode)
        }

        override fun notImplemented() {
            Log.d("invokeMethod", "notImplemented")
        }
    }

    private fun sendCallbackToFlutter(callbackString: String?) {
        // Each call gets its own ChannelResultHandler bound to this plugin.
        channel.invokeMethod("callback",callbackString,ChannelResultHandler(this))
    }
}
