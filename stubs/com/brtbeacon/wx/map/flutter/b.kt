// Stand-in for the indoor-map SDK's web bridge (beacons and a map, not served by any registry):
// only the four members the app calls, under the SDK's own names.
package com.brtbeacon.wx.map.flutter

import android.content.Context

@Suppress("ClassName", "UNUSED_PARAMETER")
class b(context: Context) {

    companion object {
        /** How many callbacks Flutter answered with null (calls of [T]), for tests to read. */
        var nullAnswers = 0
    }

    private var callback: ((String) -> Unit)? = null

    /** Keeps the callback that receives the strings the SDK hands back. */
    fun P(callback: (String) -> Unit) {
        this.callback = callback
    }

    /** Takes a call from Flutter: a blank method name is refused; any other is handed back as one string. */
    fun v(method: String, arguments: Any?): Boolean {
        if (method.isBlank()) return false
        callback?.invoke("$method:$arguments")
        return true
    }

    /** Flutter answered a callback with null. */
    fun T() {
        nullAnswers++
    }
}
