/*
 * Drives the child add and edit form, the child detail and their failure paths through a
 * Robolectric-built MainActivity, with results read back from the JSON that the Stub rule holds.
 * Each test logs in, waits for the home to show the seeded child, and then reaches the form or
 * detail only by clicks and waits. Dates go through the real MaterialDatePicker and the sex goes
 * through the AutoCompleteTextView's drop-down, so the form's own listeners fill those fields.
 * Every check looks both at the screen and at the stored child list that children() parses.
 */
package com.velnovan.gentop

import android.content.DialogInterface
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.GridView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import com.velnovan.gentop.activity.MainActivity
import com.velnovan.gentop.fragment.DetailAnakFragment
import com.velnovan.gentop.fragment.TambahAnakFragment
import com.velnovan.gentop.fragment.UploadFotoFragment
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
import java.util.TimeZone

/** Jobs 6 and 7: adding and editing a child, and the child detail; the form's required fields. */
@RunWith(RobolectricTestRunner::class)
class AnakFormTest {

    @get:Rule
    val stub = Stub()

    /** The parent's home, with its child loaded. */
    private fun parentHome(): MainActivity {
        logIn("1", "1", null)
        // setup() runs the activity through create, start, resume and visible before the home is
        // inspected.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The home fills in after setup returns, so the test waits for the seeded child's name
        // instead of asserting at once.
        waitFor("the parent home") { "Rafa Pratama" in texts(activity) }
        return activity
    }

    /** The add form, opened from the home's "Daftar Anak" dialog. */
    private fun addForm(activity: MainActivity): View {
        // The more icon opens the list dialog, and the add row is looked up in the newest dialog
        // because it is not part of the activity's own view tree.
        activity.find<View>(R.id.iv_orangtua_home_anak_more).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.ll_list_user_add).performClick()
        return shown<TambahAnakFragment>(activity).requireView()
    }

    /**
     * Gives the TextInputLayout, not its EditText, so callers can read both its error and its
     * editText.
     */
    private fun View.field(id: Int) = findViewById<TextInputLayout>(id)

    /** Opens the field's date picker, taps the day (or keeps the picker's date) and confirms. */
    private fun pickDate(activity: MainActivity, field: TextInputLayout, tag: String, day: String?) {
        // Tapping the field's EditText is what opens the picker; the tag tells the two pickers
        // apart in the fragment manager.
        field.editText!!.performClick()
        // The picker is a DialogFragment, so the test waits until its dialog is actually showing
        // before it looks for the month grid.
        waitFor("the date picker") { (activity.supportFragmentManager.findFragmentByTag(tag) as MaterialDatePicker<*>?)?.dialog?.isShowing == true }
        val picker = activity.supportFragmentManager.findFragmentByTag(tag)!!.requireView()
        if (day != null) {
            val grid = picker.findViewById<GridView>(com.google.android.material.R.id.month_grid)
            // first() throws if no cell in the shown month carries that day's text, which fails
            // the test on the spot.
            val cell = (0 until grid.childCount).map { grid.getChildAt(it) }.first { (it as TextView).text == day }
            // performItemClick goes through the grid's item-click path, which is what the picker
            // listens to for a new selection.
            grid.performItemClick(cell, grid.getPositionForView(cell), 0)
        }
        picker.findViewById<View>(com.google.android.material.R.id.confirm_button).performClick()
        // Waiting for the tag to leave the manager keeps a second pickDate from finding the picker
        // that is still closing.
        waitFor("the picker to close") { activity.supportFragmentManager.findFragmentByTag(tag) == null }
    }

    /** Picks the sex from the field's drop-down list. */
    private fun chooseSex(form: View, sex: String) {
        val field = form.field(R.id.et_tambah_anak_kelamin).editText as AutoCompleteTextView
        // The AutoCompleteTextView's popup is recorded by the application shadow, so it is read
        // from there and not from the form's view.
        field.showDropDown()
        val popup = shadowOf(RuntimeEnvironment.getApplication())
        // The popup's list lays out its rows later, and the wait treats a missing popup or list as
        // zero rows.
        waitFor("the drop-down list") { (popup.latestListPopupWindow?.listView?.childCount ?: 0) > 0 }
        val list = popup.latestListPopupWindow.listView!!
        val row = (0 until list.childCount).first { (list.getChildAt(it) as TextView).text == sex }
        // Passing the row's position and id triggers the item-click listener that copies the
        // chosen label into the field.
        list.performItemClick(list.getChildAt(row), row, row.toLong())
    }

    /** Fills the typed fields after the dates and the sex. */
    private fun fillRest(form: View) {
        // Every typed field the form has besides the two dates and the sex, each paired with a
        // valid value; the order does not matter.
        listOf(
            R.id.et_tambah_anak_nama to "Salsa Putri", R.id.et_tambah_anak_hamil to "38",
            R.id.et_tambah_anak_berat to "3000", R.id.et_tambah_anak_panjang to "48",
            R.id.et_tambah_anak_kepala to "33", R.id.et_tambah_anak_puskesmas to "Puskesmas Sukamaju",
            R.id.et_tambah_anak_ichc to "ICHC-0002", R.id.et_tambah_anak_ktp to "3273010101900002",
            R.id.et_tambah_anak_kohort to "K-0002", R.id.et_tambah_anak_dokter to "dr. Hendra",
            R.id.et_tambah_anak_nakes1 to "Siti Rahmawati", R.id.et_tambah_anak_nakes2 to "Rina Marlina",
            R.id.et_tambah_anak_kader to "Ibu Yuyun"
        ).forEach { (id, text) -> form.field(id).editText!!.setText(text) }
    }

    /**
     * The "data" entry of the stored list for parent "1"; a missing or null entry gives an empty
     * list through orEmpty.
     */
    private fun children(): List<Map<String, String>> =
        (Gson().fromJson(stub.get("json-list-anak-orangtua/1"), Map::class.java)["data"] as List<Map<String, String>>?).orEmpty()

    /**
     * Formats in UTC so the result matches the picker's UTC-based day whatever the JVM zone is;
     * "yyyy-MM-" gives the year and month with a trailing dash, which the first test completes
     * with "01".
     */
    private fun utc(millis: Long, pattern: String): String =
        java.text.SimpleDateFormat(pattern).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(millis)

    /** West of UTC, where the pickers' UTC midnight falls on the day before: the server gets the days picked. */
    @Test
    fun addChildFromHomeWithDatePickersAndSex() = westOfUtc {
        val activity = parentHome()
        val form = addForm(activity)
        // Day "1" of the month the picker opens on, which is the current one, so the stored birth
        // date is the first of this month.
        pickDate(activity, form.field(R.id.et_tambah_anak_lahir), "tag1", "1")
        // A null day keeps the picker's own selection, today, which the test checks as the entry
        // date.
        pickDate(activity, form.field(R.id.et_tambah_anak_entri), "tag2", null)
        chooseSex(form, "Perempuan")
        fillRest(form)
        form.findViewById<View>(R.id.btn_tambah_anak_save).performClick()
        waitFor("the saved message") { "Data berhasil disimpan" in texts(activity) }
        // Today at UTC midnight, the same instant the pickers select by default.
        val today = MaterialDatePicker.todayInUtcMilliseconds()
        val child = children().single { it["nama"] == "Salsa Putri" }
        assertEquals(utc(today, "yyyy-MM-") + "01", child["tgl_lhr"])
        assertEquals(utc(today, "yyyy-MM-dd"), child["tgl"])
        // Choosing "Perempuan" is stored as "0" in the record.
        assertEquals("0", child["sex"])
        assertEquals(listOf("1", "1", "3000", "K-0002"), listOf(child["id_nk"], child["id_ot"], child["berat"], child["kohort"]))
        // A successful save also removes the add form from the fragment manager.
        assertTrue(activity.supportFragmentManager.fragments.none { it is TambahAnakFragment })
    }

    @Test
    fun childDetailShowsRecordAndSavesEdit() {
        val activity = parentHome()
        // Tapping the child's card on the home opens the detail for that child.
        activity.find<View>(R.id.view_orangtua_home_anak).performClick()
        val detail = shown<DetailAnakFragment>(activity).requireView()
        waitFor("the record") {
            // The detail shows dates as long Indonesian dates and the weight with its unit, while
            // the stored record keeps raw values.
            texts(detail).containsAll(listOf("Rafa Pratama", "14 Februari 2026", "Laki-laki", "3200 gram",
                "Dewi Lestari - 081298765401", "Siti Rahmawati", "20 Februari 2026"))
        }
        detail.findViewById<View>(R.id.iv_informasi_anak_edit).performClick()
        val form = shown<TambahAnakFragment>(activity).requireView()
        // The edit form opens already filled from the record, with the sex as its label and the
        // birth date in the long display form.
        assertEquals("Laki-laki", form.field(R.id.et_tambah_anak_kelamin).editText!!.text.toString())
        assertEquals("14 Februari 2026", form.field(R.id.et_tambah_anak_lahir).editText!!.text.toString())
        form.field(R.id.et_tambah_anak_nama).editText!!.setText("Rafa Putri")
        chooseSex(form, "Perempuan")
        form.findViewById<View>(R.id.btn_tambah_anak_save).performClick()
        waitFor("the reloaded record") {
            texts(detail).containsAll(listOf("Rafa Putri", "Perempuan")) && "Data berhasil diubah" in texts(activity)
        }
        val child = children().single()
        // single() also shows that editing did not add a record; the dates keep their stored
        // "yyyy-MM-dd" form, unchanged by the edit.
        assertEquals(listOf("Rafa Putri", "0", "2026-02-14", "2026-02-20"), listOf(child["nama"], child["sex"], child["tgl_lhr"], child["tgl"]))
    }

    @Test
    fun childDetailOpensPhotoUploadAndDeletesAfterConfirmation() {
        val activity = parentHome()
        activity.find<View>(R.id.view_orangtua_home_anak).performClick()
        val detail = shown<DetailAnakFragment>(activity).requireView()
        waitFor("the record") { "Dewi Lestari - 081298765401" in texts(detail) }
        detail.findViewById<View>(R.id.iv_informasi_anak_camera).performClick()
        assertTrue("Upload Foto Anak" in texts(shown<UploadFotoFragment>(activity).requireView()))
        // Back leaves the upload screen, and the wait below ensures that the detail view is the
        // one on top before the delete icon is tapped.
        activity.back()
        waitFor("the detail again") { activity.supportFragmentManager.fragments.none { it is UploadFotoFragment } }
        detail.findViewById<View>(R.id.iv_informasi_anak_delete).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue("Kamu yakin ingin menghapus data anak ini?" in texts(dialog.window!!.decorView))
        // Only the positive button of the confirmation dialog starts the delete.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // After the delete, the detail closes and the home shows its empty-list message.
        waitWithClock("the empty home") { "Belum ada data anak" in texts(activity) && activity.supportFragmentManager.fragments.none { it is DetailAnakFragment } }
        assertTrue(children().isEmpty())
        assertTrue("Data berhasil dihapus" in texts(activity))
    }

    /**
     * On an error status the add and edit forms stay open with the failure message; the add form
     * left before the reply to its next save lets that reply go, and the home still reloads.
     */
    @Test
    fun childFormsOnAnErrorStatusThenLeft() {
        val activity = parentHome()
        val form = addForm(activity)
        pickDate(activity, form.field(R.id.et_tambah_anak_lahir), "tag1", null)
        pickDate(activity, form.field(R.id.et_tambah_anak_entri), "tag2", null)
        chooseSex(form, "Perempuan")
        fillRest(form)
        // The reply to the left form's save is let go; the form is gone, yet the count of two
        // shows that the seeded child and the new one are both stored.
        stub.saveOnErrorStatusThenLeave(activity, form, R.id.btn_tambah_anak_save)
        assertTrue(activity.supportFragmentManager.fragments.none { it is TambahAnakFragment })
        assertEquals(2, children().size)
        messagesRunOut()

        activity.find<View>(R.id.view_orangtua_home_anak).performClick()
        val detail = shown<DetailAnakFragment>(activity).requireView()
        waitFor("the record") { "Dewi Lestari - 081298765401" in texts(detail) }
        detail.findViewById<View>(R.id.iv_informasi_anak_edit).performClick()
        val edit = shown<TambahAnakFragment>(activity).requireView()
        // From here, saves get the error-status reply, so the edit form must stay open with the
        // failure message.
        stub.point("error-status/")
        edit.findViewById<View>(R.id.btn_tambah_anak_save).performClick()
        waitFor("the failure message") { activity.getString(R.string.failed_connection) in texts(activity) }
        // The progress bar is hidden again after the failure, and the form is left usable.
        assertEquals(View.GONE, edit.findViewById<View>(R.id.ll_progressBar).visibility)
    }

    /**
     * A child deleted elsewhere: the detail still opens. A detail closed before its load fails lets
     * the failure go.
     */
    @Test
    fun childDetailOfAGoneRecordOrClosedBeforeItsLoad() {
        val activity = parentHome()
        // Deletes the seeded child in the stub before the detail is opened, standing in for a
        // delete made elsewhere.
        stub.get("json-delete-anak/1")
        activity.find<View>(R.id.view_orangtua_home_anak).performClick()
        val detail = shown<DetailAnakFragment>(activity).requireView()
        settle()
        // The load of a missing record still ends with the progress bar hidden.
        assertEquals(View.GONE, detail.findViewById<View>(R.id.ll_progressBar).visibility)
        activity.back()

        // The second part repeats the opening from the same card but leaves the detail before its
        // load fails.
        stub.openThenLeaveBeforeAFailure<DetailAnakFragment>(activity, activity.find(R.id.view_orangtua_home_anak))
    }

    @Test
    fun saveMarksOnlyTheFirstEmptyField() {
        val activity = parentHome()
        val form = addForm(activity)
        val required = activity.getString(R.string.field_required)
        form.findViewById<View>(R.id.btn_tambah_anak_save).performClick()
        assertEquals(required, form.field(R.id.et_tambah_anak_nama).error)
        assertNull(form.field(R.id.et_tambah_anak_lahir).error)
        fillRest(form)
        assertNull(form.field(R.id.et_tambah_anak_nama).error)
        form.findViewById<View>(R.id.btn_tambah_anak_save).performClick()
        assertEquals(required, form.field(R.id.et_tambah_anak_lahir).error)
        pickDate(activity, form.field(R.id.et_tambah_anak_lahir), "tag1", null)
        form.findViewById<View>(R.id.btn_tambah_anak_save).performClick()
        assertEquals(required, form.field(R.id.et_tambah_anak_kelamin).error)
        chooseSex(form, "Laki-laki")
        form.findViewById<View>(R.id.btn_tambah_anak_save).performClick()
        assertEquals(required, form.field(R.id.et_tambah_anak_entri).error)
        assertNull(form.field(R.id.et_tambah_anak_kelamin).error)
        // No save ever started, so the progress bar stayed hidden and the stub still holds only
        // the seeded child.
        assertEquals(View.GONE, form.findViewById<View>(R.id.ll_progressBar).visibility)
        assertEquals(1, children().size)
    }
}

/** The newest shown fragment of type T, once its view is there. */
private inline fun <reified T : Fragment> shown(activity: MainActivity): T {
    // Any fragment of type T with a view ends the wait; the newest of them is returned, since
    // fragments are listed in the order they were added.
    waitFor(T::class.java.simpleName) { activity.supportFragmentManager.fragments.any { it is T && it.view != null } }
    return activity.supportFragmentManager.fragments.last { it is T } as T
}
