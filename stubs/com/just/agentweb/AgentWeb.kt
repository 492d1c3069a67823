// Stand-in for AgentWeb (com.just.agentweb), which no registry here serves: the builder chain
// that the browser screen calls, on the platform WebView. It draws no progress indicator.
package com.just.agentweb

import android.app.Activity
import android.view.KeyEvent
import android.view.ViewGroup
import android.webkit.WebView

class AgentWeb private constructor(val webCreator: WebCreator) {
    val webLifeCycle = WebLifeCycle(webCreator.webView)

    /** Takes the back key while the web view has history to go back to. */
    fun handleKeyEvent(keyCode: Int, event: KeyEvent?): Boolean {
        val webView = webCreator.webView
        if (keyCode != KeyEvent.KEYCODE_BACK || !webView.canGoBack()) return false
        webView.goBack()
        return true
    }

    class Builder(private val activity: Activity) {
        private lateinit var parent: ViewGroup
        private lateinit var layoutParams: ViewGroup.LayoutParams
        private var settings: AgentWebSettingsImpl? = null
        private var webViewClient: android.webkit.WebViewClient? = null
        private var webChromeClient: android.webkit.WebChromeClient? = null

        fun setAgentWebParent(parent: ViewGroup, layoutParams: ViewGroup.LayoutParams) = apply {
            this.parent = parent
            this.layoutParams = layoutParams
        }

        fun useDefaultIndicator() = this

        fun setAgentWebWebSettings(settings: AgentWebSettingsImpl) = apply { this.settings = settings }

        fun setWebViewClient(client: android.webkit.WebViewClient) = apply { webViewClient = client }

        fun setWebChromeClient(client: android.webkit.WebChromeClient) = apply { webChromeClient = client }

        fun createAgentWeb() = this

        fun ready() = this

        /** Adds a web view to the parent and loads url in it. */
        fun go(url: String): AgentWeb {
            val webView = WebView(activity)
            settings?.toSetting(webView)
            webViewClient?.let { webView.webViewClient = it }
            webChromeClient?.let { webView.webChromeClient = it }
            parent.addView(webView, layoutParams)
            webView.loadUrl(url)
            return AgentWeb(WebCreator(webView))
        }
    }

    companion object {
        fun with(activity: Activity) = Builder(activity)
    }
}

class WebCreator(val webView: WebView)

class WebLifeCycle(private val webView: WebView) {
    fun onResume() = webView.onResume()

    fun onPause() = webView.onPause()

    fun onDestroy() {
        (webView.parent as? ViewGroup)?.removeView(webView)
        webView.destroy()
    }
}

/** The settings every AgentWeb page starts with. */
class AgentWebSettingsImpl private constructor() {
    fun toSetting(webView: WebView) = webView.settings.run {
        javaScriptEnabled = true
        setSupportZoom(true)
        defaultTextEncodingName = "utf-8"
    }

    companion object {
        fun getInstance() = AgentWebSettingsImpl()
    }
}

open class WebViewClient : android.webkit.WebViewClient()

open class WebChromeClient : android.webkit.WebChromeClient()
