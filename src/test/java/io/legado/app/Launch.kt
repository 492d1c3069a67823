package io.legado.app

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import org.junit.Assert
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/**
 * The app's start, with Robolectric as its Android host: `mvn -q test -Dtest=Launch
 * [-Dactivity=<class>] [-Dextra.<name>=<value>]` starts the activity (by default the launcher) as
 * Android would, grants what it asks for, runs it a few seconds and shows what it shows. Surefire's
 * default patterns leave it out of the test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val intent = System.getProperty("activity")?.let { Intent().setClassName(app, it) }
            ?: app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        for (key in System.getProperties().stringPropertyNames().filter { it.startsWith("extra.") }) {
            val value = System.getProperty(key)
            if (value == "true" || value == "false") intent.putExtra(key.removePrefix("extra."), value.toBoolean())
            else intent.putExtra(key.removePrefix("extra."), value)
        }
        var activity = start(intent)
        println("started: ${activity.javaClass.name}")
        repeat(50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
            generateSequence { shadowOf(app).nextStartedActivity }.filter { it.component != null }.forEach {
                println("started: ${it.component!!.className}")
                activity = start(it)
            }
        }
        println("screen: ${activity.javaClass.name}${if (activity.isFinishing) " (closed)" else ""}")
        println("title: ${(activity as? AppCompatActivity)?.supportActionBar?.title ?: activity.title}")
        println("shows: ${texts(activity.window.decorView)}")
        screenshot(activity.window.decorView, "screen")
        ShadowDialog.getLatestDialog()?.takeIf(Dialog::isShowing)?.let {
            println("dialog: ${texts(it.window!!.decorView)}")
            screenshot(it.window!!.decorView, "dialog")
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun start(intent: Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
            .also { answerPermissions(it, true) }

    private fun texts(view: View): List<CharSequence> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotEmpty() -> listOf(view.text)
        else -> emptyList()
    }

    private fun screenshot(view: View, name: String) {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("picture: target/$name.png")
    }
}

/** Answers the activity's newest permission request as a user who grants or rejects all of it. */
fun answerPermissions(activity: Activity, grant: Boolean) {
    val request = shadowOf(activity).lastRequestedPermission ?: return
    if (grant) shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
    val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result })
}

/** Runs the main looper and the background work for millis at most, until done() holds. */
fun runFor(millis: Long, done: () -> Boolean = { false }): Boolean {
    val end = System.currentTimeMillis() + millis
    while (!done()) {
        if (System.currentTimeMillis() > end) return false
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(20)
    }
    return true
}

fun waitFor(done: () -> Boolean) = Assert.assertTrue("timed out", runFor(10_000, done))

/** The activities started since the last call, by class name, in the order they were started. */
fun startedActivities() = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
    .mapNotNull { it.component?.className }.toList().reversed()
