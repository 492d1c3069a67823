/*
 * Drives the browser screen under Robolectric with chapter extras. It checks the web view setup,
 * the tip dialog, the menu, pull-to-refresh, the back key and the web view's lifecycle. Each
 * launch goes through controller, which writes KEY_INFORM_TO_OPTIMIZE_READ into configPreferences
 * first, so that flag decides whether the tip dialog appears. Values posted on the
 * finish_webview_reader channel are collected in posted, and tests compare that list after running
 * the looper.
 */
package io.legado.app.ui.browser

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import android.webkit.SslErrorHandler
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.edit
import androidx.fragment.app.DialogFragment
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.jeremyliao.liveeventbus.LiveEventBus
import io.legado.app.App
import io.legado.app.R
import io.legado.app.runFor
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WebbBookActivityTest {
    private val app = App.instance()
    private val url = "https://book.example.com/1/2.html"
    /**
     * JUnit makes one instance per test, so each test gets its own list, and its own observer
     * fills it in posting order.
     */
    private val posted = mutableListOf<Boolean>()

    init {
        LiveEventBus.get<Boolean>("finish_webview_reader").observeForever { posted += it }
    }

    /**
     * The default extras give a book name, an author, the chapter URL and clickOriginal true. A
     * test passing its own block replaces all of them.
     */
    private fun controller(noTips: Boolean, extras: Intent.() -> Unit = {
        putExtra("bookName", "书名"); putExtra("bookAuthor", "作者"); putExtra("chapterUrl", url); putExtra("clickOriginal", true)
    }) = Robolectric.buildActivity(WebbBookActivity::class.java, Intent(app, WebbBookActivity::class.java).apply(extras)).also {
        // Written before setup, so the activity's onCreate already reads the new value.
        app.configPreferences!!.edit { putBoolean("KEY_INFORM_TO_OPTIMIZE_READ", noTips) }
        it.setup()
        // Lets work posted during creation run before the test looks at the screen.
        runFor(200)
    }

    private fun launch(noTips: Boolean = true) = controller(noTips).get()

    /**
     * Expects the web view to be the first child of the layout holder.
     */
    private val WebbBookActivity.webView get() = binding.lWebLayout.getChildAt(0) as WebView

    @Test
    fun loadsChapterPageAndFollowsIt() {
        val activity = launch()
        val webView = activity.webView
        // The first page loaded is the chapterUrl extra.
        assertEquals(url, shadowOf(webView).lastLoadedUrl)
        with(webView.settings) {
            assertTrue(javaScriptEnabled && domStorageEnabled && allowContentAccess && useWideViewPort && loadWithOverviewMode)
            assertTrue(builtInZoomControls && !displayZoomControls)
            assertEquals(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW, mixedContentMode)
        }
        shadowOf(webView).webChromeClient.onReceivedTitle(webView, "第二章")
        assertEquals("第二章", activity.supportActionBar!!.title)
        // Loading a sub-resource must leave the URL bar on the chapter page.
        shadowOf(webView).webViewClient.onLoadResource(webView, "https://book.example.com/style.css")
        assertEquals(url, activity.binding.tvUrl.text.toString())
        // Shadow.newInstanceOf builds a handler without its hidden constructor; on an SSL error
        // the screen is expected to cancel, not proceed.
        val handler = Shadow.newInstanceOf(SslErrorHandler::class.java)
        shadowOf(webView).webViewClient.onReceivedSslError(webView, handler, null)
        assertTrue(shadowOf(handler).wasCancelCalled())
    }

    @Test
    fun tipDialogOffersOptimisedReader() {
        launch(noTips = true)
        // With the flag set, no tip dialog appears at all.
        assertNull(ShadowDialog.getLatestDialog())
        val activity = launch(noTips = false)
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        assertEquals("不再提示", dialog.view.findViewById<CheckBox>(R.id.md_promptCheckbox)!!.text)
        // The negative button only closes the dialog and keeps the screen open.
        dialog.getActionButton(DialogAction.NEGATIVE).performClick()
        assertFalse(dialog.isShowing || activity.isFinishing)

        val disclaimer = launch(noTips = false)
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.NEUTRAL).performClick()
        // Runs the looper so the text dialog, found by its fragment tag, is shown after the
        // neutral button is clicked.
        runFor(200)
        val text = disclaimer.supportFragmentManager.findFragmentByTag("textDialog") as DialogFragment
        // TextDialog shows Markdown unrendered, so the message still begins with its heading mark.
        assertTrue((text.dialog as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.startsWith("# 免责声明"))

        for (checked in listOf(false, true)) {
            val leaving = launch(noTips = false)
            val tips = ShadowDialog.getLatestDialog() as MaterialDialog
            // The prompt box decides the stored flag; either choice closes the screen.
            tips.setPromptCheckBoxChecked(checked)
            tips.getActionButton(DialogAction.POSITIVE).performClick()
            runFor(100)
            // The default of !checked makes the check fail if the flag was never written.
            assertEquals(checked, app.configPreferences!!.getBoolean("KEY_INFORM_TO_OPTIMIZE_READ", !checked))
            assertTrue(leaving.isFinishing)
        }
        // Only the two positive clicks post true; the negative and neutral buttons post nothing.
        assertEquals(listOf(true, true), posted)
    }

    @Test
    fun leavingPostsWhetherToOpenReader() {
        // Pairs of tip flag and clickOriginal. A passed block replaces the default extras, so
        // these launches carry only clickOriginal. Going home posts true only when both are true,
        // as the expected false, true, false shows.
        for ((noTips, extras) in listOf(false to true, true to true, true to false)) {
            val activity = controller(noTips) { putExtra("clickOriginal", extras) }.get()
            shadowOf(activity).clickMenuItem(android.R.id.home)
            assertTrue(activity.isFinishing)
        }
        val readMode = launch(noTips = false)
        // The read-mode item posts true even with the flag unset, where a tip dialog is shown.
        shadowOf(readMode).clickMenuItem(R.id.action_open_read_model)
        assertTrue(readMode.isFinishing)
        runFor(100)
        assertEquals(listOf(false, true, false, true), posted)
    }

    @Test
    fun menuCopiesOpensAndSearches() {
        val activity = launch()
        // The toolbar menu holds exactly four items.
        assertEquals(4, activity.binding.toolbar.menu.size())
        // The copy item copies the URL bar's text, so the test sets it first.
        activity.binding.tvUrl.text = url
        shadowOf(activity).clickMenuItem(R.id.mu_action_copy_note_url)
        runFor(100)
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(url, clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast())

        shadowOf(activity).clickMenuItem(R.id.mu_action_external_browser_opens)
        // Intents are compared as URI strings because Intent has no value equality;
        // nextStartedActivity takes each start off the queue in order.
        assertEquals(Intent(Intent.ACTION_VIEW, Uri.parse(url)).toUri(0), shadowOf(app).nextStartedActivity.toUri(0))
        shadowOf(activity).clickMenuItem(R.id.mu_action_search_related_pages)
        // The search item starts a view whose data string is compared in full.
        assertEquals(
            "http://www.baidu.com/s?&ie=utf-8&oe=UTF-8&wd=%E4%B9%A6%E5%90%8D+%E4%BD%9C%E8%80%85",
            shadowOf(app).nextStartedActivity.dataString
        )
        // checkActivities(true) makes starting an intent that no app handles throw, so opening in
        // a browser now fails and the screen must toast its error.
        shadowOf(app).checkActivities(true)
        shadowOf(activity).clickMenuItem(R.id.mu_action_external_browser_opens)
        runFor(100)
        assertEquals("无法打开", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pullToRefreshReloadsUntilPageEnds() {
        val activity = launch()
        // autoRefresh fires the refresh listener, which is expected to reload the web view once.
        activity.binding.refreshLayout.autoRefresh()
        runFor(1000)
        assertEquals(1, shadowOf(activity.webView).reloadInvocations)
        // The spinner keeps turning until the page reports it has finished.
        assertTrue(activity.binding.refreshLayout.isRefreshing)
        shadowOf(activity.webView).webViewClient.onPageFinished(activity.webView, url)
        runFor(1000)
        // onPageFinished ends the refresh.
        assertFalse(activity.binding.refreshLayout.isRefreshing)
    }

    @Test
    fun backKeyGoesBackThenLeavesAndWebViewFollowsScreen() {
        val controller = controller(noTips = true)
        val activity = controller.get()
        val webView = activity.webView
        val back = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)
        // With history, back goes back in the web view and keeps the screen. Without history, back
        // finishes the screen and posts true.
        shadowOf(webView).setCanGoBack(true)
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back))
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)
        shadowOf(webView).setCanGoBack(false)
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back))
        assertTrue(activity.isFinishing)
        runFor(100)
        assertEquals(listOf(true), posted)

        // The web view follows the activity: resumed after setup, paused on pause and destroyed on
        // destroy.
        assertTrue(shadowOf(webView).wasOnResumeCalled())
        controller.pause()
        assertTrue(shadowOf(webView).wasOnPauseCalled())
        controller.stop().destroy()
        assertTrue(shadowOf(webView).wasDestroyCalled())
    }
}
