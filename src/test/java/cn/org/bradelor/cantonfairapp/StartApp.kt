/*
 * Performs the real launch sequence, then draws only the dialog's decor view, not the activity
 * behind it, onto a grey bitmap of the same size and saves it as a PNG. The output path is
 * relative, so it resolves against the working directory of the run.
 */
package cn.org.bradelor.cantonfairapp

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * The app's start, not a test (the default test run leaves it out): Robolectric is the app's host.
 * It launches MainActivity as Android's launcher does, lets the main looper run so the privacy
 * dialog shows, and writes what the window shows to target/start.png.
 * Run: mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp") // a phone's screen; Robolectric's default is shorter than the dialog
class StartApp {

    @Test
    fun start() {
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        shadowOf(Looper.getMainLooper()).idle()

        val window = ShadowDialog.getLatestDialog().window!!.decorView
        // createBitmap throws if the width or height is zero, so the window must already be laid
        // out; the class's screen qualifier sets that size.
        val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        // The dialog's window background is transparent: a grey ground stands for the dimmed app.
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.GRAY)
        window.draw(canvas)
        val png = File("target/start.png")
        // For PNG the quality argument is ignored, because the format is lossless.
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("The window shows: ${png.absolutePath}")
    }
}
