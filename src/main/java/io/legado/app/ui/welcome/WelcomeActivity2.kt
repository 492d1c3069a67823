/*
 * Shows the launch screen, starts background startup work, and then moves on to the main screen,
 * either after a splash ad or after a short fade. init starts a remote config download and two
 * coroutines: one brings book progress forward from WebDav, the other clears caches. It then asks
 * for permissions, and whatever the result, calls requestAD. The configPreferences values written
 * by initConfig decide, on a later launch, whether an ad is shown and how long its timeout is.
 * Navigation runs through openActivity, which works with bCanJump, onResume and onPause so the
 * screen only moves on while the activity is in the foreground.
 */
package io.legado.app.ui.welcome

import android.Manifest
import android.animation.Animator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.edit
import com.example.permission.IResultCallback
import com.example.permission.PermissionHelper
import com.github.liuyueyi.quick.transfer.ChineseUtils
import com.gyf.immersionbar.ImmersionBar
import com.qq.e.ads.splash.SplashAD
import com.qq.e.ads.splash.SplashADListener
import com.qq.e.comm.util.AdError
import com.umeng.analytics.MobclickAgent
import io.legado.app.App
import io.legado.app.data.appDb
import io.legado.app.data.entities.Config
import io.legado.app.databinding.ActivityWelcomeBinding
import io.legado.app.help.AppConfig
import io.legado.app.help.BookSourceGSONUtil
import io.legado.app.help.SourceHelp
import io.legado.app.help.coroutine.Coroutine
import io.legado.app.help.http.newCall
import io.legado.app.help.http.okHttpClient
import io.legado.app.help.http.text
import io.legado.app.help.storage.BookWebDav
import io.legado.app.ui.book.read.ReadBookActivity
import io.legado.app.ui.main.MainActivity
import io.legado.app.utils.GSON
import io.legado.app.utils.fromJsonObject
import io.legado.app.utils.getPrefBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

class WelcomeActivity2 : AppCompatActivity() {
    /**
     * Read from the "AllowJump" extra, default true; when false, openActivity closes this screen
     * without starting MainActivity.
     */
    private var bAllowJump: Boolean = false
    private val preferences = App.instance().configPreferences
    private val binding by lazy { ActivityWelcomeBinding.inflate(layoutInflater) }
    /**
     * Set true by onResume and false by onPause; openActivity navigates only when it is already
     * true.
     */
    private var bCanJump: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When an existing task is brought to the front, this screen closes at once and skips
        // init, so no startup work or ad request runs a second time.
        if (intent.flags and Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT != 0) {
            finish()
        } else {
            init()
        }
        val immersionBar = ImmersionBar.with(this)
        immersionBar.statusBarColor(android.R.color.transparent)
            .navigationBarColor(android.R.color.transparent)
        immersionBar.init()
        setContentView(binding.root)
    }

    private fun init() {
        val url = "https://config-host.example/c3.json"
        initConfig(url)
        // Runs over every stored book. Remote progress wins only if it is further along, compared
        // by chapter index and then by position within the chapter: local 5/100 with remote 5/200
        // is updated, but remote 4/900 is not.
        Coroutine.async {
            appDb.bookDao.all.forEach {
                //与webdav同步书籍进度
                val bookProgress = BookWebDav.getBookProgress(it)
                if (bookProgress != null && (bookProgress.durChapterIndex > it.durChapterIndex
                            || (bookProgress.durChapterIndex == it.durChapterIndex
                            && bookProgress.durChapterPos > it.durChapterPos))
                ) {
                    it.durChapterIndex = bookProgress.durChapterIndex
                    it.durChapterPos = bookProgress.durChapterPos
                    it.durChapterTitle = bookProgress.durChapterTitle
                    it.durChapterTime = bookProgress.durChapterTime
                    appDb.bookDao.update(it)
                }
            }
        }
        Coroutine.async {
            // Cache rows whose deadline is before now are removed; search results older than one
            // day are removed only while "autoClearExpired" is on, which is the default.
            appDb.cacheDao.clearDeadline(System.currentTimeMillis())
            if (getPrefBoolean("autoClearExpired", true)) {
                appDb.searchBookDao.clearExpired(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1))
            }
            // The result is discarded; the call only runs the chosen conversion once inside this
            // background coroutine.
            when (AppConfig.chineseConverterType) {
                1 -> ChineseUtils.t2s("初始化")
                2 -> ChineseUtils.s2t("初始化")
                else -> null
            }
        }

        bAllowJump = intent.getBooleanExtra("AllowJump", true)
        val permissions = listOf<String>(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE
        )
        // requestAD runs whether or not each permission was granted; if it throws, the code goes
        // straight to openActivity so the user is not left on this screen.
        PermissionHelper.with(this)
            .permissions(permissions)
            .request(object : IResultCallback {
                override fun onResult(
                    isAllGrant: Boolean,
                    grantedPermissions: MutableList<String>,
                    rejectedPermissions: MutableList<String>
                ) {
                    try {
                        requestAD()
                    } catch (e: Exception) {
                        e.printStackTrace()
                        openActivity()
                    }
                }
            })
    }

    private fun startMainActivity() {
        val intent = Intent(this, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
        // With "defaultToRead" on, ReadBookActivity is started after MainActivity, so it opens on
        // top of it.
        if (getPrefBoolean("defaultToRead", false)) {
            val readIntent = Intent(this, ReadBookActivity::class.java)
            readIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(readIntent)
        }
        finish()
    }

    private fun initConfig(url: String) {
        // Runs on the IO dispatcher without waiting. requestAD reads the preferences written here,
        // so a launch usually uses the values stored by an earlier download. Any failure,
        // including a parse failure that leaves config null, is caught here and the stored values
        // stay as they were.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                if (!isNetWorkAvailable()) {
                    return@launch
                }
                val response = okHttpClient.newCall {
                    url(url)
                }.text("utf-8")
                val config = GSON.fromJsonObject<Config>(response).getOrNull()
                config?.let {
                    preferences!!.edit { putString("shareText", it.share_text) }
                    preferences!!.edit { putBoolean("KEY_OPEN_AD", it.openAD) }
                    preferences!!.edit { putLong("KEY_AD_INTERVALS_TIME", it.ad_intervals_time) }
                    preferences!!.edit { putInt("KEY_AD_TIME_OUT", it.ad_time_out) }
                    val bLoad = it.bLoad
                    preferences!!.edit { putBoolean("KEY_B_LOAD", bLoad) }
                    preferences!!.edit { putBoolean("KEY_B_P", it.bP) }
                    // Imports the bundled bookSource.json only when the downloaded bLoad flag is
                    // set and the "v3999" marker has not been stored yet. Setting the marker after
                    // the insert makes later launches skip the import.
                    if (!AppConfig.importBookSource.equals("v3999") && bLoad) {
                        BookSourceGSONUtil.getRule(this@WelcomeActivity2, "bookSource.json")
                            .onEachIndexed { index, it ->
                                it.customOrder = index
                                it.bookSourceName = filterEmoji(it.bookSourceName)
                            }.let {
                                SourceHelp.insertBookSource(*it.toTypedArray())
                                AppConfig.importBookSource = "v3999"
                            }
                    }

                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Removes every match of the pattern from the source name. When nothing matches, the original
     * string is returned as it is.
     */
    fun filterEmoji(source: String): String {
        val emojiRegex = "[\ud83c\udc00-\ud83c\udfff]|[\ud83d\udc00-\ud83d\udfff]|[\u2600-\u27ff]"
        val p = Pattern.compile(emojiRegex, Pattern.UNICODE_CASE or Pattern.CASE_INSENSITIVE)
        val matcher = p.matcher(source)
        if (matcher.find()) {
            return matcher.replaceAll("")
        }
        return source
    }

    fun isNetWorkAvailable(): Boolean {
        val connectivity = App.instance().getSystemService(
            Context.CONNECTIVITY_SERVICE
        ) as ConnectivityManager
        val info = connectivity.activeNetworkInfo
        // Returns true only when there is an active network and it reports as connected.
        return !(null == info || !info.isConnected)
    }

    private fun startBookshelfActivity() {
        startActivity(Intent(this, MainActivity::class.java))
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is consumed here, so the user cannot leave during the splash; every other key
            // goes to the default handling.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    private fun doWelcomeAnimation() {
        binding.spreadlayout.visibility = View.GONE
        // Hides the ad container and fades ivBook from opaque to transparent over 1000 ms after a
        // 500 ms delay. openActivity is called when the fade starts, not when it ends.
        val va = ValueAnimator.ofFloat(1f, 0.0f).setDuration(1000)
        va.startDelay = 500
        va.addUpdateListener { animation -> binding.ivBook.alpha = animation.animatedValue as Float }
        va.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
                openActivity()
            }
            override fun onAnimationEnd(animation: Animator) {}
            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationRepeat(animation: Animator) {}
        })
        va.start()
    }

    /**
     * Example: a call while resumed navigates at once. A call while paused, for instance after an
     * ad click took the user away, only sets bCanJump to true. The next onResume then sees true
     * and calls this method again, which then navigates.
     */
    private fun openActivity() {
        if (this.bCanJump) {
            Log.e("ad_demo", "bCanJump ==  true")
            if (this.bAllowJump) {
                Log.e("ad_demo", "bAllowJump ==  true")
                startMainActivity()
            }
            this.finish()
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        } else Log.e("ad_demo", "bCanJump ==  false").also { this.bCanJump = true }
    }

    override fun onResume() {
        super.onResume()
        // Completes a navigation that was put off while paused. The flag is then set true, so
        // later calls from the ad or the animation can navigate.
        if (this.bCanJump) {
            openActivity()
        }
        this.bCanJump = true
    }

    override fun onPause() {
        super.onPause()
        bCanJump = false
    }

    // 腾讯AD代码
    private fun requestAD() {
        // The ad is shown only when a previously stored config has enabled it; otherwise the local
        // fade animation runs.
        if (preferences?.getBoolean("KEY_OPEN_AD", false) == true) {
            requestTencentSpreadAd()
        } else doWelcomeAnimation()
    }


    private fun fetchSplashAD(ctx:Activity,container:ViewGroup,position_id:String,timeout:Int){
        // Dismissal and load failure both lead to openActivity, so the app moves on whether or not
        // an ad appears. Each callback is reported to MobclickAgent as an event, and a loaded ad
        // also makes rlBottom visible.
        val splashAD = SplashAD(ctx, position_id,object :SplashADListener{
            override fun onADPresent() {
                MobclickAgent.onEvent(this@WelcomeActivity2, "onADPresent")
            }

            override fun onADClicked() {
                MobclickAgent.onEvent(this@WelcomeActivity2, "onADClicked")
            }

            override fun onADTick(l: Long) {

            }

            override fun onADExposure() {
                MobclickAgent.onEvent(this@WelcomeActivity2, "onADExposure")
            }

            override fun onADDismissed() {
                MobclickAgent.onEvent(this@WelcomeActivity2, "onADDismissed")
                openActivity()
            }

            override fun onNoAD(adError: AdError?) {
                MobclickAgent.onEvent(this@WelcomeActivity2, "onNoAD")
                openActivity()
            }

            override fun onADLoaded(l: Long) {
                MobclickAgent.onEvent(this@WelcomeActivity2, "onADLoaded")
                binding.rlBottom.visibility = View.VISIBLE
            }
        },timeout)
        splashAD.fetchAndShowIn(container)
    }
    // Tencent广告
    private fun requestTencentSpreadAd() {
        MobclickAgent.onEvent(this@WelcomeActivity2, "ht_requestTencentAd")
        // The timeout comes from KEY_AD_TIME_OUT saved by initConfig and falls back to 5000 when
        // no value has been stored.
        fetchSplashAD(this@WelcomeActivity2,binding.spreadlayout,"YOUR_SPLASH_POS_ID",this.preferences!!.getInt("KEY_AD_TIME_OUT",5000))
    }
}
