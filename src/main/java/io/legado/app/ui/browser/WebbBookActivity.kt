/*
 * Hosts a web page for a book chapter and reports back over the "finish_webview_reader" event bus
 * whether the caller should switch to its optimized reading mode. onCreate styles the bars and
 * then calls init, which reads the intent extras, may show a one-time prompt, and builds the
 * AgentWeb view with the two client objects. The exit paths (home, back key, menu, dialog) each
 * post a Boolean before finishing. The stored "KEY_INFORM_TO_OPTIMIZE_READ" flag controls both
 * whether the prompt appears and which value the exit paths post.
 */
package io.legado.app.ui.browser

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.webkit.SslErrorHandler
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.afollestad.materialdialogs.MaterialDialog
import com.gyf.immersionbar.ImmersionBar
import com.jeremyliao.liveeventbus.LiveEventBus
import com.just.agentweb.AgentWeb
import com.just.agentweb.AgentWebSettingsImpl
import com.just.agentweb.WebChromeClient
import com.just.agentweb.WebViewClient
import com.scwang.smart.refresh.header.MaterialHeader
import io.legado.app.App
import io.legado.app.R
import io.legado.app.databinding.ActivityWebBookViewBinding
import io.legado.app.lib.theme.ThemeStore
import io.legado.app.ui.widget.dialog.TextDialog
import io.legado.app.utils.toastOnUi
import io.legado.app.utils.viewbindingdelegate.viewBindingActivity
import java.io.UnsupportedEncodingException
import java.net.URLEncoder

class WebbBookActivity : AppCompatActivity() {
    private var mAgentWeb: AgentWeb? = null
    /**
     * Read from the "clickOriginal" intent extra. It is posted on exit only when the stored flag
     * is true.
     */
    private var clickOriginal: Boolean = false
    private var bookName: String = ""
    private var bookAuthor: String = ""
    private var bookChapterUrl: String = ""
    private var textDialog: TextDialog? = null
    /**
     * Nullable, and every read compares with == true or == false. A null preferences object
     * therefore matches neither: no prompt is shown and exits post false.
     */
    private val preferences: SharedPreferences? = App.instance().configPreferences
    val binding by viewBindingActivity(ActivityWebBookViewBinding::inflate)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImmersionBar.with(this).run {
            statusBarColor(R.color.white)
            autoDarkModeEnable(true)
            navigationBarColor(R.color.white)
            init()
        }
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        init()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_web_book_activity, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Every branch falls through to super, so the returned value always comes from the superclass.
     * Branches do not return true themselves.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // Flag true with clickOriginal true posts true. Flag false or missing posts false,
                // whatever clickOriginal is.
                if (preferences?.getBoolean("KEY_INFORM_TO_OPTIMIZE_READ", false) == true) {
                    LiveEventBus.get<Boolean>("finish_webview_reader").post(clickOriginal)
                } else {
                    LiveEventBus.get<Boolean>("finish_webview_reader").post(false)
                }
                finish()
            }
            // Unlike home and back, this item always asks the caller for the optimized mode.
            R.id.action_open_read_model -> {
                LiveEventBus.get<Boolean>("finish_webview_reader").post(true)
                finish()
            }
            R.id.mu_action_copy_note_url -> {
                try {
                    // tvUrl holds the page address kept current by onLoadResource, so this copies
                    // what the label shows.
                    val url = binding.tvUrl.text.toString()
                    val cm: ClipboardManager = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                    cm.setPrimaryClip(ClipData.newPlainText(null, url))
                    toastOnUi("复制成功")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            R.id.mu_action_external_browser_opens -> {
                try {
                    val url = binding.tvUrl.text.toString()
                    // If no app can view the parsed URL, startActivity throws and the catch shows
                    // the can_not_open toast instead.
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse(url)
                    startActivity(intent)
                } catch (e: Exception) {
                    toastOnUi(R.string.can_not_open)
                }
            }
            R.id.mu_action_search_related_pages -> {
                try {
                    val uri = try {
                        // Name and author are joined by a space and form-encoded; for example,
                        // name "A B" and author "C" give the query "A+B+C".
                        Uri.parse("http://www.baidu.com/s?&ie=utf-8&oe=UTF-8&wd=" + URLEncoder.encode("$bookName $bookAuthor", "UTF-8"))
                    } catch (e: UnsupportedEncodingException) {
                        e.printStackTrace()
                        null
                    }
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = uri
                    startActivity(intent)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }
    private var mWebChromeClient: WebChromeClient = object : WebChromeClient() {
        override fun onReceivedTitle(view: WebView, title: String) {
            super.onReceivedTitle(view, title)
            // The action bar was set in onCreate before init built the web view, so it exists by
            // the time titles arrive.
            supportActionBar!!.title = title
        }
    }
    private val mWebViewClient: WebViewClient = object : WebViewClient() {
        override fun onLoadResource(view: WebView, url: String) {
            super.onLoadResource(view, url)
            // Uses view.url rather than the resource url, so the label shows the page address
            // while images and scripts load.
            binding.tvUrl.text = view.url
        }

        override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler, error: SslError?) {
            // Cancelling aborts the load, so a page whose certificate fails is never shown.
            handler.cancel() // 证书错误时停止加载
        }

        override fun onPageFinished(webView: WebView?, url: String?) {
            super.onPageFinished(webView, url)
            // Ends the pull-to-refresh animation started by the listener at the bottom of init.
            binding.refreshLayout.finishRefresh()
        }
    }

    /**
     * The whole setup sits in one try block. An exception prints its trace and leaves later steps
     * undone, so mAgentWeb can stay null; the lifecycle and key handlers allow for that with safe
     * calls.
     */
    private fun init() {
        try {
            bookName = intent.getStringExtra("bookName") ?: ""
            bookAuthor = intent.getStringExtra("bookAuthor") ?: ""
            bookChapterUrl = intent.getStringExtra("chapterUrl") ?: ""
            clickOriginal = intent.getBooleanExtra("clickOriginal",false)
            // The prompt appears only when preferences exist and the flag is false. Once the flag
            // is saved as true, later launches skip it.
            if (preferences?.getBoolean("KEY_INFORM_TO_OPTIMIZE_READ", false) == false) {
                MaterialDialog.Builder(this)
                    .title("关于原网页浏览模式")
                    .content("现在是原网页览模式，是否尝试切换到优化阅读模式（重排文本以适应手机阅读)？\n\n提示：\n1.点击优化阅读界面工具栏右上的\"原版\"可切换阅读模式；\n2.点击优化阅读界面工具栏网址可使用外部浏览器打开;")
                    .negativeText("取消")
                    .negativeColor(resources.getColor(R.color.black))
                    .positiveText("优化阅读")
                    .positiveColor(resources.getColor(R.color.black))
                    .neutralText("免责声明")
                    .neutralColor(resources.getColor(R.color.black))
                    .cancelable(false)
                    .canceledOnTouchOutside(false)
                    .checkBoxPromptRes(R.string.txt_no_tips, preferences!!.getBoolean("KEY_INFORM_TO_OPTIMIZE_READ", false),null)
                    .onAny { dialog, which ->
                    }
                    .onPositive { dialog, which ->
                        if (dialog != null) {
                            // Saves the checkbox state as the flag. Checked makes later exits post
                            // clickOriginal and suppresses this prompt.
                            preferences!!.edit().putBoolean("KEY_INFORM_TO_OPTIMIZE_READ", dialog.isPromptCheckBoxChecked).apply()
                        }
                        // Choosing the positive button asks the caller for optimized reading and
                        // closes the browser at once.
                        LiveEventBus.get<Boolean>("finish_webview_reader").post(true)
                        finish()
                    }
                    .onNeutral { dialog, which ->
                        openDisclaimer()
                    }
                    .onNegative { dialog, which ->
                    }.show()
            }
            // A missing "chapterUrl" extra becomes an empty string, which is passed straight to
            // go.
            val web = AgentWeb.with(this)
                .setAgentWebParent(binding.lWebLayout, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
                .useDefaultIndicator()
                .setAgentWebWebSettings(AgentWebSettingsImpl.getInstance())
                .setWebViewClient(mWebViewClient)
                .setWebChromeClient(mWebChromeClient)
                .createAgentWeb()
                .ready()
                .go(bookChapterUrl)
            // Stored so the refresh listener, lifecycle callbacks and key handling can reach the
            // web view later.
            mAgentWeb = web
            if (web != null) {
                val webSettings: WebSettings = web.webCreator.webView.settings
                // Allows http resources on https pages, which chapter sites may mix.
                webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW //允许混合内容
                webSettings.domStorageEnabled = true //开启本地DOM存储
                webSettings.allowContentAccess = true // 是否可访问Content Provider的资源，默认值 true
                webSettings.useWideViewPort = true //将图片调整到适合webview的大小
                webSettings.loadWithOverviewMode = true // 缩放至屏幕的大小
                webSettings.javaScriptEnabled = true
                // With display set to false below, pinch zoom works but no on-screen zoom buttons
                // appear.
                webSettings.builtInZoomControls = true
                webSettings.displayZoomControls = false
            }
            val header = MaterialHeader(this)
            header.setColorSchemeColors(ThemeStore.accentColor(this))
            binding.refreshLayout.setRefreshHeader(header)
            // Pulling down reloads the current page. onPageFinished then calls finishRefresh.
            binding.refreshLayout.setOnRefreshListener {
                mAgentWeb?.webCreator?.webView?.reload()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Forwards activity lifecycle events to AgentWeb so the web view pauses, resumes and is
     * destroyed along with the activity.
     */
    override fun onResume() {
        mAgentWeb?.webLifeCycle?.onResume()
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
        mAgentWeb?.webLifeCycle?.onPause()
    }

    override fun onDestroy() {
        mAgentWeb?.webLifeCycle?.onDestroy()
        super.onDestroy()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // AgentWeb gets the key first, so back moves through page history while it can. Only when
        // it declines does back finish the activity, posting the same value as the home button.
        if (mAgentWeb?.handleKeyEvent(keyCode, event) == true) {
            return true
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (preferences?.getBoolean("KEY_INFORM_TO_OPTIMIZE_READ", false) == true) {
                LiveEventBus.get<Boolean>("finish_webview_reader").post(clickOriginal)
            } else {
                LiveEventBus.get<Boolean>("finish_webview_reader").post(false)
            }
            finish()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    fun openDisclaimer() {
        // The asset is read whole and decoded as UTF-8; use closes the stream afterwards.
        val text = assets.open("disclaimer.md").use { it.readBytes() }.toString(Charsets.UTF_8)
        TextDialog.show(supportFragmentManager, text, 1)
    }
}
