// Stand-in for the Flutter embedding (an engine, not rebuilt here): an activity that runs a
// FlutterEngine for its lifetime and shows a plain empty view in place of the Dart UI.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import android.view.View
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {

    lateinit var flutterEngine: FlutterEngine
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterEngine = FlutterEngine(this)
        // Flutter's own default registers the generated plugins; this stub's empty default
        // registers none.
        configureFlutterEngine(flutterEngine)
        setContentView(View(this))
    }

    /** Called once the engine exists, to register plugins with it. */
    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}

    override fun onDestroy() {
        flutterEngine.destroy()
        super.onDestroy()
    }
}
