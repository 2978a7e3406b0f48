/*
 * Drives LoginActivity and MainActivity under Robolectric against the local server that the Stub
 * rule starts for each test. Each log-in test builds a fresh LoginActivity through login, fills
 * the form and taps the button. It then polls with waitFor until the reply has been handled, and
 * checks the ids stored in SharedPrefs, the next started activity or the texts on screen. The rule
 * sets the API URL properties before any test body runs, and a test may override them afterwards,
 * as the server-down case does.
 */
package com.velnovan.gentop

import android.widget.Button
import com.google.android.material.tabs.TabLayout
import com.google.android.material.textfield.TextInputLayout
import com.velnovan.gentop.activity.LoginActivity
import com.velnovan.gentop.activity.MainActivity
import com.velnovan.gentop.helper.SharedPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 1 and 2: the start and the log-in. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {

    /**
     * Starts the server before each test; afterwards it lets replies and snackbars run out before
     * stopping it, so nothing carries over into the next test.
     */
    @get:Rule
    val stub = Stub()

    /**
     * The tests use tab 0 for the parent log-in and tab 1 for the nakes one. The click only sends
     * the request, so callers must wait for the outcome themselves.
     */
    private fun login(tab: Int, email: String, password: String): LoginActivity {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val tabs = activity.find<TabLayout>(R.id.tab_login)
        tabs.selectTab(tabs.getTabAt(tab))
        activity.find<TextInputLayout>(R.id.et_login_email).editText!!.setText(email)
        activity.find<TextInputLayout>(R.id.et_login_password).editText!!.setText(password)
        activity.find<Button>(R.id.btn_login).performClick()
        return activity
    }

    @Test
    fun startWithoutLoginOpensLogin() {
        // With no log-in stored, MainActivity finishes at once and hands over to LoginActivity.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(main.isFinishing)
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun parentLoginStoresIdsAndOpensMain() {
        val activity = login(0, "ortu@gentop.test", "ortu123")
        // The activity finishes only once the reply has been handled, so this wait also covers the
        // prefs being written before they are read below.
        waitFor("login") { activity.isFinishing }
        val prefs = SharedPrefs(activity)
        assertEquals("1", prefs.getString("ID_US_OT"))
        assertEquals("1", prefs.getString("ID_NK"))
        assertTrue(prefs.getBoolean("IS_LOGIN"))
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun nakesLoginStoresNakesId() {
        val activity = login(1, "nakes@gentop.test", "nakes123")
        waitFor("login") { activity.isFinishing }
        assertEquals("1", SharedPrefs(activity).getString("ID_US_NK"))
        // A nakes log-in must leave no parent id behind.
        assertEquals(null, SharedPrefs(activity).getString("ID_US_OT"))
    }

    @Test
    fun emptyFieldsShowRequiredOneAtATime() {
        // Both fields are empty, yet only the email gets the required error; the password error
        // appears only on the next click, once the email is filled.
        val activity = login(0, "", "")
        val email = activity.find<TextInputLayout>(R.id.et_login_email)
        val password = activity.find<TextInputLayout>(R.id.et_login_password)
        assertEquals(activity.getString(R.string.field_required), email.error)
        assertEquals(null, password.error)
        email.editText!!.setText("ortu@gentop.test")
        // Typing clears the email error at once, without another click.
        assertEquals(null, email.error)
        activity.find<Button>(R.id.btn_login).performClick()
        assertEquals(activity.getString(R.string.field_required), password.error)
    }

    @Test
    fun wrongPasswordAndDeactivatedAccountShowMessages() {
        val wrong = login(0, "ortu@gentop.test", "salah")
        waitFor("the server's message") { "Email atau password salah" in texts(wrong) }
        assertTrue(!wrong.isFinishing)
        // Lets the first snackbar run out before the second log-in, so the second message is not
        // queued behind it.
        messagesRunOut()
        val deactivated = login(1, "nonaktif@gentop.test", "nonaktif123")
        waitFor("deactivated") { "Maaf akun kamu sudah dinonaktifkan." in texts(deactivated) }
        assertTrue(!deactivated.isFinishing)
    }

    @Test
    fun serverDownShowsFailedConnection() {
        // Set after the rule has pointed the URL at the server, so it overrides it; nothing
        // answers on this port, so the log-in call fails.
        System.setProperty("gentop.api.url", "http://127.0.0.1:9/")
        val activity = login(0, "ortu@gentop.test", "ortu123")
        waitFor("failed connection") { activity.getString(R.string.failed_connection) in texts(activity) }
    }
}
