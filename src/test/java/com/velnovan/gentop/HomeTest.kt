package com.velnovan.gentop

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.velnovan.gentop.activity.MainActivity
import com.velnovan.gentop.fragment.AnakFragment
import com.velnovan.gentop.fragment.DetailAnakFragment
import com.velnovan.gentop.fragment.DetailUserFragment
import com.velnovan.gentop.fragment.ListAnakNakesFragment
import com.velnovan.gentop.fragment.TambahAnakFragment
import com.velnovan.gentop.fragment.TambahOrangtuaFragment
import com.velnovan.gentop.helper.SharedPrefs
import com.velnovan.gentop.helper.getUsia
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Jobs 3, 4 and 5: the bottom navigation, the parent home and the nakes home. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {

    @get:Rule
    val stub = Stub()

    /** Adds a record to the server's store outside the app, as a form post. */
    private fun post(path: String, vararg fields: Pair<String, String>) {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
        fields.forEach { body.addFormDataPart(it.first, it.second) }
        OkHttpClient().newCall(Request.Builder().url(stub.url + path).post(body.build()).build()).execute().close()
    }

    private fun main(idOt: String?, idNk: String?, idUsNk: String?): MainActivity = start(idOt, idNk, idUsNk).get()

    private fun start(idOt: String?, idNk: String?, idUsNk: String?): ActivityController<MainActivity> {
        SharedPrefs(RuntimeEnvironment.getApplication()).clear()
        logIn(idOt, idNk, idUsNk)
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /** Picks the last entry of the home's list dialog (the first is selected), which loads the home again at once. */
    private fun reload(activity: MainActivity, more: Int) {
        settle()
        activity.find<View>(more).performClick()
        idle()
        val rows = (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<RecyclerView>(R.id.rv_list_user)!!
        waitFor("the list") { rows.childCount > 0 }
        rows.getChildAt(rows.childCount - 1).performClick()
    }

    /** A second child of parent 1 and a second parent of nakes 1, to switch to. */
    private fun postSecondChildAndParent() {
        post("json-insert-anak", "id_nk" to "1", "id_ot" to "1", "nama" to "Nayla Putri", "tgl_lhr" to "2025-01-10")
        post("json-insert-orangtua", "id_nk" to "1", "nama" to "Maya Sari", "imel" to "maya@gentop.test")
    }

    private fun failedConnection(activity: MainActivity) =
        waitFor("the failure message") { activity.getString(R.string.failed_connection) in texts(activity) }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The full-screen fragment of type T the app has opened, once it shows. */
    private inline fun <reified T : Fragment> opened(activity: AppCompatActivity): T {
        waitFor(T::class.java.simpleName) { activity.supportFragmentManager.fragments.any { it is T && it.isResumed } }
        return activity.supportFragmentManager.fragments.filterIsInstance<T>().last()
    }

    /** Taps the row of the list that shows name, once the list shows it. */
    private fun tapRow(list: RecyclerView, name: String) {
        val rows = { (0 until list.childCount).map { list.getChildAt(it) } }
        waitFor(name) { rows().any { name in texts(it) } }
        rows().first { name in texts(it) }.performClick()
    }

    /**
     * Pulls the list down past the refresh distance and lets go, as a finger does. Robolectric runs
     * the spinner's animation but has no draw pass to tell the view it ended, which is when the
     * layout calls its refresh listener; the test tells it.
     */
    private fun pull(swipe: SwipeRefreshLayout) {
        val t = SystemClock.uptimeMillis()
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 60f,
                MotionEvent.ACTION_MOVE to 700f, MotionEvent.ACTION_UP to 700f)) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 100f, y, 0))
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val spinner = (0 until swipe.childCount).map { swipe.getChildAt(it) }.first { it is ImageView }
        View::class.java.getDeclaredMethod("onAnimationEnd").apply { isAccessible = true }.invoke(spinner)
    }

    @Test
    fun bottomNavShowsAndHidesTabsKeepingTheirState() {
        val activity = main("1", "1", null)
        waitFor("home") { "Rafa Pratama" in texts(activity) }
        val nav = activity.find<BottomNavigationView>(R.id.bottom_nav_view)
        val fm = activity.supportFragmentManager
        val home = fm.findFragmentByTag("home")!!

        nav.selectedItemId = R.id.video
        val list = { fm.findFragmentByTag("video")?.view?.findViewById<RecyclerView>(R.id.rv_list_video) }
        waitFor("videos") { (list()?.childCount ?: 0) > 0 }
        // The first row's title: which video that is turns on the order the replies come in.
        val title = list()!!.getChildAt(0).findViewById<TextView>(R.id.tv_list_video_title).text.toString()
        assertTrue(home.isHidden)
        assertFalse("Rafa Pratama" in texts(activity))
        val video = fm.findFragmentByTag("video")!!
        val videos = list()!!.adapter

        nav.selectedItemId = R.id.pengaturan
        waitFor("settings") { "Dewi Lestari" in texts(activity) }
        assertTrue(video.isHidden)
        assertFalse(title in texts(activity))

        // Back to each tab: the same fragment shows again with what it had, without a new load.
        nav.selectedItemId = R.id.video
        idle()
        assertSame(video, fm.findFragmentByTag("video"))
        assertSame(videos, video.requireView().findViewById<RecyclerView>(R.id.rv_list_video).adapter)
        assertTrue(title in texts(activity))
        assertFalse("Dewi Lestari" in texts(activity))
        nav.selectedItemId = R.id.home
        idle()
        assertSame(home, fm.findFragmentByTag("home"))
        assertTrue("Rafa Pratama" in texts(activity))
        assertFalse(title in texts(activity))
    }

    @Test
    fun parentHomeShowsSwitchesRefreshesAndOpensTheChild() {
        post("json-insert-anak", "id_nk" to "1", "id_ot" to "1", "nama" to "Nayla Putri", "tgl_lhr" to "2025-01-10",
            "berat" to "8100", "panjang" to "71", "kepala" to "44")
        val activity = main("1", "1", null)
        waitFor("the child") { "Rafa Pratama" in texts(activity) }
        assertTrue(texts(activity).containsAll(listOf("2026-02-14".getUsia(), "49", "3200", "34")))
        waitFor("notifications") { "Imunisasi campak di Puskesmas Sukamaju" in texts(activity) }

        // "Daftar Anak": switch to the other child
        activity.find<View>(R.id.iv_orangtua_home_anak_more).performClick()
        idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue("Daftar Anak" in texts(dialog.window!!.decorView))
        tapRow(dialog.findViewById(R.id.rv_list_user)!!, "Nayla Putri")
        waitFor("the other child") { "Nayla Putri" in texts(activity) }
        assertFalse(dialog.isShowing)
        assertTrue(texts(activity).containsAll(listOf("2025-01-10".getUsia(), "71", "8100", "44")))
        waitFor("her notifications") { "Imunisasi campak di Puskesmas Sukamaju" !in texts(activity) }
        assertEquals("2", SharedPrefs(activity).getString("SELECTED_AN"))

        // Pull to refresh shows what the server now holds.
        post("json-update-anak/2", "nama" to "Nayla Putri", "tgl_lhr" to "2025-01-10", "berat" to "8400")
        pull(activity.find(R.id.swipe_orangtua_home))
        waitFor("refreshed weight") { "8400" in texts(activity) }

        // The data card opens the child's record, the header the child's detail.
        activity.find<View>(R.id.cv_home_data_anak).performClick()
        val record = opened<AnakFragment>(activity)
        assertTrue("Nayla Putri" in texts(record.requireView()))
        activity.back()
        activity.find<View>(R.id.view_orangtua_home_anak).performClick()
        val detail = opened<DetailAnakFragment>(activity)
        waitFor("child detail") { "8400 gram" in texts(detail.requireView()) }
        activity.back()

        // "Tambah" in the list dialog opens the add form and closes the dialog.
        activity.find<View>(R.id.iv_orangtua_home_anak_more).performClick()
        idle()
        val again = ShadowDialog.getLatestDialog() as AlertDialog
        again.findViewById<View>(R.id.ll_list_user_add)!!.performClick()
        opened<TambahAnakFragment>(activity)
        assertFalse(again.isShowing)
    }

    @Test
    fun parentWithoutChildrenSeesEmptyStateWithAdd() {
        post("json-insert-orangtua", "id_nk" to "1", "nama" to "Maya Sari", "imel" to "maya@gentop.test")
        val activity = main("2", "1", null)
        waitFor("empty state") { "Belum ada data anak" in texts(activity) }
        assertEquals(View.GONE, activity.find<View>(R.id.view_orangtua_home_anak).visibility)
        activity.find<View>(R.id.btn_orangtua_home_add).performClick()
        val form = opened<TambahAnakFragment>(activity)
        assertTrue("Tambah Anak" in texts(form.requireView()))
    }

    @Test
    fun nakesHomeShowsParentChildrenSwitchesAndOpensRecords() {
        post("json-insert-orangtua", "id_nk" to "1", "nama" to "Maya Sari", "imel" to "maya@gentop.test")
        post("json-insert-anak", "id_nk" to "1", "id_ot" to "2", "nama" to "Bima Saputra", "tgl_lhr" to "2025-06-01")
        val activity = main(null, null, "1")
        waitFor("the parent") { texts(activity).containsAll(listOf("Dewi Lestari", "ortu@gentop.test")) }
        val children = activity.find<RecyclerView>(R.id.recycler_view)
        tapRow(children, "Rafa Pratama")
        assertTrue("Rafa Pratama" in texts(opened<AnakFragment>(activity).requireView()))
        activity.back()

        // "Daftar Orang Tua": switch to the other parent
        activity.find<View>(R.id.iv_nakes_home_orangtua_more).performClick()
        idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue("Daftar Orang Tua" in texts(dialog.window!!.decorView))
        tapRow(dialog.findViewById(R.id.rv_list_user)!!, "Maya Sari")
        waitFor("the other parent") { texts(activity).containsAll(listOf("Maya Sari", "maya@gentop.test")) }
        tapRow(children, "Bima Saputra")
        assertFalse("Rafa Pratama" in texts(children))
        assertTrue("Bima Saputra" in texts(opened<AnakFragment>(activity).requireView()))
        activity.back()

        // The header opens the parent's detail; "+ Tambah Anak" the add form.
        activity.find<View>(R.id.view_nakes_home_orangtua).performClick()
        val detail = opened<DetailUserFragment>(activity)
        waitFor("parent detail") { texts(detail.requireView()).containsAll(listOf("Informasi Orang Tua", "Maya Sari")) }
        activity.back()
        activity.find<View>(R.id.ll_nakes_home_add).performClick()
        opened<TambahAnakFragment>(activity)
        activity.back()

        // "Tambah" in the list dialog opens the add-parent form.
        activity.find<View>(R.id.iv_nakes_home_orangtua_more).performClick()
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<View>(R.id.ll_list_user_add)!!.performClick()
        opened<TambahOrangtuaFragment>(activity)
        activity.back()

        // "Semua Anak" lists every child of the nakes; a row opens its record.
        activity.find<View>(R.id.cv_home_list_semua_anak).performClick()
        val all = opened<ListAnakNakesFragment>(activity).requireView().findViewById<RecyclerView>(R.id.rv_list_anak_nakes)
        waitFor("all children") { texts(all).containsAll(listOf("Rafa Pratama", "Bima Saputra")) }
        tapRow(all, "Rafa Pratama")
        waitFor("record") { activity.supportFragmentManager.fragments.last() is AnakFragment }
        assertTrue("Rafa Pratama" in texts(activity.supportFragmentManager.fragments.last().requireView()))
    }

    @Test
    fun nakesWithoutParentsSeesEmptyStateWithAdd() {
        val activity = main(null, null, "2")
        waitFor("empty state") { "Belum ada data orang tua" in texts(activity) }
        assertEquals(View.GONE, activity.find<View>(R.id.cv_home_list_anak_orangtua).visibility)
        activity.find<View>(R.id.btn_nakes_home_add).performClick()
        assertTrue("Tambah Orang Tua" in texts(opened<TambahOrangtuaFragment>(activity).requireView()))
    }

    /**
     * A rotation or a restore makes MainActivity again: it builds its screens anew, as at the start,
     * and the system makes none of the screens that were open (they cannot be made without their
     * arguments).
     */
    @Test
    fun mainMadeAgainBuildsItsScreensAnew() {
        val controller = start("1", "1", null)
        waitFor("home") { "Rafa Pratama" in texts(controller.get()) }
        controller.get().find<View>(R.id.cv_home_data_anak).performClick()
        opened<AnakFragment>(controller.get())
        controller.get().find<BottomNavigationView>(R.id.bottom_nav_view).selectedItemId = R.id.video
        settle()

        val activity = controller.recreate().get()
        waitFor("home") { "Rafa Pratama" in texts(activity) }
        assertEquals(listOf("home"), activity.supportFragmentManager.fragments.map { it.tag })
        assertEquals(R.id.home, activity.find<BottomNavigationView>(R.id.bottom_nav_view).selectedItemId)
    }

    /** A stored selection whose record is gone (status false, no data) still lets each home load. */
    @Test
    fun homesLoadWithAStaleSelection() {
        SharedPrefs(RuntimeEnvironment.getApplication()).put("SELECTED_AN", "99")
        logIn("1", "1", null)
        val parent = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
        assertEquals(View.GONE, parent.find<View>(R.id.ll_progressBar).visibility)

        SharedPrefs(RuntimeEnvironment.getApplication()).clear()
        SharedPrefs(RuntimeEnvironment.getApplication()).put("SELECTED_OT", "99")
        logIn(null, null, "1")
        val nakes = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
        assertEquals(View.GONE, nakes.find<View>(R.id.ll_progressBar).visibility)
    }

    /** An error status (no body) at any step of a home's load ends it with the failure message. */
    @Test
    fun homesEndTheirLoadOnAnErrorStatus() {
        stub.point("error-status/")
        for (user in listOf(listOf("1", "1", null), listOf(null, null, "1"))) {
            val activity = main(user[0], user[1], user[2])
            failedConnection(activity)
            assertEquals(View.GONE, activity.find<View>(R.id.ll_progressBar).visibility)
            messagesRunOut()
        }

        // The children's list answers, the selected child then gets an error status.
        stub.point()
        postSecondChildAndParent()
        val parent = main("1", "1", null)
        waitFor("home") { "Rafa Pratama" in texts(parent) }
        reload(parent, R.id.iv_orangtua_home_anak_more)
        answered()
        stub.point("error-status/")
        failedConnection(parent)
        assertFalse(parent.find<SwipeRefreshLayout>(R.id.swipe_orangtua_home).isRefreshing)

        // "Semua Anak" closes on an error status, as on a failure.
        stub.point()
        val nakes = main(null, null, "1")
        waitFor("the parent") { "Dewi Lestari" in texts(nakes) }
        stub.point("error-status/")
        nakes.find<View>(R.id.cv_home_list_semua_anak).performClick()
        nakes.supportFragmentManager.executePendingTransactions()
        assertTrue(nakes.supportFragmentManager.fragments.last() is ListAnakNakesFragment)
        waitFor("the list closed") { nakes.supportFragmentManager.fragments.none { it is ListAnakNakesFragment } }
    }

    /** Replies and failures that come in after a home, or "Semua Anak", has closed are let go. */
    @Test
    fun screensClosedBeforeTheirRepliesLetThemGo() {
        postSecondChildAndParent()
        for ((user, more) in listOf(listOf("1", "1", null) to R.id.iv_orangtua_home_anak_more, listOf(null, null, "1") to R.id.iv_nakes_home_orangtua_more)) {
            for (reachable in listOf(true, false)) {
                stub.point()
                val controller = start(user[0], user[1], user[2])
                waitFor("home") { "Dewi Lestari" in texts(controller.get()) || "Rafa Pratama" in texts(controller.get()) }
                if (!reachable) stub.unreachable()
                reload(controller.get(), more)
                controller.pause().stop().destroy()
                settle()
            }
        }

        stub.point()
        val nakes = main(null, null, "1")
        settle()
        stub.openThenLeaveBeforeAFailure<ListAnakNakesFragment>(nakes, nakes.find(R.id.cv_home_list_semua_anak))
    }
}
