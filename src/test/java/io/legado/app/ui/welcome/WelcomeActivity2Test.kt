/*
 * Checks the splash screen under Robolectric: which screen it opens next, how it handles
 * permissions, pausing and back, and its background work. That work fetches the remote config,
 * imports bundled sources, merges remote reading progress and deletes old rows. Every launch goes
 * through controller, and launch also answers the permission request. waitFor and runFor run the
 * main looper until a condition holds or time runs out. appDb outlives each test, so emptyDatabase
 * clears all four tables first. A MockWebServer, shut down in stopServer, plays the config host or
 * the WebDAV folder.
 */
package io.legado.app.ui.welcome

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import androidx.core.content.edit
import io.legado.app.App
import io.legado.app.R
import io.legado.app.answerPermissions
import io.legado.app.data.appDb
import io.legado.app.help.AppConfig
import io.legado.app.startedActivities
import io.legado.app.ui.book.read.ReadBookActivity
import io.legado.app.ui.main.MainActivity
import io.legado.app.utils.defaultSharedPreferences
import io.legado.app.runFor
import io.legado.app.waitFor
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

@RunWith(RobolectricTestRunner::class)
class WelcomeActivity2Test {
    private val app = App.instance()
    private val config = app.configPreferences!!
    private val main = MainActivity::class.java.name
    /**
     * Set by configServer or the progress test, so stopServer can shut it down.
     */
    private var server: MockWebServer? = null
    /**
     * The dispatcher reads this on each request, so a test can change the served config between
     * launches.
     */
    private var configJson = ""

    private fun controller(extras: Intent.() -> Unit = {}): ActivityController<WelcomeActivity2> =
        Robolectric.buildActivity(WelcomeActivity2::class.java, Intent(app, WelcomeActivity2::class.java).apply(extras)).setup()

    /**
     * grant decides whether the permission request is answered as granted or as denied.
     */
    private fun launch(grant: Boolean = true, extras: Intent.() -> Unit = {}) =
        controller(extras).get().also { answerPermissions(it, grant) }

    /** Serves the remote config at https://config-host.example/c3.json, as the test JVM resolves it. */
    private fun configServer(json: String) = MockWebServer().also { server = it; configJson = json }.apply {
        // Loads the server's key from a PKCS12 test resource, so it can serve HTTPS.
        val keys = KeyStore.getInstance("PKCS12")
        javaClass.getResourceAsStream("/local-tls.p12").use { keys.load(it, "changeit".toCharArray()) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keys, "changeit".toCharArray()) }.keyManagers
        // Only key managers are needed, because this is the serving side of the TLS connection.
        useHttps(SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }.socketFactory, false)
        dispatcher = object : Dispatcher() {
            // Any path other than the config file gets an empty body.
            override fun dispatch(request: RecordedRequest) =
                MockResponse().setBody(if (request.path == "/c3.json") configJson else "")
        }
        // Bound to the standard HTTPS port, where a URL with no port number leads.
        start(443)
    }

    /** The database lives as long as the process, which here outlives a test. */
    @Before
    fun emptyDatabase() = listOf("books", "caches", "searchBooks", "book_sources").forEach {
        appDb.writableDatabase.delete(it, null, null)
    }

    @After
    fun stopServer() {
        server?.shutdown()
    }

    /**
     * Returns the row count; the table name comes only from these tests.
     */
    private fun count(table: String) = appDb.readableDatabase.rawQuery("SELECT COUNT(*) FROM $table", null)
        .use { it.moveToFirst(); it.getInt(0) }

    @Test
    fun freshStartShowsLogoThenOpensMain() {
        val activity = launch()
        // The logo is visible as soon as the screen starts.
        assertEquals(View.VISIBLE, activity.findViewById<ImageView>(R.id.ivBook)!!.visibility)
        waitFor { activity.isFinishing }
        // startedActivities empties the started queue, so each later check sees only new starts.
        assertEquals(listOf(main), startedActivities())
        // Without KEY_OPEN_AD the ad container is hidden and the logo has begun to fade.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.spreadlayout)!!.visibility)
        assertTrue(activity.findViewById<ImageView>(R.id.ivBook)!!.alpha < 1f)
    }

    @Test
    fun broughtToFrontClosesAtOnce() {
        val activity = controller { addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) }.get()
        // A start that only brought the task to the front finishes at once, before asking for
        // permissions or opening anything.
        assertTrue(activity.isFinishing)
        assertNull(shadowOf(activity).lastRequestedPermission)
        assertEquals(emptyList<String>(), startedActivities())
    }

    @Test
    fun rejectedPermissionsStillGoOn() {
        // Denied permissions still lead on to the main screen.
        val activity = launch(grant = false)
        waitFor { activity.isFinishing }
        assertEquals(listOf(main), startedActivities())
    }

    @Test
    fun openAdAsksForSplashAdAndGoesOnWithoutOne() {
        // KEY_OPEN_AD makes the ad container visible; with no ad to show, main still opens.
        config.edit { putBoolean("KEY_OPEN_AD", true) }
        val activity = launch()
        waitFor { activity.isFinishing }
        assertEquals(listOf(main), startedActivities())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.spreadlayout)!!.visibility)
    }

    @Test
    fun navigationRules() {
        val controller = controller()
        // Paused before the permissions are answered: back is consumed, and the screen still waits
        // after two seconds of runFor. Resuming makes it finish and open main.
        val paused = controller.pause().get()
        assertTrue(paused.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        answerPermissions(paused, true)
        runFor(2000)
        assertFalse(paused.isFinishing)
        controller.resume()
        assertTrue(paused.isFinishing)
        assertEquals(listOf(main), startedActivities())

        // defaultToRead opens the reader after main, in that order.
        app.defaultSharedPreferences.edit { putBoolean("defaultToRead", true) }
        val reader = launch()
        waitFor { reader.isFinishing }
        assertEquals(listOf(main, ReadBookActivity::class.java.name), startedActivities())

        // AllowJump false closes the splash screen without opening any screen.
        val closed = launch { putExtra("AllowJump", false) }
        waitFor { closed.isFinishing }
        assertEquals(emptyList<String>(), startedActivities())
    }

    @Test
    fun fetchedConfigIsStoredAndBundledSourcesImportedOnce() {
        val server = configServer(
            """{"share_text":"share","openAD":true,"ad_intervals_time":60,"ad_time_out":3000,"bLoad":true,"bP":true}"""
        )
        launch()
        // The import marker is written only once the sources are stored, so waiting for it means
        // the import is complete.
        waitFor { AppConfig.importBookSource == "v3999" }
        // Each config field lands under its own key; for example, ad_intervals_time 60 is stored
        // as the long KEY_AD_INTERVALS_TIME.
        assertEquals("share", config.getString("shareText", null))
        assertEquals(60L, config.getLong("KEY_AD_INTERVALS_TIME", 0))
        assertEquals(3000, config.getInt("KEY_AD_TIME_OUT", 0))
        assertTrue(config.getBoolean("KEY_OPEN_AD", false) && config.getBoolean("KEY_B_LOAD", false) && config.getBoolean("KEY_B_P", false))
        // Each row is joined as name plus order and sorted by customOrder.
        appDb.readableDatabase.rawQuery("SELECT bookSourceName, customOrder FROM book_sources ORDER BY customOrder", null).use {
            val rows = generateSequence { if (it.moveToNext()) it.getString(0) + it.getInt(1) else null }.toList()
            assertEquals(listOf("示例书库0", "示例小说网1", "示例阅读2"), rows)
        }
        // With the table cleared and the marker still set, a second launch fetches the config but
        // imports nothing, so the import runs once.
        appDb.writableDatabase.delete("book_sources", null, null)
        launch()
        // Two requests means both launches fetched the config.
        waitFor { server.requestCount == 2 }
        runFor(1000)
        assertEquals(0, count("book_sources"))
    }

    @Test
    fun bundledSourcesRules() {
        // With bLoad false the config is stored but no import is attempted.
        val server = configServer("""{"bLoad":false}""")
        launch()
        waitFor { config.contains("KEY_B_LOAD") }
        assertNull(AppConfig.importBookSource)
        assertEquals(0, count("book_sources"))
        // A failed insert leaves the marker unset, so the next start tries again.
        configJson = """{"bLoad":true}"""
        // A temporary trigger aborts every insert into book_sources, so the transactional insert
        // throws.
        appDb.writableDatabase.execSQL("CREATE TEMP TRIGGER full BEFORE INSERT ON book_sources BEGIN SELECT RAISE(ABORT, 'full'); END")
        launch()
        waitFor { server.requestCount == 2 }
        runFor(1000)
        // Temp triggers live only on the connection that made them, so it is dropped here before
        // it can block later inserts.
        appDb.writableDatabase.execSQL("DROP TRIGGER full")
        assertNull(AppConfig.importBookSource)
    }

    @Test
    fun withoutNetworkStoredConfigStays() {
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network the fetch is skipped, and stored values stay.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        config.edit { putString("shareText", "stored") }
        val server = configServer("""{"share_text":"fetched"}""")
        val activity = launch()
        waitFor { activity.isFinishing }
        runFor(1000)
        assertEquals(0, server.requestCount)
        assertEquals("stored", config.getString("shareText", null))
    }

    @Test
    fun remoteProgressReplacesOnlyWhenFurther() {
        // Remote progress by book name: chapter index and position.
        val remote = mapOf("later" to (5 to 0), "further" to (3 to 200), "same" to (3 to 100), "earlier" to (2 to 900))
        val server = MockWebServer().also { this.server = it }
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Files are named name_author.json, so removing that suffix gives the book name;
                // unknown names get a 404.
                val name = request.requestUrl!!.pathSegments.last().removeSuffix("_author.json")
                val (index, pos) = remote[name] ?: return MockResponse().setResponseCode(404)
                return MockResponse().setBody("""{"durChapterIndex":$index,"durChapterPos":$pos,"durChapterTitle":"$name"}""")
            }
        }
        server.start()
        // Every book starts at chapter 3, position 100, with no title; missing has no remote file.
        for (name in remote.keys + "missing") {
            appDb.writableDatabase.execSQL("INSERT INTO books VALUES (?, ?, 'author', 3, 100, NULL, 0)", arrayOf(name, name))
        }
        launch()
        runFor(1000)
        // With no web_dav_url set, no request is made.
        assertEquals(0, server.requestCount)
        app.defaultSharedPreferences.edit { putString("web_dav_url", server.url("/dav/").toString()) }
        launch()
        // Five books give five requests, one each, including the one answered with 404.
        waitFor { server.requestCount == 5 }
        runFor(1000)
        // Only later (chapter 5 over 3) and further (position 200 over 100 in chapter 3) take the
        // remote values and title. same (equal) and earlier (a lower chapter) keep 3,100 and no
        // title.
        val progress = appDb.bookDao.all.associate { it.name to "${it.durChapterIndex},${it.durChapterPos},${it.durChapterTitle}" }
        assertEquals(
            mapOf("later" to "5,0,later", "further" to "3,200,further", "same" to "3,100,null", "earlier" to "3,100,null", "missing" to "3,100,null"),
            progress
        )
        // takeRequest returns requests in arrival order. The first is for the first book inserted,
        // at the folder path plus bookProgress/name_author.json.
        assertEquals("/dav/bookProgress/later_author.json", server.takeRequest().path)
    }

    @Test
    fun cleanUpDropsExpiredCacheAndOldSearchResults() {
        val now = System.currentTimeMillis()
        val db = appDb.writableDatabase
        fun insertOld() {
            // Old rows: a cache deadline one second ago and a search time two days ago.
            db.execSQL("INSERT INTO caches VALUES ('old', NULL, ?)", arrayOf(now - 1000))
            db.execSQL("INSERT INTO searchBooks VALUES ('old', NULL, ?)", arrayOf(now - 2 * 86_400_000L))
        }
        insertOld()
        // New rows: a cache deadline one minute ahead and a search one hour old, so the search
        // cutoff lies between one hour and two days.
        db.execSQL("INSERT INTO caches VALUES ('new', NULL, ?)", arrayOf(now + 60_000))
        db.execSQL("INSERT INTO searchBooks VALUES ('new', NULL, ?)", arrayOf(now - 3_600_000L))
        app.defaultSharedPreferences.edit { putInt("chineseConverterType", 1) }
        launch()
        // One row is left in each table: only the old rows go.
        waitFor { count("searchBooks") == 1 }
        assertEquals(1, count("caches"))

        insertOld()
        // With autoClearExpired false, expired cache rows still go but old search results stay, so
        // two search rows remain.
        app.defaultSharedPreferences.edit { putBoolean("autoClearExpired", false) }
        launch()
        waitFor { count("caches") == 1 }
        runFor(500)
        assertEquals(2, count("searchBooks"))
    }
}
