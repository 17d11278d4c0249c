// Stand-in for the Flutter embedding (an engine, not rebuilt here): the plugins of one engine.
package io.flutter.embedding.engine.plugins

class PluginRegistry(private val binding: FlutterPlugin.FlutterPluginBinding) {

    private val plugins = ArrayList<FlutterPlugin>()

    /** Attaches [plugin] to the engine. */
    fun add(plugin: FlutterPlugin) {
        // Flutter's registry skips a plugin class that is already added; this stub attaches
        // duplicates again.
        plugins.add(plugin)
        plugin.onAttachedToEngine(binding)
    }

    /** Detaches every added plugin. */
    fun removeAll() {
        plugins.forEach { it.onDetachedFromEngine(binding) }
        plugins.clear()
    }
}
