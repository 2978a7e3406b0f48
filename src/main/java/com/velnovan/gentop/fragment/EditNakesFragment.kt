/*
 * Shows a dialog form for editing account details, prefilled from the item passed in, and sends
 * the edited values to the server as multipart request bodies. onCreateView inflates the layout
 * and keeps the container as the snackbar anchor. onViewCreated sets up the toolbar, fills the
 * fields and wires the save button. On save, the fields are checked one at a time, and only a
 * fully valid form reaches updateNakes, which shows progress and enqueues the request. On success
 * the host is notified through EditNakesCallback before the screen is left.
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
import com.velnovan.gentop.helper.clearEditTextErrorListener
import com.velnovan.gentop.helper.snackBar
import com.velnovan.gentop.helper.viewVisibility
import com.velnovan.gentop.model.GlobalResponse
import com.velnovan.gentop.model.ViewNakesResponseItem
import com.velnovan.gentop.service.DatabaseApi
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

/**
 * id goes unchanged into the update call, dataPassed supplies the initial field values and idUs,
 * and callback is told about a successful save.
 */
class EditNakesFragment(
    private val id: String?,
    private val dataPassed: ViewNakesResponseItem?,
    private val callback: EditNakesCallback
) : DialogFragment() {

    /**
     * Assigned in onViewCreated, so updateNakes only works once the view exists, which the save
     * button guarantees.
     */
    private lateinit var progressBar: LinearLayout
    /**
     * Holds the container from onCreateView and serves as the anchor and context for every
     * snackbar in updateNakes.
     */
    private lateinit var root: ViewGroup

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_edit_nakes, container, false)
        // The !! means this fragment needs a non-null container when its view is created.
        root = container!!
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // toolbar
        val toolbarFragment = view.findViewById<Toolbar>(R.id.toolbar_fragment)
        (activity as AppCompatActivity).setSupportActionBar(toolbarFragment)
        (activity as AppCompatActivity).supportActionBar?.setDisplayShowTitleEnabled(false)
        (activity as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Back navigation here takes the same path the successful save uses in updateNakes.
        toolbarFragment.setNavigationOnClickListener { requireActivity().onBackPressed() }

        // set title toolbar
        val title = view.findViewById<TextView>(R.id.tv_title_toolbar_fragment)
        title.text = "Edit Informasi Akun"

        val etNama = view.findViewById<TextInputLayout>(R.id.et_edit_nakes_nama)
        val etEmail = view.findViewById<TextInputLayout>(R.id.et_edit_nakes_email)
        val etTelp = view.findViewById<TextInputLayout>(R.id.et_edit_nakes_telp)
        val etInstansi = view.findViewById<TextInputLayout>(R.id.et_edit_nakes_instansi)
        val etKota = view.findViewById<TextInputLayout>(R.id.et_edit_nakes_kota)
        val etProvinsi = view.findViewById<TextInputLayout>(R.id.et_edit_nakes_provinsi)
        val etPass = view.findViewById<TextInputLayout>(R.id.et_edit_nakes_pass)
        val etPassUlangi = view.findViewById<TextInputLayout>(R.id.et_edit_nakes_pass_ulangi)
        val btnSave = view.findViewById<MaterialButton>(R.id.btn_edit_nakes_save)
        progressBar = view.findViewById(R.id.ll_progressBar)

        // Only five of the eight layouts are passed here; instansi, kota and provinsi are not.
        clearEditTextErrorListener(etNama)
        clearEditTextErrorListener(etEmail)
        clearEditTextErrorListener(etTelp)
        clearEditTextErrorListener(etPass)
        clearEditTextErrorListener(etPassUlangi)

        // set data to view
        etNama.editText!!.setText(dataPassed!!.nama)
        // dataPassed was asserted non-null on the line above, so it is smart-cast from here on,
        // including inside the save listener. The password fields are never prefilled, so every
        // save needs the password typed twice.
        etEmail.editText!!.setText(dataPassed.imel)
        etTelp.editText!!.setText(dataPassed.telp)
        etInstansi.editText!!.setText(dataPassed.instansi)
        etKota.editText!!.setText(dataPassed.kota)
        etProvinsi.editText!!.setText(dataPassed.provinsi)

        btnSave.setOnClickListener {
            // Branches are tried in order and only the first match runs, so one error appears per
            // press. For example, with email and telp both empty, only email is flagged; after
            // email is filled, the next press flags telp.
            when {
                etNama.editText!!.text.isEmpty() -> {
                    etNama.error = requireContext().getString(R.string.field_required)
                }
                etEmail.editText!!.text.isEmpty() -> {
                    etEmail.error = requireContext().getString(R.string.field_required)
                }
                etTelp.editText!!.text.isEmpty() -> {
                    etTelp.error = requireContext().getString(R.string.field_required)
                }
                etInstansi.editText!!.text.isEmpty() -> {
                    etInstansi.error = requireContext().getString(R.string.field_required)
                }
                etKota.editText!!.text.isEmpty() -> {
                    etKota.error = requireContext().getString(R.string.field_required)
                }
                etProvinsi.editText!!.text.isEmpty() -> {
                    etProvinsi.error = requireContext().getString(R.string.field_required)
                }
                etPass.editText!!.text.isEmpty() -> {
                    etPass.error = requireContext().getString(R.string.field_required)
                }
                etPassUlangi.editText!!.text.isEmpty() -> {
                    etPassUlangi.error = requireContext().getString(R.string.field_required)
                }
                // Reached only when both passwords are non-empty; "abc" against "abd" sets this
                // message and sends nothing.
                etPassUlangi.editText!!.text.toString() != etPass.editText!!.text.toString() -> {
                    etPassUlangi.error = "Password belum sama"
                }
                else -> {
                    // idUs comes from the passed item, not from a field, and must be non-null.
                    // Each value is wrapped as its own RequestBody typed multipart/form-data; the
                    // repeated password is never sent.
                    val idUs = dataPassed.idUs!!.toRequestBody("multipart/form-data".toMediaTypeOrNull())
                    val nama = etNama.editText!!.text.toString().toRequestBody("multipart/form-data".toMediaTypeOrNull())
                    val email = etEmail.editText!!.text.toString().toRequestBody("multipart/form-data".toMediaTypeOrNull())
                    val telp = etTelp.editText!!.text.toString().toRequestBody("multipart/form-data".toMediaTypeOrNull())
                    val instansi = etInstansi.editText!!.text.toString().toRequestBody("multipart/form-data".toMediaTypeOrNull())
                    val kota = etKota.editText!!.text.toString().toRequestBody("multipart/form-data".toMediaTypeOrNull())
                    val provinsi = etProvinsi.editText!!.text.toString().toRequestBody("multipart/form-data".toMediaTypeOrNull())
                    val pass = etPass.editText!!.text.toString().toRequestBody("multipart/form-data".toMediaTypeOrNull())
                    // Arguments go in the order updateNakes declares, which differs from the
                    // form's order; because every part has the same type, reordering would swap
                    // fields without a compile error.
                    updateNakes(id, email, pass, nama, instansi, kota, provinsi, idUs, telp)
                }
            }
        }
    }

    private fun updateNakes(
        id: String?,
        email: RequestBody,
        pass: RequestBody,
        nama: RequestBody,
        instansi: RequestBody,
        kota: RequestBody,
        provinsi: RequestBody,
        idUs: RequestBody,
        telp: RequestBody
    ) {
        // Progress is shown before the call and hidden only on a false status or a failure; on
        // success it stays up while the screen is left.
        viewVisibility(progressBar, true)
        // The call is asynchronous, so this method returns at once and the result arrives later in
        // one of the callbacks below.
        DatabaseApi.create().updateNakes(id, email, pass, nama, instansi, kota, provinsi, idUs, telp)
            .enqueue(object : Callback<GlobalResponse> {
                override fun onResponse(call: Call<GlobalResponse>, response: Response<GlobalResponse>) {
                    // Only a parsed body leads to either branch; a null body, as on an error
                    // status, is handled as a failure.
                    response.body()?.let {
                        if (it.status == true) {
                            // The host is told before the back press, which is skipped when the
                            // screen was left already.
                            callback.editNakesCallback("refreshViewNk", it.message!!)
                            if (isAdded) requireActivity().onBackPressed()
                        } else {
                            // Both branches require a non-null message from the server; here it is
                            // shown and the form stays open for another attempt.
                            snackBar(root, it.message!!)
                            viewVisibility(progressBar, false)
                        }
                    } ?: onFailure(call, HttpException(response))
                }

                // Handles transport errors and, through onResponse, responses with no body; the
                // same generic text is shown whatever t holds.
                override fun onFailure(call: Call<GlobalResponse>, t: Throwable) {
                    viewVisibility(progressBar, false)
                    snackBar(root, root.context.getString(R.string.failed_connection))
                }
            })
    }

    /**
     * The host implements this; this class only ever sends the action "refreshViewNk" together
     * with the server's message.
     */
    interface EditNakesCallback {
        fun editNakesCallback(action: String, message:String)
    }
}
