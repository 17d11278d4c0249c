/*
 * Runs the default engine setup first, then adds the plugin from WebSdkPlugin.getInstance() to the
 * engine's registry, which attaches it; destroying the screen detaches it again.
 */
package cn.org.bradelor.cantonfairapp

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

/**
 * The Flutter screen that MainActivity hands the launch intent on to, once the privacy terms are
 * agreed. The engine gets the app's bridge to the indoor-map SDK.
 */
class FlutterMainActivity : FlutterActivity() {

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        flutterEngine.plugins.add(WebSdkPlugin.getInstance())
    }
}
