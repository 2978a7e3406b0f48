package com.velnovan.gentop

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.velnovan.gentop.helper.SharedPrefs
import com.velnovan.gentop.service.DatabaseApi
import com.velnovan.gentop.service.YoutubeApi
import okhttp3.OkHttpClient
import org.junit.Assert.assertTrue
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the stubs/ server on a free port with a fresh store for each test, points the API and
 * photo settings at it, and stops it after the test.
 */
class Stub : ExternalResource() {

    private lateinit var process: Process
    lateinit var url: String

    override fun before() {
        process = ProcessBuilder("python3", "stubs/server.py", "0").redirectError(ProcessBuilder.Redirect.DISCARD).start()
        val line = process.inputStream.bufferedReader().readLine() ?: error("stub server did not start")
        url = "http://" + line.substringAfter("listening on ").trim() + "/"
        System.setProperty("gentop.api.url", url)
        System.setProperty("gentop.youtube.url", url)
        System.setProperty("gentop.foto.url", url)
    }

    /**
     * Lets the app settle before the server stops: its replies come in here, not in the next test,
     * and its messages run out. A snackbar still showing stays Material's current one (SnackbarManager
     * is one for all tests), and the next test's snackbar would wait behind it, held only weakly.
     */
    override fun after() {
        settle()
        messagesRunOut()
        process.destroy()
        process.waitFor()
    }

    /**
     * Points the app's web API at the server again, or at a path under it where every call gets an
     * error status (404) and so no body.
     */
    fun point(path: String = "") = System.setProperty("gentop.api.url", url + path)

    /** Points the app's web API at a port where nothing listens, so every call fails. */
    fun unreachable() {
        val port = java.net.ServerSocket(0).use { it.localPort }
        System.setProperty("gentop.api.url", "http://127.0.0.1:$port/")
    }

    /**
     * Saves the form on an error status: it stays, with the failure message and no loading overlay.
     * Then saves it again and leaves it before the reply comes in.
     */
    fun saveOnErrorStatusThenLeave(activity: Activity, form: View, save: Int) {
        point("error-status/")
        form.findViewById<View>(save).performClick()
        waitFor("the failure message") {
            activity.getString(R.string.failed_connection) in texts(activity) && form.findViewById<View>(R.id.ll_progressBar).visibility == View.GONE
        }
        assertTrue(form.isAttachedToWindow)
        messagesRunOut()
        point()
        form.findViewById<View>(save).performClick()
        activity.onBackPressed()
        settle()
    }

    /** Opens a screen of type T with a tap while the server cannot be reached, and leaves it before the failure comes in. */
    inline fun <reified T : Fragment> openThenLeaveBeforeAFailure(activity: AppCompatActivity, opener: View) {
        unreachable()
        opener.performClick()
        activity.supportFragmentManager.executePendingTransactions()
        assertTrue(activity.supportFragmentManager.fragments.last() is T)
        activity.onBackPressed()
        settle()
        assertTrue(activity.supportFragmentManager.fragments.none { it is T })
    }

    /** The server's JSON reply to a GET of path, read outside the app. */
    fun get(path: String): String = java.net.URL(url + path).readText()
}

/** Stores what a log-in stores, so MainActivity opens the home of that user. */
fun logIn(idOt: String?, idNk: String?, idUsNk: String?) {
    val prefs = SharedPrefs(RuntimeEnvironment.getApplication())
    idOt?.let { prefs.put("ID_US_OT", it) }
    idNk?.let { prefs.put("ID_NK", it) }
    idUsNk?.let { prefs.put("ID_US_NK", it) }
    prefs.put("IS_LOGIN", true)
}

/** Idles the main looper in a bounded loop until the condition holds, as replies arrive. */
fun waitFor(what: String = "the screen", seconds: Int = 15, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(20)
    }
    throw AssertionError("timed out waiting for $what")
}

/** The calls the app's API clients have sent and not yet had answered. */
private fun callsInFlight(): Int = listOf(DatabaseApi::class.java, YoutubeApi::class.java).sumOf {
    val client = Class.forName(it.name + "\$Companion").getDeclaredField("okHttpClient").apply { isAccessible = true }.get(null)
    (client as OkHttpClient).dispatcher.runningCallsCount()
}

/**
 * Idles the main looper until every reply the app asked for has come in and been handled, as a
 * person waits for a screen to load before leaving it.
 */
fun settle() = waitFor("the replies") {
    val answered = callsInFlight() == 0
    shadowOf(Looper.getMainLooper()).idle()
    answered && callsInFlight() == 0
}

/** Waits, without running the main looper, until the app's calls are answered: their callbacks wait there. */
fun answered() {
    val end = System.currentTimeMillis() + 15_000
    while (callsInFlight() > 0 && System.currentTimeMillis() < end) Thread.sleep(10)
}

/** Leaves the screen with the back key once what it loads has come in. */
fun Activity.back() {
    settle()
    onBackPressed()
}

/** Lets the clock run until the snackbars shown so far (1.5 s each, one after another) have gone. */
fun messagesRunOut() = shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10))

/** The visible texts (or hints of empty fields) under a view: what a person reads there. */
fun texts(view: View?): List<String> = when {
    view == null || view.visibility != View.VISIBLE -> emptyList()
    view is TextView -> listOfNotNull(view.text?.toString()?.ifBlank { null } ?: view.hint?.toString())
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

fun texts(activity: Activity): List<String> = texts(activity.window.decorView)

fun <T : View> Activity.find(id: Int): T = findViewById(id)


/** As waitFor, but the main looper's clock runs on as the loop waits, so delayed tasks come due. */
fun waitWithClock(what: String, condition: () -> Boolean) =
    waitFor(what) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50)); condition() }

/** Runs block with the default time zone west of UTC, where a date picker's UTC midnight is the day before. */
fun westOfUtc(block: () -> Unit) {
    val zone = java.util.TimeZone.getDefault()
    java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("America/New_York"))
    try {
        block()
    } finally {
        java.util.TimeZone.setDefault(zone)
    }
}
