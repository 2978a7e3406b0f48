/*
 * Robolectric tests that drive the child record's PHBS, MTBS and Imunisasi tabs through the real
 * MainActivity, against the Stub rule's store. openAnak logs in as a parent or a nakes and opens
 * child 1's AnakFragment. tab selects a page of that record, and pick and all fill its forms. held
 * reads back what the store holds, so each test checks both the screen and the stored rows. Two
 * generic helpers, reified on the tab and form fragment types, run the same scenario for PHBS (tab
 * 4) and MTBS (tab 5).
 */
package com.velnovan.gentop

import android.content.DialogInterface
import android.os.Looper
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import com.velnovan.gentop.activity.MainActivity
import com.velnovan.gentop.fragment.AnakFragment
import com.velnovan.gentop.fragment.ImunisasiFragment
import com.velnovan.gentop.fragment.MtbsFragment
import com.velnovan.gentop.fragment.PhbsFragment
import com.velnovan.gentop.fragment.TambahMtbsFragment
import com.velnovan.gentop.fragment.TambahPhbsFragment
import com.velnovan.gentop.helper.SharedPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Jobs 13, 14 and 15: the PHBS, MTBS and Imunisasi tabs of the child record, and their rules. */
@RunWith(RobolectricTestRunner::class)
class AnakTabsTest {

    /**
     * held reads the stored records back through this rule's get, so the tests can check what the
     * app's saves and deletes left behind.
     */
    @get:Rule
    val stub = Stub()

    private val phbs = listOf("nakes", "asi", "nimbang", "cuci", "air", "jamban", "nyamuk", "buah", "fisik", "rokok")
    /**
     * The MTBS columns, paired with the form's eight fields the same way.
     */
    private val mtbs = listOf("ditanya", "dilihat", "didengar", "diraba", "pemeriksaan", "pengobatan", "konseling", "dokter")

    /** Logs in and opens the record of child 1 as the app does: the parent home's data card or the nakes home's child row. */
    private fun openAnak(nakes: Boolean): Pair<MainActivity, AnakFragment> {
        settle()
        // Clearing the prefs drops any selection left by an earlier open, so the nakes half of
        // addAsParentDeleteAsNakes starts as fresh as the parent half.
        SharedPrefs(RuntimeEnvironment.getApplication()).clear()
        // A parent passes the first two ids and a nakes only the third; both reach child 1.
        if (nakes) logIn(null, null, "1") else logIn("1", "1", null)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        if (nakes) {
            val rows = main.find<RecyclerView>(R.id.recycler_view)
            // The nakes home fills its list after the activity is set up; row 0 is then child 1.
            waitFor("the parent's children") { rows.childCount > 0 }
            rows.getChildAt(0).performClick()
        } else {
            // Waits for the parent home to show the child's name before the card is tapped.
            waitFor("the child") { main.find<TextView>(R.id.tv_orangtua_home_nama).text == "Rafa Pratama" }
            main.find<View>(R.id.cv_home_data_anak).performClick()
        }
        // Runs the transaction the click posted; single() then fails unless exactly one
        // AnakFragment was opened.
        shadowOf(Looper.getMainLooper()).idle()
        return main to main.supportFragmentManager.fragments.filterIsInstance<AnakFragment>().single()
    }

    /** Selects a tab of the record and gives the view of its page. */
    private inline fun <reified T : Fragment> tab(anak: AnakFragment, index: Int): View {
        val tabs = anak.requireView().findViewById<TabLayout>(R.id.tab_anak)
        tabs.getTabAt(index)!!.select()
        // The page counts as shown only when a fragment of type T in the record's child manager is
        // resumed and has its view.
        waitFor("tab $index") { anak.childFragmentManager.fragments.any { it is T && it.isResumed && it.view != null } }
        return anak.childFragmentManager.fragments.first { it is T }.requireView()
    }

    /**
     * Depth first, each parent before its children, so form fields come out in layout order.
     */
    private fun all(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { all(view.getChildAt(it)) } else emptyList()

    /** Picks item from the field's drop-down, failing when the field does not offer it. */
    private fun pick(field: TextInputLayout, item: String) {
        val box = field.editText as AutoCompleteTextView
        // Items are compared with equals, so the text must match an offered item exactly.
        assertTrue("$item offered", (0 until box.adapter.count).any { box.adapter.getItem(it) == item })
        // Passing false sets the text without filtering, so no drop-down opens during the test.
        box.setText(item, false)
    }

    /**
     * Parses the stored JSON and takes its "data" list; a missing or null "data" gives an empty
     * list.
     */
    @Suppress("UNCHECKED_CAST")
    private fun held(path: String): List<Map<String, String>> =
        Gson().fromJson(stub.get(path), Map::class.java)["data"] as List<Map<String, String>>? ?: emptyList()

    /**
     * The parent adds the record through the form (the icon offers adding when there is none, and is
     * hidden once there is one: "ot" cannot delete); the nakes then sees it and deletes it (the icon
     * offers deleting, and is hidden once the record is gone: "nk" cannot add).
     */
    private inline fun <reified T : Fragment, reified F : Fragment> addAsParentDeleteAsNakes(
        index: Int, icon: Int, result: Int, save: Int, name: String, columns: List<String>
    ) {
        val (main, anak) = openAnak(nakes = false)
        val page = tab<T>(anak, index)
        val add = page.findViewById<ImageView>(icon)
        // The visibility checks wait until the icon has a drawable.
        waitFor("no record yet") { add.drawable != null }
        assertEquals(View.VISIBLE, add.visibility)
        add.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val form = main.supportFragmentManager.fragments.first { it is F }.requireView()
        val values = all(form).filterIsInstance<TextInputLayout>().mapIndexed { i, field ->
            if (field.editText is AutoCompleteTextView) pick(field, listOf("Ya", "Tidak")[i % 2]) else field.editText!!.setText("dr. Hendra")
            // What the field holds after filling is both the expected stored value and the
            // expected shown value.
            field.editText!!.text.toString()
        }
        assertEquals(columns.size, values.size)
        form.findViewById<View>(save).performClick()
        waitFor("the record") { page.findViewById<View>(result).visibility == View.VISIBLE }
        // The save closes the form.
        assertTrue(main.supportFragmentManager.fragments.none { it is F })
        // Each column of stored row 0 must equal the value typed into the field in the same
        // position.
        assertEquals(values, columns.map { held("json-view-$name/1")[0][it] })
        // INVISIBLE, not GONE: the icon keeps its place while a record exists.
        assertEquals(View.INVISIBLE, add.visibility)

        // The second login, as the nakes, sees the record the parent just saved.
        val (nk, anakNk) = openAnak(nakes = true)
        val pageNk = tab<T>(anakNk, index)
        waitFor("the record") { pageNk.findViewById<View>(result).visibility == View.VISIBLE }
        // Each result TextView's id is built as tv_<name>_<column>, e.g. "phbs" and "asi" give
        // tv_phbs_asi.
        assertEquals(values, columns.map { pageNk.findViewById<TextView>(nk.resources.getIdentifier("tv_${name}_$it", "id", nk.packageName)).text.toString() })
        val delete = pageNk.findViewById<ImageView>(icon)
        assertEquals(View.VISIBLE, delete.visibility)
        // The delete icon asks for confirmation; the next line presses the dialog's positive
        // button.
        delete.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("the record gone") { pageNk.findViewById<View>(result).visibility == View.GONE }
        // The store for child 1 must now hold no record of this kind.
        assertEquals(emptyList<Any>(), held("json-view-$name/1"))
        assertEquals(View.INVISIBLE, delete.visibility)
    }

    /**
     * PHBS is the record's fifth tab (index 4).
     */
    @Test
    fun phbsParentAddsNakesDeletesIconsByUserType() = addAsParentDeleteAsNakes<PhbsFragment, TambahPhbsFragment>(
        4, R.id.iv_add_phbs, R.id.ll_hasil_phbs, R.id.btn_add_phbs_save, "phbs", phbs
    )

    /**
     * MTBS sits at index 5, the tab after PHBS.
     */
    @Test
    fun mtbsParentAddsNakesDeletesIconsByUserType() = addAsParentDeleteAsNakes<MtbsFragment, TambahMtbsFragment>(
        5, R.id.iv_add_mtbs, R.id.ll_hasil_mtbs, R.id.btn_add_mtbs_save, "mtbs", mtbs
    )

    /**
     * The form keeps its values and shows the failure message on an error status. Left before the
     * reply to the next save, it lets that reply go, and the tab still shows the saved record.
     */
    private inline fun <reified T : Fragment, reified F : Fragment> formOnErrorStatusThenLeft(index: Int, icon: Int, result: Int, save: Int) {
        val (main, anak) = openAnak(nakes = false)
        val page = tab<T>(anak, index)
        val add = page.findViewById<ImageView>(icon)
        waitFor("no record yet") { add.drawable != null }
        add.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val form = main.supportFragmentManager.fragments.first { it is F }
        // Every drop-down gets "Ya" here; only the save's outcome is checked, not the values.
        all(form.requireView()).filterIsInstance<TextInputLayout>().forEach { field ->
            if (field.editText is AutoCompleteTextView) pick(field, "Ya") else field.editText!!.setText("dr. Hendra")
        }
        stub.saveOnErrorStatusThenLeave(main, form.requireView(), save)
        // isAdded false means the form was removed from its manager even though the save got an
        // error status.
        assertFalse(form.isAdded)
        waitFor("the record") { page.findViewById<View>(result).visibility == View.VISIBLE }
    }

    @Test
    fun phbsFormOnErrorStatusThenLeft() = formOnErrorStatusThenLeft<PhbsFragment, TambahPhbsFragment>(
        4, R.id.iv_add_phbs, R.id.ll_hasil_phbs, R.id.btn_add_phbs_save
    )

    @Test
    fun mtbsFormOnErrorStatusThenLeft() = formOnErrorStatusThenLeft<MtbsFragment, TambahMtbsFragment>(
        5, R.id.iv_add_mtbs, R.id.ll_hasil_mtbs, R.id.btn_add_mtbs_save
    )

    private fun addImunisasi(page: View, nama: String, usia: String, jumlah: String) {
        page.findViewById<View>(R.id.iv_imunisasi_add).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // nama and usia must be items the dialog's drop-downs offer, or pick fails.
        pick(dialog.findViewById(R.id.et_tambah_imunisasi_nama), nama)
        pick(dialog.findViewById(R.id.et_tambah_imunisasi_usia), usia)
        dialog.findViewById<TextInputLayout>(R.id.et_tambah_imunisasi_jumlah).editText!!.setText(jumlah)
        dialog.findViewById<View>(R.id.ll_tambah_imunisasi_save).performClick()
        // The dialog closes on its own after the save; the caller then waits for the list or the
        // store.
        waitFor("the dialog closed") { !dialog.isShowing }
    }

    private fun imunisasiPage(): View {
        // Index 6 is the Imunisasi tab of the parent's view of child 1.
        val page = tab<ImunisasiFragment>(openAnak(nakes = false).second, 6)
        // "Hepatitis B" is the entry already stored, so its presence means the list has loaded.
        waitFor("the list") { "Hepatitis B" in texts(page) }
        return page
    }

    @Test
    fun imunisasiNotificationsListAddDelete() {
        val page = imunisasiPage()
        waitFor("the notifications") { "Imunisasi lanjutan DPT-HB-Hib" in texts(page) }
        assertTrue(texts(page).containsAll(listOf("Imunisasi campak di Puskesmas Sukamaju", "0 Bulan")))
        // This notification must not be among those the page shows.
        assertFalse("Skrining perkembangan usia 10 bulan" in texts(page))

        addImunisasi(page, "BCG", "1 Bulan", "2")
        waitFor("BCG listed") { "BCG" in texts(page) }
        assertEquals(mapOf("nama" to "BCG", "umur" to "1", "jumlah" to "2"),
            held("json-list-imunisasi-anak/1")[1].filterKeys { it in setOf("nama", "umur", "jumlah") })

        val list = page.findViewById<RecyclerView>(R.id.recycler_view)
        (0 until list.childCount).map { list.getChildAt(it) }.first { "BCG" in texts(it) }.performLongClick()
        val menu = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView as ListView
        // Finds the delete entry by its menu id, not its position.
        val item = (0 until menu.adapter.count).first { (menu.adapter.getItem(it) as MenuItem).itemId == R.id.action_delete }
        menu.performItemClick(menu.getChildAt(item), item, menu.adapter.getItemId(item))
        waitFor("BCG gone") { "BCG" !in texts(page) }
        // Only the entry that was there before remains.
        assertEquals(listOf("Hepatitis B"), held("json-list-imunisasi-anak/1").map { it["nama"] })
    }

    /** convertUmurToNumber: "Lahir", "N Bulan" and "N Tahun" reach the server as months. */
    @Test
    fun imunisasiAgeSentAsMonths() {
        val page = imunisasiPage()
        for ((usia, count) in listOf("Lahir" to 2, "9 Bulan" to 3, "2 Tahun" to 4)) {
            addImunisasi(page, "Polio", usia, "1")
            // The store starts with one entry, so after each add it holds 2, 3, then 4; waiting
            // each time keeps the stored order the order of the adds.
            waitFor("$usia stored") { held("json-list-imunisasi-anak/1").size == count }
        }
        // The first "0" is the stored Hepatitis B. Then "Lahir" gives 0, "9 Bulan" gives 9 and "2
        // Tahun" gives 2 × 12 = 24.
        assertEquals(listOf("0", "0", "9", "24"), held("json-list-imunisasi-anak/1").map { it["umur"] })
        // Ages are shown in months, so two years appears as "24 Bulan".
        waitFor("the ages listed") { texts(page).containsAll(listOf("9 Bulan", "24 Bulan")) }
    }
}
