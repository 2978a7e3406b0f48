/*
 * Drives MainActivity under Robolectric against the Stub rule's server. It covers adding, viewing,
 * editing and deleting parent and nakes accounts, uploading a photo, and the forms' field checks.
 * Each test logs in through home with a parent or nakes id and waits for a name on the home
 * screen, then opens screens by clicking views and picks them up with shown. Results are checked
 * both on screen, through texts, and in the stub's stored rows, read through rows, so a save has
 * to reach the server and not only change the view.
 */
package com.velnovan.gentop

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.canhub.cropper.CropImage
import com.canhub.cropper.CropImageActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import com.velnovan.gentop.activity.MainActivity
import com.velnovan.gentop.fragment.DetailUserFragment
import com.velnovan.gentop.fragment.EditNakesFragment
import com.velnovan.gentop.fragment.TambahOrangtuaFragment
import com.velnovan.gentop.fragment.UploadFotoFragment
import com.velnovan.gentop.helper.showDialogFragment
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.awt.image.BufferedImage
import java.io.File
import java.net.URL
import javax.imageio.ImageIO

/** Jobs 16, 17 and 18: parent and nakes accounts, photo upload; the forms' checks. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {

    @get:Rule
    val stub = Stub()

    /**
     * logIn runs before the activity is built, so MainActivity starts as that account. The tests
     * pass null, null, "1" for nakes 1 and "1", "1", null for parent 1. The caller gets the
     * activity only once the shows text appears.
     */
    private fun home(idOt: String?, idNk: String?, idUsNk: String?, shows: String): MainActivity {
        logIn(idOt, idNk, idUsNk)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor("the home") { shows in texts(activity) }
        return activity
    }

    /** The own account, opened from the Pengaturan tab's profile card. */
    private fun ownAccount(activity: MainActivity, name: String): View {
        // Selecting the item switches the bottom navigation to the Pengaturan tab.
        activity.find<BottomNavigationView>(R.id.bottom_nav_view).selectedItemId = R.id.pengaturan
        // The wait is for a click listener, because performClick on a view without one does
        // nothing.
        waitFor("the profile card") { activity.find<View>(R.id.cv_pengaturan_akun).hasOnClickListeners() }
        activity.find<View>(R.id.cv_pengaturan_akun).performClick()
        // shown waits only until the fragment has a view; the next wait makes sure the account
        // data has been bound into it.
        val detail = shown<DetailUserFragment>(activity).requireView()
        waitFor("the account") { name in texts(detail) }
        return detail
    }

    /**
     * Logs in as nakes 1 and opens its own account. Both the activity and the detail view are
     * returned, because tests click on the detail and look up fragments on the activity.
     */
    private fun nakesAccount(): Pair<MainActivity, View> {
        val activity = home(null, null, "1", "Dewi Lestari")
        return activity to ownAccount(activity, "Siti Rahmawati")
    }

    /**
     * set writes into the layout's EditText, error reads the layout's error (null when none), and
     * click performs a click by view id.
     */
    private fun View.set(id: Int, text: String) = findViewById<TextInputLayout>(id).editText!!.setText(text)
    private fun View.error(id: Int) = findViewById<TextInputLayout>(id).error
    private fun View.click(id: Int) = findViewById<View>(id).performClick()

    /**
     * Fills all thirteen fields of the parent form. Only the two password fields vary, so tests
     * can check matching and empty repeats.
     */
    private fun fillParent(form: View, pass: String, repeat: String) {
        listOf(
            R.id.et_tambah_orangtua_nama to "Maya Sari", R.id.et_tambah_orangtua_usia to "27",
            R.id.et_tambah_orangtua_pekerjaan to "Perawat", R.id.et_tambah_orangtua_nama1 to "Joko Susilo",
            R.id.et_tambah_orangtua_usia1 to "30", R.id.et_tambah_orangtua_pekerjaan1 to "Petani",
            R.id.et_tambah_orangtua_alamat to "Jl. Mawar No. 3", R.id.et_tambah_orangtua_email to "maya@gentop.test",
            R.id.et_tambah_orangtua_telpon to "081200000002", R.id.et_tambah_orangtua_kota to "Bandung",
            R.id.et_tambah_orangtua_provinsi to "Jawa Barat", R.id.et_tambah_orangtua_pass to pass,
            R.id.et_tambah_orangtua_pass_ulangi to repeat
        ).forEach { (id, text) -> form.set(id, text) }
    }

    /**
     * The more icon opens a dialog listing the parents, and its add row opens
     * TambahOrangtuaFragment. getLatestDialog returns the dialog just opened.
     */
    private fun addParentForm(activity: MainActivity): View {
        activity.find<View>(R.id.iv_nakes_home_orangtua_more).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.ll_list_user_add).performClick()
        return shown<TambahOrangtuaFragment>(activity).requireView()
    }

    /**
     * stub.get returns the stored JSON for a path, and its "data" list becomes rows of string
     * fields. A missing "data" key gives an empty list, which is what the delete test expects.
     */
    private fun rows(path: String): List<Map<String, String>> =
        (Gson().fromJson(stub.get(path), Map::class.java)["data"] as List<Map<String, String>>?).orEmpty()

    @Test
    fun nakesAddsParent() {
        val activity = home(null, null, "1", "Dewi Lestari")
        val form = addParentForm(activity)
        assertTrue("Tambah Orang Tua" in texts(form))
        fillParent(form, "rahasia1", "rahasia1")
        form.click(R.id.btn_tambah_orangtua_save)
        waitFor("the saved message") { "Data berhasil disimpan" in texts(activity) }
        val parent = rows("json-list-orangtua-nakes/1").single { it["nama"] == "Maya Sari" }
        // id_nk must equal the logged-in nakes id, and the email is stored under the imel key.
        assertEquals(listOf("1", "maya@gentop.test", "Jl. Mawar No. 3"), listOf(parent["id_nk"], parent["imel"], parent["alamat"]))
        settle() // the home's reload, which hands the dialog the new list
        // The dialog is opened again after the reload, so it lists the stored parents including
        // the new one.
        activity.find<View>(R.id.iv_nakes_home_orangtua_more).performClick()
        waitFor("the new parent in the list") { "Maya Sari" in texts(ShadowDialog.getLatestDialog().window!!.decorView) }
    }

    /**
     * Opens a parent's account from the nakes home, checks the fields shown and its upload screen,
     * then confirms the delete. It expects the home to show its empty text and the stub's list to
     * be empty.
     */
    @Test
    fun parentAccountFromNakesHomeShowsAndDeletes() {
        val activity = home(null, null, "1", "Dewi Lestari")
        activity.find<View>(R.id.view_nakes_home_orangtua).performClick()
        val detail = shown<DetailUserFragment>(activity).requireView()
        waitFor("the parent") {
            texts(detail).containsAll(listOf("Informasi Orang Tua", "Dewi Lestari", "ortu@gentop.test", "081298765401",
                "Andi Pratama", "Jl. Melati No. 7, Sukamaju", "Siti Rahmawati", "Aktif"))
        }
        detail.click(R.id.iv_informasi_user_camera)
        assertTrue("Upload Foto Orang Tua" in texts(shown<UploadFotoFragment>(activity).requireView()))
        activity.back()
        waitFor("the detail again") { activity.supportFragmentManager.fragments.none { it is UploadFotoFragment } }
        detail.click(R.id.iv_informasi_user_delete)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue("Kamu yakin ingin menghapus akun ini?" in texts(dialog.window!!.decorView))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Both the empty-home text and the closed detail are required before the message and the
        // stored rows are checked.
        waitWithClock("the empty home") {
            "Belum ada data orang tua" in texts(activity) && activity.supportFragmentManager.fragments.none { it is DetailUserFragment }
        }
        assertTrue("Data berhasil dihapus" in texts(activity))
        assertTrue(rows("json-list-orangtua-nakes/1").isEmpty())
    }

    @Test
    fun ownParentAccountHasNoDeleteAndSavesEdit() {
        val activity = home("1", "1", null, "Rafa Pratama")
        val detail = ownAccount(activity, "Dewi Lestari")
        waitFor("the nakes name") { texts(detail).containsAll(listOf("Informasi Akun", "Siti Rahmawati")) }
        assertEquals(View.GONE, detail.findViewById<View>(R.id.iv_informasi_user_delete).visibility)
        detail.click(R.id.iv_informasi_user_edit)
        val form = shown<TambahOrangtuaFragment>(activity).requireView()
        assertTrue(texts(form).containsAll(listOf("Edit Informasi Akun", "Dewi Lestari", "Andi Pratama")))
        form.set(R.id.et_tambah_orangtua_nama, "Dewi Anggraini")
        form.set(R.id.et_tambah_orangtua_pass, "ortu456")
        form.set(R.id.et_tambah_orangtua_pass_ulangi, "ortu456")
        form.click(R.id.btn_tambah_orangtua_save)
        waitFor("the reloaded account") { "Dewi Anggraini" in texts(detail) && "Data berhasil diubah" in texts(activity) }
        val parent = rows("json-view-orangtua/1").single()
        assertEquals(listOf("Dewi Anggraini", "1", "Andi Pratama"), listOf(parent["nama"], parent["id_nk"], parent["nama1"]))
    }

    @Test
    fun nakesAccountShowsAndSavesEdit() {
        val (activity, detail) = nakesAccount()
        waitFor("the account") { texts(detail).containsAll(listOf("Informasi Akun", "nakes@gentop.test", "Puskesmas Sukamaju", "Aktif")) }
        assertEquals(View.GONE, detail.findViewById<View>(R.id.iv_informasi_user_delete).visibility)
        detail.click(R.id.iv_informasi_user_edit)
        val form = shown<EditNakesFragment>(activity).requireView()
        assertTrue(texts(form).containsAll(listOf("Edit Informasi Akun", "Siti Rahmawati", "Puskesmas Sukamaju")))
        form.set(R.id.et_edit_nakes_nama, "Siti Aminah")
        form.set(R.id.et_edit_nakes_pass, "nakes456")
        form.set(R.id.et_edit_nakes_pass_ulangi, "nakes456")
        form.click(R.id.btn_edit_nakes_save)
        waitFor("the reloaded account") { "Siti Aminah" in texts(detail) && "Data berhasil diubah" in texts(activity) }
        val nakes = rows("json-view-nakes/1").single()
        assertEquals(listOf("Siti Aminah", "Puskesmas Sukamaju", "1"), listOf(nakes["nama"], nakes["instansi"], nakes["id_us"]))
    }

    /** Taps "pick"; the cropper returns its saved square JPEG of side pixels, as CropImageActivity's result extra. */
    private fun pick(activity: MainActivity, upload: View, side: Int): File {
        upload.click(R.id.btn_upload_foto_pick)
        val crop = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(CropImageActivity::class.java.name, crop.component!!.className)
        val photo = File(activity.cacheDir, "cropped.jpg").apply { ImageIO.write(BufferedImage(side, side, BufferedImage.TYPE_INT_RGB), "jpg", this) }
        val uri = Uri.fromFile(photo)
        // Corner points as x,y pairs, clockwise from the top left: (0,0), (side,0), (side,side),
        // (0,side).
        val corners = floatArrayOf(0f, 0f, side.toFloat(), 0f, side.toFloat(), side.toFloat(), 0f, side.toFloat())
        // Both rectangles cover the whole square, so the result describes a crop of the full
        // image.
        val result = CropImage.ActivityResult(uri, uri, null, corners, Rect(0, 0, side, side), 0, Rect(0, 0, side, side), 1)
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, Intent().putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT, result))
        return photo
    }

    /** The upload stays open with the failure message on an error status; left before the reply to the next upload, it lets that reply go. */
    @Test
    fun photoUploadOnAnErrorStatusThenLeft() {
        val (activity, detail) = nakesAccount()
        detail.click(R.id.iv_informasi_user_camera)
        val upload = shown<UploadFotoFragment>(activity).requireView()
        pick(activity, upload, 48)
        // Afterwards the upload screen is gone, and the stored foto is non-empty. So the save
        // reached the stub even though no screen was left to handle its reply.
        stub.saveOnErrorStatusThenLeave(activity, upload, R.id.btn_upload_foto_save)
        assertTrue(activity.supportFragmentManager.fragments.none { it is UploadFotoFragment })
        assertTrue(rows("json-view-nakes/1").single()["foto"]!!.isNotEmpty())
    }

    @Test
    fun photoIsPickedCroppedAndUploadedToItsType() {
        val (activity, detail) = nakesAccount()
        detail.click(R.id.iv_informasi_user_camera)
        val upload = shown<UploadFotoFragment>(activity).requireView()
        assertTrue("Upload Foto Akun" in texts(upload))
        // As large as the account's photo view, so that Glide shows it uncropped.
        val ivFoto = detail.findViewById<ImageView>(R.id.iv_informasi_user_foto)
        val side = ivFoto.width
        val photo = pick(activity, upload, side)
        upload.click(R.id.btn_upload_foto_save)
        waitFor("the uploaded photo") {
            "Foto berhasil diunggah" in texts(activity) && activity.supportFragmentManager.fragments.none { it is UploadFotoFragment }
        }
        val foto = rows("json-view-nakes/1").single()["foto"]!!
        assertArrayEquals(photo.readBytes(), URL(stub.url + "up/nakes/" + foto).readBytes())
        // The parent's stored foto stays empty, so the upload did not touch the other account
        // type.
        assertEquals("", rows("json-view-orangtua/1").single()["foto"])
        // The reloaded account shows the uploaded photo from the server, not the placeholder.
        waitFor("the photo on the account") { (ivFoto.drawable as? BitmapDrawable)?.bitmap?.let { it.width to it.height } == side to side }
    }

    @Test
    fun uploadWithoutPhotoSaysFotoBelumDipilih() {
        val (activity, detail) = nakesAccount()
        detail.click(R.id.iv_informasi_user_camera)
        val upload = shown<UploadFotoFragment>(activity).requireView()
        upload.click(R.id.btn_upload_foto_save)
        waitFor("the message") { "Foto belum dipilih" in texts(activity) }
        assertEquals(View.GONE, upload.findViewById<View>(R.id.ll_progressBar).visibility)
        assertTrue(activity.supportFragmentManager.fragments.any { it is UploadFotoFragment })
    }

    /** An account that is gone (status false, no data) still opens, for a parent and for a nakes. */
    @Test
    fun accountsThatAreGoneStillOpen() {
        val activity = home(null, null, "1", "Dewi Lestari")
        val callback = object : DetailUserFragment.DetailUserCallback { override fun detailUserCallback(action: String, message: String) {} }
        for (type in listOf("ot", "us_nk")) {
            showDialogFragment(DetailUserFragment("99", type, callback), activity.supportFragmentManager)
            val detail = shown<DetailUserFragment>(activity)
            settle()
            assertTrue(detail.isResumed)
            activity.back()
        }
    }

    /**
     * The parent and nakes forms stay open with the failure message on an error status; left before
     * the reply to the next save, they let that reply go, and the save still holds.
     */
    @Test
    fun accountFormsOnAnErrorStatusThenLeft() {
        val activity = home(null, null, "1", "Dewi Lestari")
        val form = addParentForm(activity)
        fillParent(form, "rahasia1", "rahasia1")
        // The stored list holds two rows afterwards, the one from the fixture plus the new parent,
        // so the save held although its reply was let go.
        stub.saveOnErrorStatusThenLeave(activity, form, R.id.btn_tambah_orangtua_save)
        assertTrue(activity.supportFragmentManager.fragments.none { it is TambahOrangtuaFragment })
        assertEquals(2, rows("json-list-orangtua-nakes/1").size)
        // Called before the second part opens the own account.
        messagesRunOut()

        val detail = ownAccount(activity, "Siti Rahmawati")
        detail.click(R.id.iv_informasi_user_edit)
        val edit = shown<EditNakesFragment>(activity).requireView()
        edit.set(R.id.et_edit_nakes_nama, "Siti Aminah")
        edit.set(R.id.et_edit_nakes_pass, "nakes456")
        edit.set(R.id.et_edit_nakes_pass_ulangi, "nakes456")
        stub.saveOnErrorStatusThenLeave(activity, edit, R.id.btn_edit_nakes_save)
        assertTrue(activity.supportFragmentManager.fragments.none { it is EditNakesFragment })
        assertEquals("Siti Aminah", rows("json-view-nakes/1").single()["nama"])
    }

    @Test
    fun parentFormMarksFirstEmptyFieldAndUnequalPasswords() {
        val activity = home(null, null, "1", "Dewi Lestari")
        val form = addParentForm(activity)
        val required = activity.getString(R.string.field_required)
        form.click(R.id.btn_tambah_orangtua_save)
        assertEquals(required, form.error(R.id.et_tambah_orangtua_nama))
        assertNull(form.error(R.id.et_tambah_orangtua_usia))
        fillParent(form, "rahasia1", "")
        assertNull(form.error(R.id.et_tambah_orangtua_nama))
        form.set(R.id.et_tambah_orangtua_kota, "")
        form.click(R.id.btn_tambah_orangtua_save)
        assertEquals(required, form.error(R.id.et_tambah_orangtua_kota))
        form.set(R.id.et_tambah_orangtua_kota, "Bandung")
        form.click(R.id.btn_tambah_orangtua_save)
        assertEquals(required, form.error(R.id.et_tambah_orangtua_pass_ulangi))
        form.set(R.id.et_tambah_orangtua_pass_ulangi, "rahasia2")
        form.click(R.id.btn_tambah_orangtua_save)
        assertEquals("Password belum sama", form.error(R.id.et_tambah_orangtua_pass_ulangi))
        assertEquals(View.GONE, form.findViewById<View>(R.id.ll_progressBar).visibility)
        assertEquals(1, rows("json-list-orangtua-nakes/1").size)
    }

    @Test
    fun nakesFormMarksFirstEmptyFieldAndUnequalPasswords() {
        val (activity, detail) = nakesAccount()
        detail.click(R.id.iv_informasi_user_edit)
        val form = shown<EditNakesFragment>(activity).requireView()
        val required = activity.getString(R.string.field_required)
        form.click(R.id.btn_edit_nakes_save)
        assertEquals(required, form.error(R.id.et_edit_nakes_pass))
        assertNull(form.error(R.id.et_edit_nakes_nama))
        form.set(R.id.et_edit_nakes_email, "")
        form.set(R.id.et_edit_nakes_pass, "nakes456")
        form.set(R.id.et_edit_nakes_pass_ulangi, "nakes456")
        form.click(R.id.btn_edit_nakes_save)
        assertEquals(required, form.error(R.id.et_edit_nakes_email))
        assertNull(form.error(R.id.et_edit_nakes_pass))
        form.set(R.id.et_edit_nakes_email, "nakes@gentop.test")
        form.set(R.id.et_edit_nakes_pass_ulangi, "nakes457")
        form.click(R.id.btn_edit_nakes_save)
        assertEquals("Password belum sama", form.error(R.id.et_edit_nakes_pass_ulangi))
        assertEquals(View.GONE, form.findViewById<View>(R.id.ll_progressBar).visibility)
        assertEquals("Siti Rahmawati", rows("json-view-nakes/1").single()["nama"])
    }
}

/** The newest shown fragment of type T, once its view is there. */
private inline fun <reified T : Fragment> shown(activity: MainActivity): T {
    // The wait is labelled with the class's simple name. Once any fragment of type T has a view,
    // the last T in the manager's list is returned.
    waitFor(T::class.java.simpleName) { activity.supportFragmentManager.fragments.any { it is T && it.view != null } }
    return activity.supportFragmentManager.fragments.last { it is T } as T
}
