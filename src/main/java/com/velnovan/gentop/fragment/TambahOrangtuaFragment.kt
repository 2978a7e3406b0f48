/*
 * Shows a form for two sets of name, usia and pekerjaan fields plus address, contact, location and
 * password, and saves it to the server as a new record or as an update to an existing one. The
 * constructor supplies id_nk, which is sent with every request, and an optional
 * ViewOrangtuaResponseItem. When that item is present, the form is prefilled and saving goes to
 * the update call. onViewCreated wires the toolbar and fields and validates on save, then hands
 * the request bodies to updateOrangtua or insertOrangtua. Those enqueue a DatabaseApi call, show
 * the progress bar while it runs, and on success report an action string and the server message to
 * the callback before going back; refusals and failures show a snackbar on root and keep the form
 * open.
 */
package com.velnovan.gentop.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputLayout
import com.velnovan.gentop.R
import com.velnovan.gentop.helper.SharedPrefs
import com.velnovan.gentop.helper.clearEditTextErrorListener
import com.velnovan.gentop.helper.snackBar
import com.velnovan.gentop.helper.viewVisibility
import com.velnovan.gentop.model.GlobalResponse
import com.velnovan.gentop.model.ViewOrangtuaResponseItem
import com.velnovan.gentop.service.DatabaseApi
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

/**
 * Used as a dialog or screen fragment whose constructor values are read only in onViewCreated and
 * the save calls; id_nk must be non-null by the time a save passes validation, because it is
 * forced with !! there.
 */
class TambahOrangtuaFragment(
    private val id_nk: String?,
    private val dataPassed: ViewOrangtuaResponseItem?,
    private val callback: TambahOrangtuaCallback
    ) : DialogFragment() {

    /**
     * Receives the outcome of a successful save: action is "refreshViewOt" after an update and
     * "refreshList" after an insert, and message is the server's message for that response.
     */
    interface TambahOrangtuaCallback{
        fun tambahOrangtuaCallback(action:String,message:String)
    }

    /**
     * Created in onViewCreated; here it is read only to check whether ID_US_OT is stored, which
     * picks the edit-mode title.
     */
    private lateinit var sharedPrefs: SharedPrefs
    /**
     * Shown while a request is in flight and hidden again when the server refuses or the call
     * fails; it is left visible on success because the screen is closed then.
     */
    private lateinit var progressBar: LinearLayout
    /**
     * The container view, used both as the snackbar anchor and as the context for the failure
     * string, so it must be assigned in onCreateView before any save can run.
     */
    private lateinit var root:ViewGroup

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_tambah_orangtua, container, false)
        // Keeps the parent container for later snackbars; the !! means this expects onCreateView
        // to be called with a container.
        root = container!!
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // SharedPrefs needs a context, which is only available once the fragment is attached, so
        // it is built here instead of at construction.
        sharedPrefs = SharedPrefs(requireContext())

        // The toolbar becomes the host's action bar with an up arrow and no built-in title; the
        // cast assumes the host is an AppCompatActivity.
        val toolbar: Toolbar = view.findViewById(R.id.toolbar_fragment)
        (activity as AppCompatActivity?)!!.setSupportActionBar(toolbar)
        (activity as AppCompatActivity?)!!.supportActionBar?.setDisplayShowTitleEnabled(false)
        (activity as AppCompatActivity?)!!.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The up arrow behaves like the system back action, which is the same way a successful
        // save leaves the form.
        toolbar.setNavigationOnClickListener {
            requireActivity().onBackPressed()
        }

        val toolbarTitle: TextView = view.findViewById(R.id.tv_title_toolbar_fragment)
        // Title for adding a new record; it is replaced below when existing data is passed in.
        toolbarTitle.text = "Tambah Orang Tua"

        val etNama: TextInputLayout = view.findViewById(R.id.et_tambah_orangtua_nama)
        val etUsia: TextInputLayout = view.findViewById(R.id.et_tambah_orangtua_usia)
        val etPekerjaan: TextInputLayout = view.findViewById(R.id.et_tambah_orangtua_pekerjaan)
        val etNama1: TextInputLayout = view.findViewById(R.id.et_tambah_orangtua_nama1)
        val etUsia1: TextInputLayout = view.findViewById(R.id.et_tambah_orangtua_usia1)
        val etPekerjaan1: TextInputLayout = view.findViewById(R.id.et_tambah_orangtua_pekerjaan1)
        val etAlamat: TextInputLayout = view.findViewById(R.id.et_tambah_orangtua_alamat)
        val etEmail: TextInputLayout = view.findViewById(R.id.et_tambah_orangtua_email)
        val etTelp: TextInputLayout = view.findViewById(R.id.et_tambah_orangtua_telpon)
        val etKota: TextInputLayout = view.findViewById(R.id.et_tambah_orangtua_kota)
        val etProvinsi: TextInputLayout = view.findViewById(R.id.et_tambah_orangtua_provinsi)
        val etPass: TextInputLayout = view.findViewById(R.id.et_tambah_orangtua_pass)
        val etPassUlangi: TextInputLayout = view.findViewById(R.id.et_tambah_orangtua_pass_ulangi)
        val btnSave: MaterialButton = view.findViewById(R.id.btn_tambah_orangtua_save)

        progressBar = view.findViewById(R.id.ll_progressBar)

        clearEditTextErrorListener(etNama)
        clearEditTextErrorListener(etEmail)
        clearEditTextErrorListener(etTelp)
        clearEditTextErrorListener(etPass)
        clearEditTextErrorListener(etPassUlangi)
        clearEditTextErrorListener(etUsia)
        clearEditTextErrorListener(etPekerjaan)
        clearEditTextErrorListener(etNama1)
        clearEditTextErrorListener(etUsia1)
        clearEditTextErrorListener(etPekerjaan1)
        clearEditTextErrorListener(etAlamat)

        // Edit mode copies the stored values into the fields; the two password fields are left
        // empty, so an edit cannot be saved until the password is typed twice.
        dataPassed?.let {
            etNama.editText!!.setText(it.nama)
            etUsia.editText!!.setText(it.usia)
            etPekerjaan.editText!!.setText(it.pekerjaan)
            etNama1.editText!!.setText(it.nama1)
            etUsia1.editText!!.setText(it.usia1)
            etPekerjaan1.editText!!.setText(it.pekerjaan1)
            etAlamat.editText!!.setText(it.alamat)
            etEmail.editText!!.setText(it.imel)
            etTelp.editText!!.setText(it.telp)
            etKota.editText!!.setText(it.kota)
            etProvinsi.editText!!.setText(it.provinsi)
            // With ID_US_OT present in shared prefs the form is titled as account editing,
            // otherwise as editing the parents' information.
            if (sharedPrefs.getString("ID_US_OT") != null){
                toolbarTitle.text = "Edit Informasi Akun"
            } else {
                toolbarTitle.text = "Edit Informasi Orang Tua"
            }
        }

        // Checks run top to bottom and stop at the first problem, which gets an error and focus
        // while nothing is sent; for example, with nama filled and usia empty, only the usia field
        // is flagged even if later fields are empty too.
        btnSave.setOnClickListener {
            if (etNama.editText!!.text.isEmpty()){
                etNama.error = requireContext().getString(R.string.field_required)
                etNama.requestFocus()
            } else if (etUsia.editText!!.text.isEmpty()) {
                etUsia.error = requireContext().getString(R.string.field_required)
                etUsia.requestFocus()
            } else if (etPekerjaan.editText!!.text.isEmpty()) {
                etPekerjaan.error = requireContext().getString(R.string.field_required)
                etPekerjaan.requestFocus()
            } else if (etNama1.editText!!.text.isEmpty()) {
                etNama1.error = requireContext().getString(R.string.field_required)
                etNama1.requestFocus()
            } else if (etUsia1.editText!!.text.isEmpty()) {
                etUsia1.error = requireContext().getString(R.string.field_required)
                etUsia1.requestFocus()
            } else if (etPekerjaan1.editText!!.text.isEmpty()) {
                etPekerjaan1.error = requireContext().getString(R.string.field_required)
                etPekerjaan1.requestFocus()
            } else if (etAlamat.editText!!.text.isEmpty()) {
                etAlamat.error = requireContext().getString(R.string.field_required)
                etAlamat.requestFocus()
            } else if (etEmail.editText!!.text.isEmpty()) {
                etEmail.error = requireContext().getString(R.string.field_required)
                etEmail.requestFocus()
            } else if (etTelp.editText!!.text.isEmpty()) {
                etTelp.error = requireContext().getString(R.string.field_required)
                etTelp.requestFocus()
            } else if (etKota.editText!!.text.isEmpty()) {
                etKota.error = requireContext().getString(R.string.field_required)
                etKota.requestFocus()
            } else if (etProvinsi.editText!!.text.isEmpty()) {
                etProvinsi.error = requireContext().getString(R.string.field_required)
                etProvinsi.requestFocus()
            } else if (etPass.editText!!.text.isEmpty()) {
                etPass.error = requireContext().getString(R.string.field_required)
                etPass.requestFocus()
            } else if (etPassUlangi.editText!!.text.isEmpty()) {
                etPassUlangi.error = requireContext().getString(R.string.field_required)
                etPassUlangi.requestFocus()
            } else if ((etPassUlangi.editText!!.text.toString() != etPass.editText!!.text.toString())) {
                etPassUlangi.error = "Password belum sama"
                etPassUlangi.requestFocus()
            } else {
                // Each value becomes a text part with the multipart/form-data media type; this
                // point is reached only after every field is non-empty and both passwords match.
                val inp_id_nk = id_nk!!.toRequestBody("multipart/form-data".toMediaTypeOrNull())
                val inp_nama = etNama.editText!!.text.toString()
                    .toRequestBody("multipart/form-data".toMediaTypeOrNull())
                val inp_usia = etUsia.editText!!.text.toString()
                    .toRequestBody("multipart/form-data".toMediaTypeOrNull())
                val inp_pekerjaan = etPekerjaan.editText!!.text.toString()
                    .toRequestBody("multipart/form-data".toMediaTypeOrNull())
                val inp_nama1 = etNama1.editText!!.text.toString()
                    .toRequestBody("multipart/form-data".toMediaTypeOrNull())
                val inp_usia1 = etUsia1.editText!!.text.toString()
                    .toRequestBody("multipart/form-data".toMediaTypeOrNull())
                val inp_pekerjaan1 = etPekerjaan1.editText!!.text.toString()
                    .toRequestBody("multipart/form-data".toMediaTypeOrNull())
                val inp_alamat = etAlamat.editText!!.text.toString()
                    .toRequestBody("multipart/form-data".toMediaTypeOrNull())
                val inp_email = etEmail.editText!!.text.toString()
                    .toRequestBody("multipart/form-data".toMediaTypeOrNull())
                val inp_telp = etTelp.editText!!.text.toString()
                    .toRequestBody("multipart/form-data".toMediaTypeOrNull())
                val inp_kota = etKota.editText!!.text.toString()
                    .toRequestBody("multipart/form-data".toMediaTypeOrNull())
                val inp_provinsi = etProvinsi.editText!!.text.toString()
                    .toRequestBody("multipart/form-data".toMediaTypeOrNull())
                // Only the first password is sent; the repeated entry exists solely for the match
                // check above.
                val inp_pass = etPass.editText!!.text.toString()
                    .toRequestBody("multipart/form-data".toMediaTypeOrNull())

                // The presence of passed data selects the request: an existing record is updated
                // by its idOt, otherwise a new record is inserted under id_nk.
                if (dataPassed != null) {
                    //updateOrangtua
                    updateOrangtua(
                        dataPassed.idOt,
                        inp_nama,
                        inp_email,
                        inp_telp,
                        inp_kota,
                        inp_provinsi,
                        inp_pass,
                        inp_id_nk,
                        inp_usia,
                        inp_pekerjaan,
                        inp_nama1,
                        inp_usia1,
                        inp_pekerjaan1,
                        inp_alamat
                    )
                } else {
                    //insertDataOrangtua
                    insertOrangtua(
                        inp_id_nk,
                        inp_nama,
                        inp_email,
                        inp_telp,
                        inp_kota,
                        inp_provinsi,
                        inp_pass,
                        inp_usia,
                        inp_pekerjaan,
                        inp_nama1,
                        inp_usia1,
                        inp_pekerjaan1,
                        inp_alamat
                    )
                }
            }
        }


    }

    /**
     * Shows the progress bar, then sends the form together with the record's id_ot through the
     * update endpoint; the parameters arrive in the form's order and are rearranged into the order
     * the API call takes.
     */
    private fun updateOrangtua(
        id_ot:String?,
        inp_nama:RequestBody,
        inp_email:RequestBody,
        inp_telp:RequestBody,
        inp_kota:RequestBody,
        inp_provinsi:RequestBody,
        inp_pass:RequestBody,
        inp_id_nk:RequestBody,
        inp_usia:RequestBody,
        inp_pekerjaan:RequestBody,
        inp_nama1:RequestBody,
        inp_usia1:RequestBody,
        inp_pekerjaan1:RequestBody,
        inp_alamat:RequestBody
    ) {
        viewVisibility(progressBar, true)
        // A service is built for each save; enqueue runs the request in the background, and
        // Retrofit on Android delivers the callbacks on the main thread, so the views can be
        // touched directly there.
        DatabaseApi.create().updateOrangtua(
            id_ot,
            inp_email,
            inp_pass,
            inp_nama,
            inp_telp,
            inp_kota,
            inp_provinsi,
            inp_id_nk,
            inp_id_nk,
            inp_usia,
            inp_pekerjaan,
            inp_nama1,
            inp_usia1,
            inp_pekerjaan1,
            inp_alamat
        ).enqueue(object: Callback<GlobalResponse>{
            override fun onResponse(
                call: Call<GlobalResponse>,
                response: Response<GlobalResponse>
            ) {
                // A null body, such as on an HTTP error status, is handled as a failure.
                if (response.body() != null){
                    // Only a status of exactly true counts as success; false or a missing status
                    // is treated as a refusal and shows the server's message, which is forced
                    // non-null in both branches.
                    if (response.body()!!.status == true){
                        // The caller learns that the viewed record changed before this screen is
                        // left, so it can reload what it shows.
                        callback.tambahOrangtuaCallback("refreshViewOt", response.body()!!.message!!)
                        // Leaves the form after notifying the caller, unless it was left already.
                        // The progress bar is not hidden, since the screen is closed.
                        if (isAdded) requireActivity().onBackPressed()
                    } else {
                        // A refusal keeps the form open with its input intact and hides the
                        // progress bar, so the user can correct the values and press save again.
                        snackBar(root, response.body()!!.message!!)
                        viewVisibility(progressBar, false)
                    }
                } else onFailure(call, HttpException(response))
            }

            // Covers network errors, error statuses and responses that could not be parsed. Either
            // way the user sees one generic connection message.
            override fun onFailure(call: Call<GlobalResponse>, t: Throwable) {
                viewVisibility(progressBar, false)
                // The message comes from a string resource resolved through root's context; the
                // entered values stay in the fields for a retry.
                snackBar(root, root.context.getString(R.string.failed_connection))
            }
        })
    }

    /**
     * Follows the same flow as updateOrangtua but has no record id, sends the insert request, and
     * reports "refreshList" on success.
     */
    private fun insertOrangtua(
        inp_id_nk:RequestBody,
        inp_nama:RequestBody,
        inp_email:RequestBody,
        inp_telp:RequestBody,
        inp_kota:RequestBody,
        inp_provinsi:RequestBody,
        inp_pass:RequestBody,
        inp_usia:RequestBody,
        inp_pekerjaan:RequestBody,
        inp_nama1:RequestBody,
        inp_usia1:RequestBody,
        inp_pekerjaan1:RequestBody,
        inp_alamat:RequestBody,
    ) {
        viewVisibility(progressBar, true)
        // inp_id_nk fills the first two argument positions of the insert call, followed by the
        // form values in the API's order.
        DatabaseApi.create().insertOrangtua(
            inp_id_nk,
            inp_id_nk,
            inp_nama,
            inp_email,
            inp_telp,
            inp_kota,
            inp_provinsi,
            inp_pass,
            inp_usia,
            inp_pekerjaan,
            inp_nama1,
            inp_usia1,
            inp_pekerjaan1,
            inp_alamat
        ).enqueue(object: Callback<GlobalResponse>{
            override fun onResponse(
                call: Call<GlobalResponse>,
                response: Response<GlobalResponse>
            ) {
                if (response.body() != null){
                    // As with the update, success needs a status of exactly true; anything else
                    // falls through to the server message.
                    if (response.body()!!.status == true){
                        // The caller is told to refresh its list and given the server message
                        // before the form closes.
                        callback.tambahOrangtuaCallback("refreshList", response.body()!!.message!!)
                        // The response can arrive after the user has already left; the isAdded
                        // check skips the back action then, since requireActivity would throw on a
                        // detached fragment.
                        if (isAdded) requireActivity().onBackPressed()
                    } else {
                        // The server's refusal message is shown and the progress bar hidden,
                        // leaving the entered data in place for a corrected retry.
                        snackBar(root, response.body()!!.message!!)
                        viewVisibility(progressBar, false)
                    }
                } else onFailure(call, HttpException(response))
            }

            // Reached on network errors and on responses with no body, which onResponse forwards
            // here wrapped in an HttpException; both show the same generic connection message.
            override fun onFailure(call: Call<GlobalResponse>, t: Throwable) {
                viewVisibility(progressBar, false)
                snackBar(root, root.context.getString(R.string.failed_connection))
            }
        })
    }
}
