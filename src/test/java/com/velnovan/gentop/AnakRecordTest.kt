/*
 * Exercises the child record screen and its tab pager, reached either as a parent through the
 * home's data card or as a nakes through the first row of the nakes home list. Pages are taken
 * from the pager's adapter after their tab is selected. The helpers fill drop-downs from each
 * field's own adapter items, confirm the date pickers' default day and delete timeline rows
 * through their long-press popup. Tests check both the screen and the JSON the Stub rule holds,
 * and the last ones close the record or form while replies are still pending, to see them let go.
 */
package com.velnovan.gentop

import android.content.DialogInterface
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.tabs.TabLayout
import com.google.android.material.textfield.TextInputLayout
import com.velnovan.gentop.activity.MainActivity
import com.velnovan.gentop.adapter.AnakViewPagerAdapter
import com.velnovan.gentop.adapter.ListImunisasiAdapter
import com.velnovan.gentop.adapter.ListPertumbuhanAdapter
import com.velnovan.gentop.adapter.ListSkriningAdapter
import com.velnovan.gentop.fragment.AnakFragment
import com.velnovan.gentop.fragment.KuesionerFragment
import com.velnovan.gentop.fragment.PraFragment
import com.velnovan.gentop.fragment.TambahPraFragment
import com.velnovan.gentop.helper.SharedPrefs
import com.velnovan.gentop.model.ListImunisasiResponseItem
import com.velnovan.gentop.model.ListPertumbuhanResponseItem
import com.velnovan.gentop.model.ListSkriningResponseItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Jobs 8 to 12: the child record with its seven tabs, and the Pra, growth, development and screening
 * tabs; with the Pra tab's add/delete icon by user type and its five-step form's required fields.
 */
@RunWith(RobolectricTestRunner::class)
class AnakRecordTest {

    @get:Rule
    val stub = Stub()

    /**
     * Set by openAsParent or openAsNakes and used by the other helpers afterwards, so it must be
     * opened first or the lateinit read throws.
     */
    private lateinit var main: MainActivity

    /** Opens the child record as a parent does: the home's data card. */
    private fun openAsParent(): AnakFragment {
        // The login shape these tests use for a parent; openAsNakes uses the other one, with the
        // first two values null.
        logIn("1", "1", null)
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor("the child on the home") { "Rafa Pratama" in texts(main) }
        main.find<View>(R.id.cv_home_data_anak).performClick()
        return shown(main.supportFragmentManager)
    }

    /** Opens the child record as a nakes does: the child's row on the nakes home. */
    private fun openAsNakes(): AnakFragment {
        logIn(null, null, "1")
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The nakes home lists the parent's children, and the first row is the one opened.
        val rows = main.find<RecyclerView>(R.id.recycler_view)
        waitFor("the parent's children") { rows.childCount > 0 }
        rows.getChildAt(0).performClick()
        return shown(main.supportFragmentManager)
    }

    /**
     * Takes a FragmentManager so it also finds fragments in managers other than the activity's,
     * such as a dialog's date picker; it waits until the newest T has its view.
     */
    private inline fun <reified T : Fragment> shown(manager: FragmentManager): T {
        waitFor(T::class.java.simpleName) { manager.fragments.lastOrNull { it is T }?.view != null }
        return manager.fragments.last { it is T } as T
    }

    /** Selects the tab at position, as a tap on it does, and gives that page's fragment. */
    private fun <T : Fragment> page(anak: AnakFragment, position: Int): T {
        val tabs = anak.requireView().findViewById<TabLayout>(R.id.tab_anak)
        // Selecting the tab is the same path a tap takes, so the pager moves through the tab
        // listener.
        tabs.getTabAt(position)!!.select()
        val pager = anak.requireView().findViewById<ViewPager>(R.id.viewPager_anak)
        @Suppress("UNCHECKED_CAST")
        val fragment = (pager.adapter as AnakViewPagerAdapter).getItem(position) as T
        waitFor("page $position") { fragment.view != null }
        return fragment
    }

    /**
     * requireView throws when the fragment has no view yet, so callers use it only after a wait.
     */
    private fun <T : View> Fragment.v(id: Int): T = requireView().findViewById(id)

    /** Picks the drop-down's item at index (modulo its size), from the choices the app put there. */
    private fun pick(field: TextInputLayout, index: Int): String {
        val text = field.editText as AutoCompleteTextView
        // The modulo keeps any index in range; for example, index 7 on a three-item list picks
        // item 1. Passing false to setText keeps the filter from reopening the drop-down.
        text.setText(text.adapter.getItem(index % text.adapter.count).toString(), false)
        return text.text.toString()
    }

    /** Opens the date picker by tapping the field, and confirms the date it offers (today). */
    private fun pickDate(field: TextInputLayout, manager: FragmentManager) {
        field.editText!!.performClick()
        // The picker is a dialog fragment in the given manager, so it is looked up there rather
        // than in the field's view tree.
        val picker = shown<MaterialDatePicker<*>>(manager)
        picker.requireView().findViewById<View>(R.id.confirm_button).performClick()
        // The field gets its text only after the picker's positive listener runs, hence the wait.
        waitFor("the date") { field.editText!!.text.isNotEmpty() }
    }

    /** Long-presses the row and taps "Hapus" in the popup menu it shows. */
    private fun deleteRow(row: View) {
        // performLongClick returns true only if a long-click listener handled the press, so this
        // fails when the row has none.
        assertTrue(row.performLongClick())
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        // The popup's content view can wrap the menu's list, so the list is searched for in its
        // tree.
        val list = listIn(popup.contentView)!!
        assertEquals("Hapus", texts(list.adapter.getView(0, null, list)).first())
        // A fresh row view from the adapter is enough for performItemClick, which goes by position
        // to the menu's item listener.
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
    }

    /**
     * Depth-first search that returns the first ListView found, or null when the tree has none.
     */
    private fun listIn(view: View): ListView? = when (view) {
        is ListView -> view
        is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { listIn(view.getChildAt(it)) }
        else -> null
    }

    /** Scrolls the list to the row at position, as a person does, and gives the row's view. */
    private fun row(list: RecyclerView, position: Int): View {
        // findViewHolderForAdapterPosition is null for rows that are not laid out, so the row is
        // scrolled to first and then waited for.
        list.scrollToPosition(position)
        waitFor("row $position") { list.findViewHolderForAdapterPosition(position) != null }
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * Null while the list has no adapter, which never equals a count, so waits on it keep waiting.
     */
    private fun count(list: RecyclerView) = list.adapter?.itemCount

    @Test
    fun recordShowsChildAndSevenTabs() {
        val anak = openAsParent()
        assertEquals("Rafa Pratama", anak.v<TextView>(R.id.tv_nama).text)
        // The age on the record matches the one on the home.
        assertEquals(main.find<TextView>(R.id.tv_orangtua_home_usia).text, anak.v<TextView>(R.id.tv_usia).text)
        assertTrue(anak.v<TextView>(R.id.tv_usia).text.isNotBlank())
        val foto = anak.v<ImageView>(R.id.iv_foto)
        waitFor("the photo or its placeholder") { foto.drawable != null }
        val tabs = anak.v<TabLayout>(R.id.tab_anak)
        val titles = listOf("Pra Penilaian", "Pertumbuhan", "Perkembangan", "Skrining", "PHBS", "MTBS", "Imunisasi")
        assertEquals(titles.size, tabs.tabCount)
        val title = anak.v<TextView>(R.id.tv_title_toolbar_fragment)
        assertEquals("Pra Penilaian", title.text)
        // Going from the last tab back to the first makes every select a real change, including
        // the final one to tab 0, which starts out selected.
        for (i in titles.indices.reversed()) {
            assertEquals(titles[i], tabs.getTabAt(i)!!.text)
            assertNotNull(tabs.getTabAt(i)!!.icon)
            tabs.getTabAt(i)!!.select()
            waitFor("tab ${titles[i]}") { anak.v<ViewPager>(R.id.viewPager_anak).currentItem == i }
            assertEquals(titles[i], title.text)
        }
    }

    /**
     * Each step of the Pra form is paired with its save button and its required fields, in the
     * order the form checks them.
     */
    private val praSteps = listOf(
        R.id.btn_add_pra_save_nutrisi to listOf(R.id.et_add_pra_asi, R.id.et_add_pra_mpasi, R.id.et_add_pra_bulan,
            R.id.et_add_pra_jenis, R.id.et_add_pra_bentuk, R.id.et_add_pra_vitamin, R.id.et_add_pra_nutrisi),
        R.id.btn_add_pra_save_pengasuhan to listOf(R.id.et_add_pra_bpjs, R.id.et_add_pra_pkh, R.id.et_add_pra_pengasuh, R.id.et_add_pra_anakke),
        R.id.btn_add_pra_save_kontak to listOf(R.id.et_add_pra_kontakibu, R.id.et_add_pra_kontakbapak, R.id.et_add_pra_kontaklain),
        R.id.btn_add_pra_save_merokok to listOf(R.id.et_add_pra_rokokibu, R.id.et_add_pra_rokokbapak, R.id.et_add_pra_rokoklain),
        R.id.btn_add_pra_save_lainnya to listOf(R.id.et_add_pra_airbersih, R.id.et_add_pra_jamban, R.id.et_add_pra_sanitasi)
    )
    /**
     * One layout per step, in the same order as praSteps, so an index into one matches the other.
     */
    private val praSections = listOf(R.id.ll_add_pra_nutrisi, R.id.ll_add_pra_pengasuhan, R.id.ll_add_pra_kontak,
        R.id.ll_add_pra_merokok, R.id.ll_add_pra_lainnya)

    private fun openPraForm(): TambahPraFragment {
        val pra = page<PraFragment>(openAsParent(), 0)
        val add = pra.v<ImageView>(R.id.iv_pra_add)
        // The add icon gets its click listener only once the Pra record has loaded, so the test
        // waits for it before tapping.
        waitFor("the Pra record") { add.hasOnClickListeners() }
        add.performClick()
        return shown(main.supportFragmentManager)
    }

    @Test
    fun praAddedByParentDeletedByNakes() {
        val form = openPraForm()
        val chosen = mutableMapOf<Int, String>()
        for ((button, fields) in praSteps) {
            // chosen.size grows with each field, so each field picks a different index; the third
            // field asks for item 2, taken modulo its size.
            fields.forEach { chosen[it] = pick(form.v(it), chosen.size) }
            form.v<View>(button).performClick()
        }
        // The PraFragment is looked up again in the record's child manager, so the test reads the
        // page that shows the saved result.
        val pra = main.supportFragmentManager.fragments.filterIsInstance<AnakFragment>().last()
            .childFragmentManager.fragments.filterIsInstance<PraFragment>().single()
        waitFor("the added record") { pra.v<View>(R.id.ll_hasil_pra).visibility == View.VISIBLE }
        assertFalse(form.isAdded)
        for ((field, value) in chosen) {
            // Each form field's result view shares its name with the prefix swapped; for example,
            // et_add_pra_asi maps to tv_pra_asi.
            val shown = main.resources.getResourceEntryName(field).replace("et_add_pra_", "tv_pra_")
            assertEquals(shown, value, pra.v<TextView>(main.resources.getIdentifier(shown, "id", main.packageName)).text)
        }
        assertEquals("Belum ada evaluasi", pra.v<TextView>(R.id.tv_pra_evaluasi).text)
        assertEquals(View.INVISIBLE, pra.v<View>(R.id.iv_pra_add).visibility) // "ot" cannot delete
        // The last step's choice reached the stored Pra record.
        assertTrue(stub.get("json-view-pra/1").contains("\"sanitasi\": \"Tidak Mempunyai\""))

        settle()
        // Clearing the prefs drops the parent login before the nakes login is made.
        SharedPrefs(main).clear()
        val nkPra = page<PraFragment>(openAsNakes(), 0)
        val delete = nkPra.v<ImageView>(R.id.iv_pra_add)
        waitFor("the record for the nakes") { nkPra.v<View>(R.id.ll_hasil_pra).visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, delete.visibility)
        delete.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("the record gone") { nkPra.v<View>(R.id.ll_hasil_pra).visibility == View.GONE }
        assertEquals(View.INVISIBLE, delete.visibility) // "nk" cannot add
        // After the delete, the stored Pra reply reports no record.
        assertTrue(stub.get("json-view-pra/1").contains("\"status\": false"))
    }

    @Test
    fun praFormStopsAtFirstEmptyFieldOfEachStep() {
        val form = openPraForm()
        val required = main.getString(R.string.field_required)
        for ((step, pair) in praSteps.withIndex()) {
            val (button, fields) = pair
            // Each step is tried twice, once with its first field empty and once with its last
            // field empty; the other fields are filled each time.
            for (empty in listOf(fields.first(), fields.last())) {
                fields.filter { it != empty }.forEach { pick(form.v(it), 0) }
                form.v<View>(button).performClick()
                assertEquals(required, form.v<TextInputLayout>(empty).error)
                // A failed check keeps the current section open and the next one hidden.
                assertEquals(View.VISIBLE, form.v<View>(praSections[step]).visibility)
                praSections.getOrNull(step + 1)?.let { assertEquals(View.GONE, form.v<View>(it).visibility) }
                // All fields are cleared between the two tries, so the second one starts with only
                // its chosen field empty.
                fields.forEach { form.v<TextInputLayout>(it).editText!!.setText("") }
            }
            fields.forEach { pick(form.v(it), 0) }
            form.v<View>(button).performClick()
            // Once every field of a step is filled, its save opens the next section; after the
            // last step, the save closes the form.
            praSections.getOrNull(step + 1)?.let { assertEquals(View.VISIBLE, form.v<View>(it).visibility) }
        }
        waitFor("the save") { !form.isAdded }
    }

    @Test
    fun growthAddedByDialogAndDeletedByMenu() {
        val growth = page<Fragment>(openAsParent(), 1)
        val list = growth.v<RecyclerView>(R.id.recycler_view)
        // The stub starts with two growth entries for the seeded child.
        waitFor("the timeline") { count(list) == 2 }
        assertTrue(texts(row(list, 0)).containsAll(listOf("14 Februari 2026", "49 cm", "3200 gram", "34 cm")))

        growth.v<View>(R.id.iv_pertumbuhan_add).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The dialog's picker lives in the page's parent fragment manager, so pickDate looks
        // there.
        pickDate(dialog.findViewById(R.id.et_tambah_pertumbuhan_tgl)!!, growth.parentFragmentManager)
        val date = dialog.findViewById<TextInputLayout>(R.id.et_tambah_pertumbuhan_tgl)!!.editText!!.text.toString()
        dialog.findViewById<TextInputLayout>(R.id.et_tambah_pertumbuhan_panjang)!!.editText!!.setText("61")
        dialog.findViewById<TextInputLayout>(R.id.et_tambah_pertumbuhan_berat)!!.editText!!.setText("6400")
        dialog.findViewById<TextInputLayout>(R.id.et_tambah_pertumbuhan_kepala)!!.editText!!.setText("41")
        dialog.findViewById<View>(R.id.ll_tambah_pertumbuhan_save)!!.performClick()
        waitFor("the new row") { count(list) == 3 }
        assertFalse(dialog.isShowing)
        // The new entry is the third row and shows the picked date with the values and their
        // units.
        assertTrue(texts(row(list, 2)).containsAll(listOf(date, "61 cm", "6400 gram", "41 cm")))
        assertTrue(stub.get("json-list-pertumbuhan-anak/1").contains("\"berat\": \"6400\", \"panjang\": \"61\", \"kepala\": \"41\""))

        // Deleting the added row through its popup menu removes it both from the list and from the
        // stub.
        deleteRow(row(list, 2))
        waitFor("the row deleted") { count(list) == 2 }
        assertFalse(stub.get("json-list-pertumbuhan-anak/1").contains("6400"))
    }

    @Test
    fun developmentPhasesOpenTheirQuestionnaires() {
        val development = page<Fragment>(openAsParent(), 2)
        val buttons = listOf(R.id.btn_fase1, R.id.btn_fase2, R.id.btn_fase3, R.id.btn_fase4, R.id.btn_fase5,
            R.id.btn_fase6, R.id.btn_fase7, R.id.btn_fase8, R.id.btn_fase9, R.id.btn_fase10)
        val arrays = listOf(R.array.fase1, R.array.fase2, R.array.fase3, R.array.fase4, R.array.fase5,
            R.array.fase6, R.array.fase7, R.array.fase8, R.array.fase9, R.array.fase10)
        lateinit var kuesioner: KuesionerFragment
        for (i in buttons.indices) {
            development.v<View>(buttons[i]).performClick()
            // Each phase adds another questionnaire on top, so the count of KuesionerFragment
            // grows by one for each button.
            waitFor("phase ${i + 1}") { main.supportFragmentManager.fragments.count { it is KuesionerFragment } == i + 1 }
            kuesioner = shown(main.supportFragmentManager)
            assertEquals("Kuesioner Fase ${i + 1}", kuesioner.v<TextView>(R.id.tv_title_toolbar_fragment).text)
            val questions = main.resources.getStringArray(arrays[i])
            // Only the numbered lines are questions; each must read "n. question" in the order of
            // the phase's string array.
            val shown = texts(kuesioner.v<LinearLayout>(R.id.ll_kuesioner_pertanyaan)).filter { it.matches(Regex("\\d+\\. .*")) }
            assertEquals(questions.mapIndexed { n, q -> "${n + 1}. $q" }, shown)
        }
        val result = kuesioner.v<TextView>(R.id.tv_kuesioner_hasil)
        val before = result.text.toString()
        val groups = kuesioner.v<LinearLayout>(R.id.ll_kuesioner_pertanyaan).let { ll ->
            (0 until ll.childCount).map { ll.getChildAt(it) }.filterIsInstance<RadioGroup>()
        }
        // The result stays unchanged until the last group is answered; the first group takes its
        // second button and the rest take their first.
        groups.forEachIndexed { n, group ->
            assertEquals(before, result.text.toString())
            (group.getChildAt(if (n == 0) 1 else 0) as RadioButton).performClick()
        }
        // With every answer but the first counted as "Ya", ten groups give "Hasil: Meragukan (9
        // dari 10 Ya)".
        assertTrue(result.text.toString(), result.text.startsWith("Hasil: Meragukan (${groups.size - 1} dari ${groups.size} Ya)"))
    }

    /** West of UTC, where the picker's UTC midnight falls on the day before: the row shows the day picked. */
    @Test
    fun screeningNotificationsTimelineAddAndDelete() = westOfUtc {
        val screening = page<Fragment>(openAsParent(), 3)
        val notif = screening.v<RecyclerView>(R.id.rv_notif)
        val list = screening.v<RecyclerView>(R.id.recycler_view)
        // The stub starts with one notification and one screening entry.
        waitFor("the notifications and timeline") { count(notif) == 1 && count(list) == 1 }
        assertTrue(texts(row(notif, 0)).containsAll(listOf("Skrining", "28 Desember 2026", "Skrining perkembangan usia 10 bulan")))
        assertEquals(View.GONE, screening.v<View>(R.id.tv_no_notif).visibility)
        // Timeline rows show the date with its weekday first.
        assertTrue(texts(row(list, 0)).containsAll(listOf("Sabtu, 14 Maret 2026", "Skrining Pendengaran", "Normal")))

        screening.v<View>(R.id.iv_skrining_add).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        pickDate(dialog.findViewById(R.id.et_tambah_skrining_tgl)!!, screening.parentFragmentManager)
        val date = dialog.findViewById<TextInputLayout>(R.id.et_tambah_skrining_tgl)!!.editText!!.text.toString()
        // Index 1 of each drop-down gives the name and result that the assertions below expect.
        pick(dialog.findViewById(R.id.et_tambah_skrining_nama)!!, 1)
        pick(dialog.findViewById(R.id.et_tambah_skrining_hasil)!!, 1)
        dialog.findViewById<View>(R.id.ll_tambah_skrining_save)!!.performClick()
        waitFor("the new row") { count(list) == 2 }
        assertFalse(dialog.isShowing)
        assertTrue(texts(row(list, 1)).containsAll(listOf("Tes Daya Dengar", "Abnormal")))
        // The row puts the weekday before the picked date, so only the end of the text is
        // compared.
        assertTrue(texts(row(list, 1)).any { it.endsWith(", $date") })
        assertTrue(stub.get("json-list-skrining-anak/1").contains("\"nama\": \"Tes Daya Dengar\", \"hasil\": \"Abnormal\""))

        deleteRow(row(list, 1))
        waitFor("the row deleted") { count(list) == 1 }
        assertFalse(stub.get("json-list-skrining-anak/1").contains("Tes Daya Dengar"))
    }

    /** The icon and the line of a timeline row are those of the entry it shows now, not of one it showed before. */
    @Test
    fun timelineRowsReboundTakeTheirOwnIconAndLine() {
        // The adapters are built directly, outside any screen, with two empty items each and
        // callbacks that do nothing.
        val parent = android.widget.FrameLayout(RuntimeEnvironment.getApplication())
        val adapters = listOf(
            ListPertumbuhanAdapter(arrayListOf(ListPertumbuhanResponseItem(), ListPertumbuhanResponseItem()),
                object : ListPertumbuhanAdapter.ListPertumbuhanAdapterCallback { override fun listPertumbuhanAdapterCallback() {} })
                to R.drawable.ic_weight,
            ListSkriningAdapter(arrayListOf(ListSkriningResponseItem(), ListSkriningResponseItem()),
                object : ListSkriningAdapter.ListSkriningAdapterCallback { override fun listSkriningAdapterCallback() {} })
                to R.drawable.ic_stethoscope,
            ListImunisasiAdapter(listOf(ListImunisasiResponseItem(), ListImunisasiResponseItem()),
                object : ListImunisasiAdapter.ListImunisasiAdapterCallback { override fun listImunisasiAdapterCallback() {} })
                to R.drawable.ic_syringe
        )
        for ((adapter, icon) in adapters) {
            @Suppress("UNCHECKED_CAST")
            val rows = adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
            val holder = rows.onCreateViewHolder(parent, 0)
            // The first ImageView in the row is the circle icon; the line is the first view whose
            // class is exactly View.
            val circle = (holder.itemView as android.view.ViewGroup).let { all(it) }.filterIsInstance<ImageView>().first()
            // The line is found again on each read, so every check sees the row as it is now.
            val line = { all(holder.itemView).first { it.javaClass == View::class.java } }
            // One holder is bound to 0, then 1, then 0 again; the third bind proves that position
            // 1's icon and hidden line do not stay on a reused row.
            for ((position, expected) in listOf(0 to R.drawable.ic_baby_boy, 1 to icon, 0 to R.drawable.ic_baby_boy)) {
                rows.onBindViewHolder(holder, position)
                assertEquals(expected, shadowOf(circle.drawable).createdFromResId)
                // The second and last item hides its line, and the first shows it.
                assertEquals(if (position == 1) View.INVISIBLE else View.VISIBLE, line().visibility)
            }
        }
    }

    /**
     * Pre-order list of the view and all its descendants, with the view itself first.
     */
    private fun all(view: View): List<View> =
        listOf(view) + if (view is android.view.ViewGroup) (0 until view.childCount).flatMap { all(view.getChildAt(it)) } else emptyList()

    /**
     * The record closed while its tabs still wait for their replies (or failures): each tab lets
     * its reply go. Moving to a page makes it and its neighbours at once, and each starts its load.
     */
    @Test
    fun recordClosedBeforeItsTabsRepliesLetsThemGo() {
        // One round with the stub reachable and one with it unreachable, so both replies and
        // failures arrive after the record has closed.
        for (reachable in listOf(true, false)) {
            val anak = openAsNakes()
            settle()
            if (!reachable) stub.unreachable()
            // Jumping without a smooth scroll makes each page and its neighbours at once, so
            // several tabs start their loads before the record closes.
            for (tab in listOf(5, 3, 0)) anak.v<ViewPager>(R.id.viewPager_anak).setCurrentItem(tab, false)
            main.onBackPressed()
            settle()
            assertFalse(anak.isAdded)
            // The stub is reset before the pending messages run out, and it is also reset for the
            // next round.
            stub.point()
            messagesRunOut()
        }
    }

    /** The Pra form keeps its values and shows the failure message on an error status; left before the reply, it lets the reply go. */
    @Test
    fun praFormOnAnErrorStatusAndLeftBeforeTheReply() {
        val form = openPraForm()
        val last = praSteps.last().first
        for ((button, fields) in praSteps) {
            fields.forEach { pick(form.v(it), 0) }
            // Every step but the last is saved here; the last save goes through
            // saveOnErrorStatusThenLeave.
            if (button != last) form.v<View>(button).performClick()
        }
        stub.saveOnErrorStatusThenLeave(main, form.requireView(), last)
        assertFalse(form.isAdded)
        // The stored Pra reply still reports status true after the form was left.
        assertTrue(stub.get("json-view-pra/1").contains("\"status\": true"))
    }
}
