/*
 * Runs the MainActivity-to-FlutterMainActivity hand-off under Robolectric and plays the Dart side
 * through the engine's DartExecutor. callFromDart sends a call into the app's handler on
 * "zs_channel", and dartHandler answers the calls the app sends back on that channel. The tests
 * check three things: a call reaches b and its string returns as a "callback" call; only a null
 * answer to that callback reaches b.T; and destroying the screen detaches the plugin.
 */
package cn.org.bradelor.cantonfairapp

import android.content.Intent
import com.brtbeacon.wx.map.flutter.b
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class FlutterBridgeTest {

    /** What Dart received as the reply to one of its calls. */
    private class Reply : MethodChannel.Result {
        var value: Any? = null
        var notImplemented = false
        override fun success(result: Any?) { value = result }
        /**
         * An error is recorded by its code alone, so a test can compare it like a success value.
         */
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { value = errorCode }
        override fun notImplemented() { notImplemented = true }
    }

    /** Starts FlutterMainActivity as MainActivity hands on to it once the terms are agreed. */
    private fun startFlutter(): ActivityController<FlutterMainActivity> {
        // Storing the agreement first makes MainActivity hand the intent straight on instead of
        // showing the dialog.
        RuntimeEnvironment.getApplication().getSharedPreferences("privacy_prefs", 0)
            .edit().putBoolean("privacy_agreed", true).commit()
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        // The Flutter screen is built from the exact intent MainActivity started, as on a real
        // launch.
        return Robolectric.buildActivity(FlutterMainActivity::class.java, shadowOf(main).nextStartedActivity).setup()
    }

    private fun ActivityController<FlutterMainActivity>.dart(): DartExecutor = get().flutterEngine.dartExecutor

    /**
     * DartExecutor answers synchronously, so the returned Reply is already filled when this
     * returns.
     */
    private fun DartExecutor.call(method: String, arguments: Any? = null) =
        Reply().also { callFromDart("zs_channel", method, arguments, it) }

    @Test
    fun dartCallGoesToTheSdkAndItsStringComesBackAsCallback() {
        val dart = startFlutter().dart()
        val received = ArrayList<MethodCall>()
        dart.dartHandler = DartExecutor.DartHandler { channel, call, result ->
            assertEquals("zs_channel", channel)
            received += call
            result.success(true)
        }

        // b.v builds "$method:$arguments", so showBooth with {booth=A-12} becomes
        // "showBooth:{booth=A-12}" if the plugin passes both on as received. The test only
        // requires one "callback" call whose string contains "A-12".
        assertEquals("success", dart.call("showBooth", mapOf("booth" to "A-12")).value)
        assertEquals("callback", received.single().method)
        assertTrue((received.single().arguments as String).contains("A-12"))
        // " " is blank, so b.v returns false, and the test expects notImplemented for it.
        assertTrue(dart.call(" ").notImplemented)
    }

    @Test
    fun onlyANullAnswerToACallbackRunsTheSdkAndOtherAnswersAreLogged() {
        val dart = startFlutter().dart()
        // nullAnswers is a companion counter shared by every test in the JVM, so it is compared
        // against its value before, not zero.
        val before = b.nullAnswers
        val answers = ArrayList<(MethodChannel.Result) -> Unit>()
        // Each callback is answered by the next queued answer, in order; a callback arriving with
        // the queue empty would throw.
        dart.dartHandler = DartExecutor.DartHandler { _, _, result -> answers.removeAt(0)(result) }

        answers += { it.success(null) }
        // With success(null) queued, one "locate" call yields one callback, and its null answer
        // calls b.T, raising the count by 1.
        dart.call("locate")
        assertEquals(before + 1, b.nullAnswers)
        answers += { it.success("done") }
        answers += { it.error("E1", "no map", null) }
        dart.call("locate")
        dart.call("locate")
        // Neither "done" nor the error E1 reaches b.T.
        assertEquals(before + 1, b.nullAnswers)
        // With no dartHandler, DartExecutor itself answers the callback with notImplemented.
        dart.dartHandler = null
        dart.call("locate")
        // Only the error and notImplemented answers are logged under this tag, as "error" plus the
        // code and as "notImplemented"; the "done" answer logs nothing here.
        assertEquals(listOf("errorE1", "notImplemented"), ShadowLog.getLogsForTag("invokeMethod").map { it.msg })
    }

    @Test
    fun destroyingTheScreenDetachesThePlugin() {
        val flutter = startFlutter()
        val dart = flutter.dart()
        // Destroying the activity destroys its engine, which detaches every plugin, so the later
        // Dart call is expected to find no handler.
        flutter.destroy()
        assertTrue(dart.call("showBooth").notImplemented)
    }
}
