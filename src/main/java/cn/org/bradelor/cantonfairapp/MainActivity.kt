/*
 * Acts as a gate in front of FlutterMainActivity. On each start it copies the incoming intent into
 * a launch intent. If a stored consent flag is set it forwards at once; otherwise it shows a
 * consent dialog that is built in code and cannot be cancelled. The agree button stores the flag,
 * dismisses the dialog and forwards; the exit button calls finishAffinity. pendingLaunchIntent
 * carries the built intent from onCreate or onNewIntent to launchFlutterActivity, which consumes
 * it and finishes this activity. Every visible string, link and the button order depend on whether
 * the default locale's language is zh.
 */
package cn.org.bradelor.cantonfairapp

import android.app.AlertDialog
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat

import java.util.Locale

class MainActivity : AppCompatActivity() {

    /**
     * Holds the key names for the SharedPreferences file that stores consent, sizes in dp and ARGB
     * colors. Callers multiply the radii by display density before use.
     */
    companion object {
        private const val PREFS_NAME = "privacy_prefs"
        private const val KEY_PRIVACY_AGREED = "privacy_agreed"
        private const val DIALOG_CORNER_RADIUS = 12f
        private const val CORNER_RADIUS = 8f
        /**
         * The hex literals are Long because they exceed Int.MAX_VALUE; toInt keeps the low 32
         * bits, which gives an opaque ARGB Int such as 0xFFEE4747.
         */
        private const val COLOR_PRIMARY = 0xFFEE4747.toInt()
        private const val COLOR_TEXT_DARK = 0xFF333333.toInt()
        private const val COLOR_TEXT_GRAY = 0xFF666666.toInt()
        private const val COLOR_LINK_BLUE = 0xFF1890FF.toInt()
        private const val COLOR_BORDER_GRAY = 0xFFDDDDDD.toInt()
    }

    private lateinit var prefs: SharedPreferences
    /**
     * Built from the most recent intent received. It is null after launchFlutterActivity has
     * consumed it, and that method then rebuilds the intent from getIntent().
     */
    private var pendingLaunchIntent: Intent? = null
    /**
     * Non-null only from showPrivacyDialog until dismissPrivacyDialog runs.
     */
    private var privacyDialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 内容延伸到系统栏下方
        WindowCompat.setDecorFitsSystemWindows(window, false)

        // 设置状态栏颜色
        window.statusBarColor = Color.TRANSPARENT

        // The navigation bar is also transparent, so the dialog's dim and the content show behind
        // both system bars.
        window.navigationBarColor = Color.TRANSPARENT

        // From API 29 the system may draw a contrast scrim behind transparent bars; turning
        // enforcement off keeps them fully transparent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
            window.isStatusBarContrastEnforced = false
        }
        // Must be assigned before isPrivacyAgreed runs below, because reading the lateinit field
        // earlier would throw.
        prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)

        // Built before the consent check so that both branches forward the same action, data,
        // extras and flags.
        pendingLaunchIntent = buildFlutterLaunchIntent(intent)

        if (isPrivacyAgreed()) {
            launchFlutterActivity()
        } else {
            // Posted to the decor view's queue so the dialog is created after onCreate returns
            // rather than during it.
            window.decorView.post {
                showPrivacyDialog()
            }
        }
    }

    /**
     * Runs when this instance is reused for a new intent. setIntent keeps getIntent() current for
     * the fallback in launchFlutterActivity, and the new pending intent replaces the old one.
     * Without consent nothing is shown here; agreeing later forwards this newer intent.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        pendingLaunchIntent = buildFlutterLaunchIntent(intent)
        if (isPrivacyAgreed()) {
            launchFlutterActivity()
        }
    }

    override fun onDestroy() {
        // Exit or a rotation destroys this activity with the dialog still open; its window must
        // go with it. A recreated activity shows a new dialog.
        dismissPrivacyDialog()
        super.onDestroy()
    }

    /**
     * A missing key reads as false, so the dialog appears until the agree button has stored true.
     */
    private fun isPrivacyAgreed(): Boolean {
        return prefs.getBoolean(KEY_PRIVACY_AGREED, false)
    }

    private fun setPrivacyAgreed() {
        // apply writes to disk in the background, but the in-memory value changes at once, so a
        // following isPrivacyAgreed already sees true.
        prefs.edit().putBoolean(KEY_PRIVACY_AGREED, true).apply()
    }

    private fun showPrivacyDialog() {
        // 创建自定义布局
        val dialogView = createDialogView()

        // 创建无标题栏的对话框
        privacyDialog = AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_NoActionBar)
            .setView(dialogView)
            .setCancelable(false)
            .create()

        // 设置对话框窗口属性
        privacyDialog?.window?.apply {
            // The transparent window background leaves the rounded white drawable from
            // createDialogView as the only visible shape.
            setBackgroundDrawableResource(android.R.color.transparent)
            // Dims what lies behind the dialog by half; FLAG_DIM_BEHIND must be set for the dim
            // amount to take effect.
            setDimAmount(0.5f)
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }

        // 显示对话框并设置宽度
        privacyDialog?.setOnShowListener {
            // Width is set once the dialog is shown, to 85% of the screen width truncated: a 1080
            // px screen gives 918 px. Height follows the content.
            privacyDialog?.window?.setLayout(
                (resources.displayMetrics.widthPixels * 0.85).toInt(),
                WindowManager.LayoutParams.WRAP_CONTENT
            )
        }

        // Because setCancelable(false) was set, back presses and outside touches do not close the
        // dialog, so the two buttons are the only way out.
        privacyDialog?.show()
    }

    private fun createDialogView(): View {
        // dp values become pixels by multiplying by density and truncating. At density 2.75, 24 dp
        // gives 66 px and 44 dp gives 121 px.
        val density = resources.displayMetrics.density
        val standardMargin = (24 * density).toInt()
        val largeMargin = (28 * density).toInt()
        val buttonHeight = (44 * density).toInt()
        val buttonMargin = (12 * density).toInt()

        // 创建主布局
        val mainLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(standardMargin, largeMargin, standardMargin, largeMargin)
            background = createRoundedDrawable(Color.WHITE, DIALOG_CORNER_RADIUS * density)
        }

        // 标题
        val titleView = TextView(this).apply {
            text = getPrivacyTitle()
            textSize = 18f
            setTextColor(COLOR_TEXT_DARK)
            gravity = Gravity.CENTER
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            setPadding(0, 0, 0, (20 * density).toInt())
        }
        mainLayout.addView(titleView)

        // 内容文本
        val contentView = TextView(this).apply {
            text = buildPrivacyContent()
            // Without LinkMovementMethod the ClickableSpans from buildPrivacyContent would not
            // receive taps.
            movementMethod = LinkMovementMethod.getInstance()
            textSize = 14f
            setTextColor(COLOR_TEXT_DARK)
            // Adds 6 dp of extra space between lines and keeps the line-height multiplier at 1.0.
            setLineSpacing(6 * density, 1.0f)
        }
        mainLayout.addView(contentView)

        // 按钮容器
        val isChinese = Locale.getDefault().language == "zh"
        val buttonContainer = LinearLayout(this).apply {
            // Chinese places the buttons side by side; other languages stack them.
            orientation = if (isChinese) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            setPadding(buttonMargin, standardMargin, buttonMargin, 0)
        }

        // 退出按钮
        val exitButton = Button(this).apply {
            text = getExitButtonText()
            textSize = 14f
            gravity = Gravity.CENTER
            setTextColor(COLOR_PRIMARY)
            background = createStrokeDrawable(COLOR_PRIMARY, CORNER_RADIUS * density)

            layoutParams = if (isChinese) {
                // Width 0 with weight 1 makes the two buttons split the row equally. marginEnd
                // separates exit from agree, which is added after it in this layout.
                LinearLayout.LayoutParams(0, buttonHeight, 1f).apply {
                    marginEnd = buttonMargin
                }
            } else {
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    buttonHeight
                ).apply {
                    // In the stacked layout agree comes first, so this top margin is the gap below
                    // it.
                    topMargin = buttonMargin
                }
            }

            // Finishes this activity and any below it in the task that share its affinity, without
            // storing consent.
            setOnClickListener { finishAffinity() }
        }

        // 同意按钮
        val agreeButton = Button(this).apply {
            text = getAgreeButtonText()
            textSize = 14f
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            background = createRoundedDrawable(COLOR_PRIMARY, CORNER_RADIUS * density)

            layoutParams = if (isChinese) {
                LinearLayout.LayoutParams(0, buttonHeight, 1f)
            } else {
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    buttonHeight
                )
            }

            // Order matters. The flag is stored first, so later starts skip the dialog. The dialog
            // is dismissed before launchFlutterActivity calls finish on this activity.
            setOnClickListener {
                setPrivacyAgreed()
                dismissPrivacyDialog()
                launchFlutterActivity()
            }
        }

        // 根据语言添加按钮
        if (isChinese) {
            buttonContainer.addView(exitButton)
            buttonContainer.addView(agreeButton)
        } else {
            buttonContainer.addView(agreeButton)
            buttonContainer.addView(exitButton)
        }

        mainLayout.addView(buttonContainer)
        return mainLayout
    }

    /**
     * Draws a filled rectangle; radius is already in pixels because callers multiply by density.
     */
    private fun createRoundedDrawable(color: Int, radius: Float): GradientDrawable {
        return GradientDrawable().apply {
            setColor(color)
            cornerRadius = radius
        }
    }

    /**
     * Draws a white fill with a colored outline of 1.5 dp, truncated to whole pixels: density 2
     * gives 3 px and density 2.75 gives 4 px.
     */
    private fun createStrokeDrawable(color: Int, radius: Float): GradientDrawable {
        return GradientDrawable().apply {
            setColor(Color.WHITE)
            setStroke((1.5f * resources.displayMetrics.density).toInt(), color)
            cornerRadius = radius
        }
    }

    /**
     * A second call finds null and does nothing, so both the agree button and onDestroy can call
     * it.
     */
    private fun dismissPrivacyDialog() {
        privacyDialog?.dismiss()
        privacyDialog = null
    }

    /**
     * Takes the pending intent, or rebuilds it from getIntent() if an earlier launch consumed it.
     * It then clears the field, starts FlutterMainActivity and finishes this activity, so back
     * does not return to the consent gate.
     */
    private fun launchFlutterActivity() {
        val launchIntent = pendingLaunchIntent ?: buildFlutterLaunchIntent(intent)
        pendingLaunchIntent = null
        startActivity(launchIntent)
        finish()
    }

    /**
     * Copies action, data, type, categories, extras, clip data and URI grant flags, so whatever
     * this activity was started with reaches FlutterMainActivity.
     */
    private fun buildFlutterLaunchIntent(source: Intent): Intent {
        return Intent(this, FlutterMainActivity::class.java).apply {
            action = source.action
            // Intent.setData clears the type and setType clears the data, so both values are set
            // together when both exist.
            if (source.data != null && source.type != null) {
                setDataAndType(source.data, source.type)
            } else {
                source.data?.let { data = it }
                source.type?.let { type = it }
            }

            source.categories?.forEach { category -> addCategory(category) }
            source.extras?.let { putExtras(it) }
            source.clipData?.let { clipData = it }
            // CLEAR_TOP with SINGLE_TOP delivers the intent to an existing FlutterMainActivity
            // through onNewIntent instead of stacking a second one, and removes activities above
            // it.
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)

            // Grant flags are copied only when the source carried them; for example, a read grant
            // on the incoming data is passed on as a read grant.
            if (source.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0) {
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            if (source.flags and Intent.FLAG_GRANT_WRITE_URI_PERMISSION != 0) {
                addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            }
        }
    }

    /**
     * Only the language code is compared, so every zh region gets the Chinese text.
     */
    private fun getPrivacyTitle(): String {
        return if (Locale.getDefault().language == "zh") {
            "服务协议和隐私政策"
        } else {
            "Service Agreement and Privacy Policy"
        }
    }

    private fun getAgreeButtonText(): String {
        return if (Locale.getDefault().language == "zh") {
            "同意并接受"
        } else {
            "Agree and Accept"
        }
    }

    private fun getExitButtonText(): String {
        return if (Locale.getDefault().language == "zh") {
            "退出应用"
        } else {
            "Exit App"
        }
    }

    /**
     * Each link label is matched at its first occurrence in the content; if a label is not found,
     * that span is skipped and the text stays plain.
     */
    private fun buildPrivacyContent(): SpannableString {
        val content = getPrivacyContent()
        val spannable = SpannableString(content)

        // 处理服务协议链接
        val serviceAgreementText = getServiceAgreementText()
        // indexOf returns the first match. In English that is the Service Agreement in the opening
        // sentence, not the one in the second paragraph. In Chinese the first paragraph uses
        // quotes, so the bracketed label in the second paragraph is matched.
        content.indexOf(serviceAgreementText).takeIf { it != -1 }?.let { startIndex ->
            spannable.setSpan(
                object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        openWebPage(serviceAgreementText, getServiceAgreementUrl())
                    }
                    override fun updateDrawState(ds: TextPaint) {
                        // Link text takes the primary color and loses the default underline.
                        ds.color = COLOR_PRIMARY
                        ds.isUnderlineText = false
                    }
                },
                startIndex,
                startIndex + serviceAgreementText.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        // 处理隐私政策链接
        val privacyPolicyText = getPrivacyPolicyText()
        // Located and styled the same way as the service agreement link, and opens its own URL.
        content.indexOf(privacyPolicyText).takeIf { it != -1 }?.let { startIndex ->
            spannable.setSpan(
                object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        openWebPage(privacyPolicyText, getPrivacyPolicyUrl())
                    }
                    override fun updateDrawState(ds: TextPaint) {
                        ds.color = COLOR_PRIMARY
                        ds.isUnderlineText = false
                    }
                },
                startIndex,
                startIndex + privacyPolicyText.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        return spannable
    }

    /**
     * Leading spaces indent each paragraph. Each link label must appear verbatim in this text for
     * buildPrivacyContent to find it.
     */
    private fun getPrivacyContent(): String {
        return if (Locale.getDefault().language == "zh") {
            "        请你务必审慎阅读、充分理解\"服务协议\"和\"隐私政策\"各条款，包括但不限于：为了更好的向你提供服务，我们需要收集你的设备标识、操作日志等信息用于分析、优化应用性能。\n        你可阅读《服务协议》和《隐私政策》了解详细信息。如果你同意，请点击下面按钮开始接受我们的服务。"
        } else {
            "        Please carefully read and fully understand the Service Agreement and Privacy Policy, including but not limited to: in order to provide you with better service, we need to collect your device identifier, operation logs and other information to analyze and optimize application performance.\n        You can read the Service Agreement and Privacy Policy for more details. If you agree, please click the button below to start using our services."
        }
    }

    /**
     * Must match the content text exactly. The Chinese label includes the 《》 brackets, so the
     * quoted mention in the first paragraph is not matched.
     */
    private fun getServiceAgreementText(): String {
        return if (Locale.getDefault().language == "zh") {
            "《服务协议》"
        } else {
            "Service Agreement"
        }
    }

    private fun getPrivacyPolicyText(): String {
        return if (Locale.getDefault().language == "zh") {
            "《隐私政策》"
        } else {
            "Privacy Policy"
        }
    }

    /**
     * The locale picks the page language; the path segment is percent-encoded.
     */
    private fun getServiceAgreementUrl(): String {
        return if (Locale.getDefault().language == "zh") {
            "https://www.tradefair.example/m/zh-CN/pages/%E7%94%A8%E6%88%B7%E6%9C%8D%E5%8A%A1%E5%8D%8F%E8%AE%AE"
        } else {
            "https://www.tradefair.example/m/en-US/pages/%E7%94%A8%E6%88%B7%E6%9C%8D%E5%8A%A1%E5%8D%8F%E8%AE%AE"
        }
    }

    private fun getPrivacyPolicyUrl(): String {
        return if (Locale.getDefault().language == "zh") {
            "https://matching.tradefair.example/matching/privacy.html"
        } else {
            "https://matching.tradefair.example/matching/privacy_en.html"
        }
    }

    /**
     * PrivacyWebActivity reads the title and url extras under these same keys.
     */
    private fun openWebPage(title: String, url: String) {
        startActivity(Intent(this, PrivacyWebActivity::class.java).apply {
            putExtra("title", title)
            putExtra("url", url)
        })
    }
}
