/*
 * Shows a single web page full screen below a title bar built in code, taking the title and
 * address from the title and url extras that MainActivity.openWebPage sets. The title bar is
 * padded down by the status bar height so its content clears the transparent status bar, and a
 * WebView fills the rest. Back steps through the WebView's history before closing the screen, and
 * the WebView is destroyed along with the activity.
 */
package cn.org.bradelor.cantonfairapp

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat

class PrivacyWebActivity : AppCompatActivity() {
    
    /**
     * Assigned in createContentView during onCreate; onBackPressed and onDestroy rely on it
     * already being set.
     */
    private lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 设置透明状态栏
        window.statusBarColor = Color.TRANSPARENT

        // Because content draws under the status bar, createContentView pads the title bar by the
        // status bar height.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
            window.isStatusBarContrastEnforced = false
        }
        // Without a title extra, a fixed Chinese title is used.
        val title = intent.getStringExtra("title") ?: "协议详情"
        val url = intent.getStringExtra("url") ?: ""
        
        setContentView(createContentView(title, url))
    }
    
    private fun createContentView(title: String, url: String): LinearLayout {
        val density = resources.displayMetrics.density
        // Read once here; the title bar's height and top padding both depend on it.
        val statusBarHeight = getStatusBarHeight()
        
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.WHITE)
            
            // 标题栏（扩展到状态栏区域）
            addView(FrameLayout(this@PrivacyWebActivity).apply {
                setBackgroundColor(Color.WHITE)
                // The bar is 56 dp plus the status bar: at density 3 with a 72 px status bar it is
                // 168 + 72 = 240 px tall.
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    (56 * density).toInt() + statusBarHeight
                )
                
                // 设置顶部内边距，让内容下移避开状态栏
                setPadding(0, statusBarHeight, 0, 0)
                
                // 关闭按钮
                addView(ImageButton(this@PrivacyWebActivity).apply {
                    setImageResource(android.R.drawable.ic_menu_close_clear_cancel)
                    setBackgroundColor(Color.TRANSPARENT)
                    layoutParams = FrameLayout.LayoutParams(
                        (48 * density).toInt(),
                        (48 * density).toInt()
                    ).apply {
                        // The close button sits at the start edge, vertically centered, with a 48
                        // dp touch area.
                        gravity = Gravity.START or Gravity.CENTER_VERTICAL
                        marginStart = (8 * density).toInt()
                    }
                    setOnClickListener { finish() }
                })
                
                // 标题
                addView(TextView(this@PrivacyWebActivity).apply {
                    text = title
                    textSize = 18f
                    setTextColor(Color.parseColor("#333333"))
                    layoutParams = FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT
                    ).apply {
                        // The title is centered across the whole bar, independent of the close
                        // button.
                        gravity = Gravity.CENTER
                    }
                })
            })
            
            // WebView
            webView = WebView(this@PrivacyWebActivity).apply {
                // Height 0 with weight 1 lets the WebView take all the height below the title bar.
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    0,
                    1f
                )
                
                // Scripts and DOM storage are enabled for pages that use them. The wide viewport
                // with overview mode zooms out so the page's width fits the screen.
                settings.apply {
                    javaScriptEnabled = true
                    domStorageEnabled = true
                    useWideViewPort = true
                    loadWithOverviewMode = true
                }
                
                // With a WebViewClient set, links load inside this WebView instead of being handed
                // to another app.
                webViewClient = WebViewClient()
                loadUrl(url)
            }
            addView(webView)
        }
    }
    
    /**
     * 获取状态栏高度
     */
    private fun getStatusBarHeight(): Int {
        // Looks up the framework dimension by name. getIdentifier returns 0 when it is not found,
        // and the bar then gets no extra height.
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (resourceId > 0) {
            resources.getDimensionPixelSize(resourceId)
        } else {
            0
        }
    }
    
    /**
     * Back navigates the page history first and closes the screen only when the WebView has no
     * page to go back to.
     */
    override fun onBackPressed() {
        // 如果WebView可以返回，优先返回WebView历史
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }
    
    override fun onDestroy() {
        // Releases the WebView before the activity is torn down.
        webView.destroy()
        super.onDestroy()
    }
}
