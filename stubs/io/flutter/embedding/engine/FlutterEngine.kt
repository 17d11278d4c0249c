// Stand-in for the Flutter embedding (an engine, not rebuilt here): no Dart VM and no renderer,
// only the engine's messenger (with its Dart side) and its plugins.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.PluginRegistry

class FlutterEngine(context: Context) {

    val dartExecutor = DartExecutor()

    val plugins = PluginRegistry(FlutterPlugin.FlutterPluginBinding(context.applicationContext, dartExecutor))

    /**
     * Flutter's destroy also releases the native engine; here it only detaches plugins.
     */
    fun destroy() {
        plugins.removeAll()
    }
}
