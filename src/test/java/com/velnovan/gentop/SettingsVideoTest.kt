/*
 * Tests the settings tab and the video tab of MainActivity against the server the Stub rule
 * starts. main stores a log-in with logIn, opens MainActivity, selects a bottom-navigation item
 * and idles the looper; settings builds on it and waits for the profile to load. Taps are checked
 * through the intents Robolectric records as started, the texts on screen, SharedPrefs after
 * logout, and the URL a WebView last loaded. Error cases repoint the API with Stub.point or system
 * properties. messagesRunOut clears snackbars between rounds, so a later message is not queued
 * behind an earlier one.
 */
package com.velnovan.gentop

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.velnovan.gentop.activity.LoginActivity
import com.velnovan.gentop.activity.MainActivity
import com.velnovan.gentop.activity.YoutubePlayerActivity
import com.velnovan.gentop.fragment.DetailUserFragment
import com.velnovan.gentop.helper.SharedPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Jobs 19 and 20: the settings screen and the education videos. */
@RunWith(RobolectricTestRunner::class)
class SettingsVideoTest {

    /**
     * Starts the server before each test and lets replies and snackbars run out before stopping it
     * afterwards.
     */
    @get:Rule
    val stub = Stub()

    /**
     * idOt also switches the parent's ID_NK: a non-null idOt stores ID_NK "1" too, and a null one
     * stores neither. For example, main(item, null, "99") stores only ID_US_NK "99".
     */
    private fun main(item: Int, idOt: String? = "1", idUsNk: String? = null): MainActivity {
        logIn(idOt, idOt?.let { "1" }, idUsNk)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.find<BottomNavigationView>(R.id.bottom_nav_view).selectedItemId = item
        // Runs what the selection queued on the main looper, so the tab's views can be looked up
        // once this returns.
        shadowOf(Looper.getMainLooper()).idle()
        return main
    }

    private fun settings(): MainActivity {
        val main = main(R.id.pengaturan)
        // The name appears only once the profile reply has been handled, so this waits for the
        // load before the email is checked.
        waitFor("the profile") { main.find<TextView>(R.id.tv_pengaturan_nama).text == "Dewi Lestari" }
        assertEquals("ortu@gentop.test", main.find<TextView>(R.id.tv_pengaturan_email).text.toString())
        return main
    }

    /**
     * nextStartedActivity returns the latest recorded intent and removes it, so successive calls
     * each see the intent of their own tap.
     */
    private fun started(main: MainActivity, row: Int): Intent {
        main.find<View>(row).performClick()
        return shadowOf(main).nextStartedActivity
    }

    @Test
    fun profileCardOpensAccountDetail() {
        val main = settings()
        main.find<View>(R.id.cv_pengaturan_akun).performClick()
        // Runs the pending fragment transaction so the detail fragment is in the manager; single
        // fails if none or more than one is present.
        shadowOf(Looper.getMainLooper()).idle()
        val detail = main.supportFragmentManager.fragments.filterIsInstance<DetailUserFragment>().single()
        waitFor("the account") { texts(detail.view).containsAll(listOf("Informasi Akun", "081298765401", "Jl. Melati No. 7, Sukamaju")) }
    }

    @Test
    fun logoutAfterConfirmationClearsIdsAndOpensLogin() {
        val main = settings()
        // Logging out needs the positive button of the confirmation dialog, and the latest dialog
        // is the one this tap showed.
        main.find<View>(R.id.ll_logout).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs the work the confirmation queued before the prefs are read.
        shadowOf(Looper.getMainLooper()).idle()
        val prefs = SharedPrefs(main)
        assertNull(prefs.getString("ID_US_OT"))
        assertNull(prefs.getString("ID_NK"))
        assertTrue(!prefs.getBoolean("IS_LOGIN"))
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertTrue(main.isFinishing)
    }

    @Test
    fun websiteAndContactRowsFireIntents() {
        val main = settings()
        val site = started(main, R.id.view_pengaturan_gentop)
        // Compares action and data as one pair, so a mismatch reports both values.
        assertEquals(Intent.ACTION_VIEW to "https://app-site.example/", site.action to site.dataString)

        main.find<View>(R.id.view_pengaturan_velnovan).performClick()
        // The contact rows sit in a bottom sheet, and they are tapped only after it has expanded.
        val sheet = BottomSheetBehavior.from(main.find<View>(R.id.bottom_sheet_velnovan))
        waitFor("the bottom sheet") { sheet.state == BottomSheetBehavior.STATE_EXPANDED }
        val studio = started(main, R.id.ll_velnovan_website)
        assertEquals(Intent.ACTION_VIEW to "https://studio-site.example/", studio.action to studio.dataString)
        val email = started(main, R.id.ll_velnovan_email)
        assertEquals(Intent.ACTION_SENDTO to "mailto:", email.action to email.dataString)
        assertEquals(listOf("mail@studio-site.example"), email.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
        val whatsApp = started(main, R.id.ll_velnovan_whatsapp)
        assertEquals(Intent.ACTION_VIEW, whatsApp.action)
        // Only the prefix up to the text parameter is checked; the message after it is not
        // compared.
        assertTrue(whatsApp.dataString!!.startsWith("http://api.whatsapp.com/send?phone=6281200000000&text="))
        val dial = started(main, R.id.ll_velnovan_telpon)
        assertEquals(Intent.ACTION_DIAL to "tel:081200000000", dial.action to dial.dataString)
    }

    @Test
    fun videosListedAndTapPlaysTheVideo() {
        val main = main(R.id.video)
        val list = main.find<RecyclerView>(R.id.rv_list_video)
        val ids = mapOf("ASI Eksklusif 6 Bulan" to "gtAsiEks001", "Memulai MPASI" to "gtMpasi0002", "Jadwal Imunisasi Dasar" to "gtImun00003")
        // Needs both the three adapter items and at least one laid-out row, because texts reads
        // only rows that exist as child views.
        waitFor("the videos") { list.adapter?.itemCount == 3 && list.childCount > 0 }
        val shown = texts(list).toMutableSet()
        // A RecyclerView lays out only the rows that fit, so titles are gathered before and after
        // scrolling to the last item; shown keeps the union, which must also hold the header text.
        list.scrollToPosition(2)
        waitFor("all three videos") { shown.addAll(texts(list)); shown.containsAll(ids.keys + "Edukasi Gentop") }

        val row = list.getChildAt(0)
        // Row 0 is whichever video is laid out first after scrolling, so its id is looked up from
        // the title found in it rather than assumed.
        val id = ids.getValue(ids.keys.first { it in texts(row) })
        row.performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(YoutubePlayerActivity::class.java.name, intent.component!!.className)
        assertEquals(id, intent.getStringExtra("VIDEO_ID"))
        // Builds the player from the same intent. Its WebView is the first child of the content
        // view and must have loaded the embed URL for that id.
        val player = Robolectric.buildActivity(YoutubePlayerActivity::class.java, intent).setup().get()
        val web = player.find<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        assertEquals("https://www.youtube.com/embed/$id", shadowOf(web).lastLoadedUrl)
    }

    /** The failure message shows, and the tab's loading overlay has gone. */
    private fun failedConnection(main: MainActivity, tab: String) {
        // The tab is found by its fragment tag, and requireView fails if the fragment has no view
        // yet.
        val view = main.supportFragmentManager.findFragmentByTag(tab)!!.requireView()
        waitFor("the failure message") {
            // Both must hold, since the message alone could show while the loading overlay is
            // still visible.
            main.getString(R.string.failed_connection) in texts(main) && view.findViewById<View>(R.id.ll_progressBar).visibility == View.GONE
        }
    }

    /** An account that is gone (status false, no data) shows the server's message; an error status the failure message. */
    @Test
    fun settingsShowAMissingAccountOrAnErrorStatusAsAMessage() {
        // The first round logs in as a parent with an unknown id and the second as nakes; each
        // must show the server's message instead of data.
        for ((idOt, idUsNk) in listOf("99" to null, null to "99")) {
            // Clears the previous round's ids, because logIn only adds keys and would otherwise
            // leave the other user's id set.
            SharedPrefs(RuntimeEnvironment.getApplication()).clear()
            val main = main(R.id.pengaturan, idOt, idUsNk)
            waitFor("the server's message") { "Data tidak ditemukan" in texts(main) }
            messagesRunOut()
        }
        // From here every API call gets an error status with no body, and both user kinds must
        // show the failure message.
        stub.point("error-status/")
        for ((idOt, idUsNk) in listOf("1" to null, null to "1")) {
            SharedPrefs(RuntimeEnvironment.getApplication()).clear()
            failedConnection(main(R.id.pengaturan, idOt, idUsNk), "pengaturan")
            messagesRunOut()
        }
    }

    /** The details of the last video failing (here an error status) end the loading with the failure message. */
    @Test
    fun videosEndTheirLoadWhenTheLastDetailsFail() {
        // Only the video-details URL goes to the error path; gentop.api.url stays on the server
        // the rule started.
        System.setProperty("gentop.youtube.url", stub.url + "error-status/")
        // "video" is the fragment tag of the video tab, used to find its loading overlay.
        failedConnection(main(R.id.video), "video")
    }
}
