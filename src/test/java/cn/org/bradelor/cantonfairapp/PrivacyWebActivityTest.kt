/*
 * Starts PrivacyWebActivity with optional "title" and "url" extras and checks the screen through
 * its view tree. It checks the header text, the URL loaded into the WebView, the close button, the
 * back key walking WebView history, and that the WebView is destroyed with the screen. find
 * returns the first view of a type in depth-first order, so the tests take the first TextView to
 * be the header.
 */
package cn.org.bradelor.cantonfairapp

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class PrivacyWebActivityTest {

    private val url = "https://matching.tradefair.example/matching/privacy_en.html"

    private fun start(vararg extras: Pair<String, String>): ActivityController<PrivacyWebActivity> {
        val intent = Intent(RuntimeEnvironment.getApplication(), PrivacyWebActivity::class.java)
        // Only the given extras are put, so start() with no arguments tests the missing-extras
        // path.
        extras.forEach { (key, value) -> intent.putExtra(key, value) }
        return Robolectric.buildActivity(PrivacyWebActivity::class.java, intent).setup()
    }

    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    private inline fun <reified T : View> PrivacyWebActivity.find(): T =
        views(window.decorView).filterIsInstance<T>().first()

    @Test
    fun showsTheTitleOverTheLoadedPageAndCloseFinishes() {
        val activity = start("title" to "Privacy Policy", "url" to url).get()
        assertEquals("Privacy Policy", activity.find<TextView>().text)
        // lastLoadedUrl is the URL Robolectric's WebView shadow recorded from loadUrl.
        assertEquals(url, shadowOf(activity.find<WebView>()).lastLoadedUrl)

        activity.find<ImageButton>().performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun withoutATitleTheHeaderShowsTheDefault() {
        // With no "title" extra, the header falls back to this default.
        assertEquals("协议详情", start().get().find<TextView>().text)
    }

    @Test
    fun backWalksTheWebViewHistoryThenClosesAndTheWebViewIsDestroyedWithTheScreen() {
        val controller = start("url" to url)
        val activity = controller.get()
        val webView = shadowOf(activity.find<WebView>())
        webView.pushEntryToHistory(url)
        // With two history entries only the first back press can go back; the second finds no
        // earlier page, so the activity finishes.
        webView.pushEntryToHistory("https://matching.tradefair.example/matching/terms.html")

        activity.onBackPressed()
        assertEquals(1, webView.goBackInvocations)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)

        controller.destroy()
        assertTrue(webView.wasDestroyCalled())
    }
}
