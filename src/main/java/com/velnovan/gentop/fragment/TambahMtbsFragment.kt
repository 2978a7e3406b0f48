/*
 * Collects one MTBS entry for a record and posts it to the server. Seven answers are picked from a
 * Ya/Tidak drop-down, and the doctor's name is typed in. onCreateView inflates the layout and
 * keeps the parent container. onViewCreated then wires the toolbar, the drop-downs and the save
 * button. A click checks the fields in a fixed order and, only when all are filled, builds the
 * request parts and calls insertMtbs. That call reports success to the host through
 * AddMtbsCallback, and a failure shows a snackbar on the container held in root.
 */
package com.velnovan.gentop.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import com.google.android.material.textfield.TextInputLayout
import com.velnovan.gentop.R
import com.velnovan.gentop.helper.clearEditTextErrorListener
import com.velnovan.gentop.helper.setSpinner
import com.velnovan.gentop.helper.snackBar
import com.velnovan.gentop.helper.viewVisibility
import com.velnovan.gentop.model.GlobalResponse
import com.velnovan.gentop.service.DatabaseApi
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

/**
 * id_an names the record the entry belongs to and is sent as the first part. callback is the host
 * that is told to refresh after a successful save.
 */
class TambahMtbsFragment(private val id_an: String?, private val callback: AddMtbsCallback) : DialogFragment() {

    private lateinit var progressBar : LinearLayout
    private lateinit var btnSave : Button
    private lateinit var etDitanya : TextInputLayout
    private lateinit var etDilihat : TextInputLayout
    private lateinit var etDidengar : TextInputLayout
    private lateinit var etDiraba : TextInputLayout
    private lateinit var etPemeriksaan : TextInputLayout
    private lateinit var etPengobatan : TextInputLayout
    private lateinit var etKonseling : TextInputLayout
    private lateinit var etDokter : TextInputLayout
    /**
     * This is the parent container taken in onCreateView, used as the anchor for every snackbar
     * shown by the request callbacks.
     */
    private lateinit var root : ViewGroup

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_tambah_mtbs, container, false)
        // The container is kept so insertMtbs can show snackbars later, and the !! requires the
        // fragment to be placed into a parent view.
        root = container!!
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Toolbar
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar_fragment)
        (activity as AppCompatActivity).setSupportActionBar(toolbar)
        (activity as AppCompatActivity).supportActionBar?.setDisplayShowTitleEnabled(false)
        (activity as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)
        (activity as AppCompatActivity).supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close)
        // Close goes through the activity's back press, the same path used to leave after a
        // successful save.
        toolbar.setNavigationOnClickListener {
            requireActivity().onBackPressed()
        }
        val title = view.findViewById<TextView>(R.id.tv_title_toolbar_fragment)
        title.text = "Entri MTBS"

        // Init variable
        progressBar = view.findViewById(R.id.ll_progressBar)
        btnSave = view.findViewById(R.id.btn_add_mtbs_save)
        etDitanya = view.findViewById(R.id.et_add_mtbs_ditanya)
        etDilihat = view.findViewById(R.id.et_add_mtbs_dilihat)
        etDidengar = view.findViewById(R.id.et_add_mtbs_didengar)
        etDiraba = view.findViewById(R.id.et_add_mtbs_diraba)
        etPemeriksaan = view.findViewById(R.id.et_add_mtbs_pemeriksaan)
        etPengobatan = view.findViewById(R.id.et_add_mtbs_pengobatan)
        etKonseling = view.findViewById(R.id.et_add_mtbs_konseling)
        etDokter = view.findViewById(R.id.et_add_mtbs_dokter)

        // Spinner
        setSpinner(arrayOf("Ya", "Tidak"), etDitanya.editText as AutoCompleteTextView, requireContext())
        setSpinner(arrayOf("Ya", "Tidak"), etDilihat.editText as AutoCompleteTextView, requireContext())
        setSpinner(arrayOf("Ya", "Tidak"), etDidengar.editText as AutoCompleteTextView, requireContext())
        setSpinner(arrayOf("Ya", "Tidak"), etDiraba.editText as AutoCompleteTextView, requireContext())
        setSpinner(arrayOf("Ya", "Tidak"), etPemeriksaan.editText as AutoCompleteTextView, requireContext())
        setSpinner(arrayOf("Ya", "Tidak"), etPengobatan.editText as AutoCompleteTextView, requireContext())
        setSpinner(arrayOf("Ya", "Tidak"), etKonseling.editText as AutoCompleteTextView, requireContext())

        // Clear EditText error listener
        clearEditTextErrorListener(etDitanya)
        clearEditTextErrorListener(etDilihat)
        clearEditTextErrorListener(etDidengar)
        clearEditTextErrorListener(etDiraba)
        clearEditTextErrorListener(etPemeriksaan)
        clearEditTextErrorListener(etPengobatan)
        clearEditTextErrorListener(etKonseling)
        clearEditTextErrorListener(etDokter)

        // Save button
        btnSave.setOnClickListener {
            // Fields are checked top to bottom, and only the first empty one is flagged and
            // focused. For example, with both Dilihat and Diraba empty, one click marks Dilihat
            // only. The next click, after Dilihat is filled, marks Diraba.
            if (etDitanya.editText!!.text.isEmpty()){
                etDitanya.error = requireContext().getString(R.string.field_required)
                etDitanya.requestFocus()
            } else if (etDilihat.editText!!.text.isEmpty()){
                etDilihat.error = requireContext().getString(R.string.field_required)
                etDilihat.requestFocus()
            } else if (etDidengar.editText!!.text.isEmpty()){
                etDidengar.error = requireContext().getString(R.string.field_required)
                etDidengar.requestFocus()
            } else if (etDiraba.editText!!.text.isEmpty()){
                etDiraba.error = requireContext().getString(R.string.field_required)
                etDiraba.requestFocus()
            } else if (etPemeriksaan.editText!!.text.isEmpty()){
                etPemeriksaan.error = requireContext().getString(R.string.field_required)
                etPemeriksaan.requestFocus()
            } else if (etPengobatan.editText!!.text.isEmpty()){
                etPengobatan.error = requireContext().getString(R.string.field_required)
                etPengobatan.requestFocus()
            } else if (etKonseling.editText!!.text.isEmpty()){
                etKonseling.error = requireContext().getString(R.string.field_required)
                etKonseling.requestFocus()
            } else if (etDokter.editText!!.text.isEmpty()){
                etDokter.error = requireContext().getString(R.string.field_required)
                etDokter.requestFocus()
            } else {
                // The progress overlay goes up before the parts are built. From here only
                // insertMtbs's failure paths hide it again.
                viewVisibility(progressBar, true)
                // Every value, the record id included, becomes a plain text part with the same
                // multipart/form-data media type. They are passed in the order insertMtbs forwards
                // them to the API.
                val idAn = id_an.toString().toRequestBody("multipart/form-data".toMediaTypeOrNull())
                val ditanya = etDitanya.editText!!.text.toString().toRequestBody("multipart/form-data".toMediaTypeOrNull())
                val dilihat = etDilihat.editText!!.text.toString().toRequestBody("multipart/form-data".toMediaTypeOrNull())
                val didengar = etDidengar.editText!!.text.toString().toRequestBody("multipart/form-data".toMediaTypeOrNull())
                val diraba = etDiraba.editText!!.text.toString().toRequestBody("multipart/form-data".toMediaTypeOrNull())
                val pemeriksaan = etPemeriksaan.editText!!.text.toString().toRequestBody("multipart/form-data".toMediaTypeOrNull())
                val pengobatan = etPengobatan.editText!!.text.toString().toRequestBody("multipart/form-data".toMediaTypeOrNull())
                val konseling = etKonseling.editText!!.text.toString().toRequestBody("multipart/form-data".toMediaTypeOrNull())
                val dokter = etDokter.editText!!.text.toString().toRequestBody("multipart/form-data".toMediaTypeOrNull())
                insertMtbs(idAn, ditanya, dilihat, didengar, diraba, pemeriksaan, pengobatan, konseling, dokter)
            }
        }
    }

    /**
     * Sends the nine parts in one asynchronous call. Retrofit on Android delivers the result to
     * onResponse or onFailure on the main thread, so the callbacks may touch the views directly.
     */
    private fun insertMtbs(
        idAn: RequestBody,
        ditanya: RequestBody,
        dilihat: RequestBody,
        didengar: RequestBody,
        diraba: RequestBody,
        pemeriksaan: RequestBody,
        pengobatan: RequestBody,
        konseling: RequestBody,
        dokter: RequestBody
        ) {
        DatabaseApi.create().insertMtbs(idAn, ditanya, dilihat, didengar, diraba, pemeriksaan, pengobatan, konseling, dokter).enqueue(object : Callback<GlobalResponse> {
            override fun onResponse(call: Call<GlobalResponse>, response: Response<GlobalResponse>) {
                // A reply without a parsed body is handed to onFailure wrapped as an
                // HttpException, so it ends in the same generic connection message as a network
                // error.
                if (response.body() != null)
                    // The server's status flag decides the outcome. A false status keeps the form
                    // open with its values and shows the server's own message instead of the
                    // generic one.
                    if (response.body()!!.status == true){
                        // The host is told to refresh with the server's message before this screen
                        // is closed by the back press, unless it was left already. The progress bar
                        // is not hidden here because the screen goes away.
                        callback.addMtbsCallback("refreshView", response.body()!!.message!!)
                        if (isAdded) requireActivity().onBackPressed()
                    }
                    else {
                        snackBar(root, response.body()!!.message!!)
                        viewVisibility(progressBar, false)
                    }
                else onFailure(call, HttpException(response))
            }

            // A network or parsing failure, or an error status, shows a generic connection
            // message. The form stays filled so the save can be retried.
            override fun onFailure(call: Call<GlobalResponse>, t: Throwable) {
                viewVisibility(progressBar, false)
                snackBar(root, root.context.getString(R.string.failed_connection))
            }
        })
    }

    /**
     * Implemented by the host screen. This fragment only ever sends the action refreshView,
     * together with the server's success message.
     */
    interface AddMtbsCallback {
        fun addMtbsCallback(action: String, message: String)
    }

}
