/*
 * Drives MainActivity under Robolectric through its consent gate. Without a stored
 * "privacy_agreed" flag it shows a dialog; agreeing stores the flag and starts FlutterMainActivity
 * with the launch intent, while exiting finishes without storing anything. Helpers find the
 * dialog's views by walking its window's view tree, and assertLinksOpen clicks each link in the
 * policy text. The tests rely on Robolectric resetting preferences and dialogs between tests, and
 * on idling the main looper after setup so the dialog is showing.
 */
package cn.org.bradelor.cantonfairapp

import android.app.AlertDialog
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * This is the same file and key that MainActivity reads; a fresh application for each test
     * means it starts empty.
     */
    private val prefs = RuntimeEnvironment.getApplication()
        .getSharedPreferences("privacy_prefs", Context.MODE_PRIVATE)

    private fun start(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)):
        ActivityController<MainActivity> {
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        // Runs the work posted to the main thread during setup, so the dialog is showing before a
        // test looks for it.
        shadowOf(Looper.getMainLooper()).idle()
        return controller
    }

    /**
     * Fails with a cast error if no dialog was shown or the latest dialog isn't an AlertDialog.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Walks the tree depth-first, so views come in layout order; buttons are included because
     * Button extends TextView.
     */
    private fun textViews(view: View = dialog().window!!.decorView): List<TextView> = when (view) {
        is TextView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { textViews(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * single fails if no button, or more than one, has exactly this text.
     */
    private fun button(text: String) = textViews().single { it is Button && it.text == text }

    /** Each link of the dialog's text, in order, links [pages]' title and opens its (title, url). */
    private fun assertLinksOpen(activity: MainActivity, vararg pages: Pair<String, String>) {
        // Exactly one view in the dialog may hold styled text, and that is the policy paragraph.
        val view = textViews().single { it.text is Spanned }
        val text = view.text as Spanned
        // Links are sorted by start offset, so the i-th link pairs with the i-th page.
        val links = text.getSpans(0, text.length, ClickableSpan::class.java).sortedBy { text.getSpanStart(it) }
        // The linked text itself is compared, so in Chinese the quote marks of "《服务协议》" are part
        // of the link.
        assertEquals(pages.map { it.first }, links.map { text.substring(text.getSpanStart(it), text.getSpanEnd(it)) })
        links.zip(pages).forEach { (link, page) ->
            link.onClick(view)
            // nextStartedActivity consumes the start each click caused, so every click is checked
            // against its own start.
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(PrivacyWebActivity::class.java.name, started.component!!.className)
            assertEquals(page, started.getStringExtra("title") to started.getStringExtra("url"))
        }
    }

    @Test
    fun firstStartShowsDialogStackedWithAgreeFirst() {
        start()
        assertTrue(dialog().isShowing)
        assertTrue(textViews().any { it.text == "Service Agreement and Privacy Policy" })
        val buttons = textViews().filter { it is Button && it.isShown }
        assertEquals(listOf("Agree and Accept", "Exit App"), buttons.map { it.text.toString() })
        // In the stacked layout both buttons share one vertical LinearLayout, with Agree above
        // Exit.
        assertEquals(LinearLayout.VERTICAL, (buttons[0].parent as LinearLayout).orientation)
    }

    @Test
    @Config(qualifiers = "zh")
    fun chineseDialogPutsButtonsSideBySideExitFirstAndLinksTheQuotedTitles() {
        val activity = start().get()
        val buttons = textViews().filter { it is Button && it.isShown }
        // Under zh the order flips to Exit first, and the buttons sit in one horizontal row.
        assertEquals(listOf("退出应用", "同意并接受"), buttons.map { it.text.toString() })
        assertEquals(LinearLayout.HORIZONTAL, (buttons[0].parent as LinearLayout).orientation)
        // The zh agreement URL uses zh-CN where the English one uses en-US, and the privacy page
        // has no _en suffix.
        assertLinksOpen(
            activity,
            "《服务协议》" to "https://www.tradefair.example/m/zh-CN/pages/%E7%94%A8%E6%88%B7%E6%9C%8D%E5%8A%A1%E5%8D%8F%E8%AE%AE",
            "《隐私政策》" to "https://matching.tradefair.example/matching/privacy.html"
        )
    }

    @Test
    fun linksOpenTheAgreementPages() {
        assertLinksOpen(
            start().get(),
            "Service Agreement" to "https://www.tradefair.example/m/en-US/pages/%E7%94%A8%E6%88%B7%E6%9C%8D%E5%8A%A1%E5%8D%8F%E8%AE%AE",
            "Privacy Policy" to "https://matching.tradefair.example/matching/privacy_en.html"
        )
    }

    @Test
    fun agreeStoresItAndHandsTheLaunchIntentOnToFlutter() {
        val uri = Uri.parse("content://cn.org.bradelor.files/doc/1")
        // The source sets an action, data, type, category, extra, clip data and a grant flag, so
        // the hand-off is checked to keep each one.
        val source = Intent("cn.org.bradelor.OPEN").apply {
            setDataAndType(uri, "text/plain")
            addCategory(Intent.CATEGORY_BROWSABLE)
            putExtra("booth", "A-12")
            clipData = ClipData.newRawUri("doc", uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        val activity = start(source).get()
        val dialog = dialog()
        // performClick runs the listener synchronously, so its effects can be checked at once.
        button("Agree and Accept").performClick()

        assertTrue(prefs.getBoolean("privacy_agreed", false))
        assertFalse(dialog.isShowing)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(FlutterMainActivity::class.java.name, started.component!!.className)
        assertEquals("cn.org.bradelor.OPEN", started.action)
        assertEquals(uri, started.data)
        assertEquals("text/plain", started.type)
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE))
        assertEquals("A-12", started.getStringExtra("booth"))
        assertEquals(uri, started.clipData!!.getItemAt(0).uri)
        val flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_GRANT_READ_URI_PERMISSION
        // Only these bits are compared: CLEAR_TOP, SINGLE_TOP and the read grant must be set, and
        // the write grant must not; other flags may differ.
        assertEquals(flags, started.flags and (flags or Intent.FLAG_GRANT_WRITE_URI_PERMISSION))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun exitStoresNothingAndTheDialogShowsAgainAtTheNextStart() {
        val controller = start()
        val activity = controller.get()
        val first = dialog()
        button("Exit App").performClick()

        // This uses contains rather than getBoolean, so even a stored false would fail the test.
        assertFalse(prefs.contains("privacy_agreed"))
        assertTrue(activity.isFinishing)
        assertNull(shadowOf(activity).nextStartedActivity)
        controller.destroy()
        // The test expects destroying the activity to dismiss its dialog.
        assertFalse(first.isShowing)
        start()
        // A new start without the flag shows a new dialog instance, not the old one.
        assertNotSame(first, dialog())
        assertTrue(dialog().isShowing)
    }

    @Test
    fun agreedStartGoesStraightOnWithTheIntent() {
        prefs.edit().putBoolean("privacy_agreed", true).commit()
        val uri = Uri.parse("https://www.tradefair.example/booth/7")
        val activity = start(Intent(Intent.ACTION_VIEW, uri)).get()

        // Null because Robolectric clears its dialog record between tests, and an agreed start
        // shows none.
        assertNull(ShadowDialog.getLatestDialog())
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(FlutterMainActivity::class.java.name, started.component!!.className)
        assertEquals(uri, started.data)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun newIntentIsHandedOnAtOnceWhenAgreedAndOnAgreeWhileTheDialogIsOpen() {
        val newest = Uri.parse("https://www.tradefair.example/booth/2")
        val open = start()
        open.newIntent(Intent(Intent.ACTION_VIEW, newest))
        // While the dialog is open a new intent starts nothing; agreeing then hands on the newest
        // intent, booth/2, rather than the launch intent.
        assertNull(shadowOf(open.get()).nextStartedActivity)
        button("Agree and Accept").performClick()
        assertEquals(newest, shadowOf(open.get()).nextStartedActivity.data)

        val agreed = start()
        // Discards the start caused by the agreed launch, so the next read sees the start caused
        // by newIntent.
        shadowOf(agreed.get()).nextStartedActivity
        val later = Uri.parse("https://www.tradefair.example/booth/3")
        agreed.newIntent(Intent(Intent.ACTION_VIEW, later))
        val started = shadowOf(agreed.get()).nextStartedActivity
        assertEquals(FlutterMainActivity::class.java.name, started.component!!.className)
        assertEquals(later, started.data)
    }
}
