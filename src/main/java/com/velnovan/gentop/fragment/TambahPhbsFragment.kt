/*
 * Collects ten yes/no answers in a dialog and posts them, together with the id passed in, to the
 * server as multipart text parts. onCreateView inflates the layout and keeps the container for
 * later snackbars. onViewCreated sets up the toolbar, binds the fields through initViews and
 * installs the save handler. The handler checks the fields in a fixed order, turns each answer
 * into a request body and hands them all to insertPhbs, which sends them asynchronously. On a
 * success status the host's AddPhbsCallback gets "refreshView" and the dialog closes; otherwise
 * the progress overlay is hidden and a snackbar shows the server's message or a connection error.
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
 * The constructor takes the id that is sent as the first part and the listener that is told about
 * a successful save.
 */
class TambahPhbsFragment(private val id_an: String?, private val callback:AddPhbsCallback) :
    DialogFragment() {

    /**
     * Overlay shown while the request is in flight; it is hidden again on every outcome except
     * success, where the dialog closes instead.
     */
    private lateinit var progressBar: LinearLayout
    private lateinit var btnSave: Button
    /**
     * Each of the ten fields below holds one answer; their order here matches the validation order
     * and the argument order of insertPhbs.
     */
    private lateinit var etNakes: TextInputLayout
    private lateinit var etAsi: TextInputLayout
    private lateinit var etNimbang: TextInputLayout
    private lateinit var etCuci: TextInputLayout
    private lateinit var etAir: TextInputLayout
    private lateinit var etJamban: TextInputLayout
    private lateinit var etNyamuk: TextInputLayout
    private lateinit var etBuah: TextInputLayout
    private lateinit var etFisik: TextInputLayout
    private lateinit var etRokok: TextInputLayout
    /**
     * Parent container from onCreateView, used as the anchor for every snackbar and as the context
     * source in onFailure.
     */
    private lateinit var root: ViewGroup

    /**
     * Implemented by the host to learn about a finished save; the only action this dialog sends is
     * "refreshView" with the server's message.
     */
    interface AddPhbsCallback {
        fun addPhbsCallback(action: String, message: String)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_tambah_phbs, container, false)
        // Kept so that response handlers, which run after the request returns, still have a view
        // to attach snackbars to.
        root = container!!
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Init toolbar
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar_fragment)
        (activity as AppCompatActivity?)!!.setSupportActionBar(toolbar)
        (activity as AppCompatActivity?)!!.supportActionBar?.setDisplayShowTitleEnabled(false)
        (activity as AppCompatActivity?)!!.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        (activity as AppCompatActivity?)!!.supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close)
        // The close icon set above goes through the activity's back handling, the same route the
        // dialog takes after a successful save.
        toolbar.setNavigationOnClickListener {
            requireActivity().onBackPressed()
        }
        view.findViewById<TextView>(R.id.tv_title_toolbar_fragment).text = "Entri PHBS"

        // Must run before the spinner and listener setup below, since those read the lateinit
        // fields and would throw if they were still unset.
        initViews(view)

        // Set Spinners
        setSpinner(arrayOf("Ya", "Tidak"), etNakes.editText as AutoCompleteTextView, requireContext())
        // Every field gets the same two choices, "Ya" and "Tidak"; whatever text ends up in a
        // field is later sent to the server exactly as it appears.
        setSpinner(arrayOf("Ya", "Tidak"), etAsi.editText as AutoCompleteTextView, requireContext())
        setSpinner(arrayOf("Ya", "Tidak"), etNimbang.editText as AutoCompleteTextView, requireContext())
        setSpinner(arrayOf("Ya", "Tidak"), etCuci.editText as AutoCompleteTextView, requireContext())
        setSpinner(arrayOf("Ya", "Tidak"), etAir.editText as AutoCompleteTextView, requireContext())
        setSpinner(arrayOf("Ya", "Tidak"), etJamban.editText as AutoCompleteTextView, requireContext())
        setSpinner(arrayOf("Ya", "Tidak"), etNyamuk.editText as AutoCompleteTextView, requireContext())
        setSpinner(arrayOf("Ya", "Tidak"), etBuah.editText as AutoCompleteTextView, requireContext())
        setSpinner(arrayOf("Ya", "Tidak"), etFisik.editText as AutoCompleteTextView, requireContext())
        setSpinner(arrayOf("Ya", "Tidak"), etRokok.editText as AutoCompleteTextView, requireContext())

        // Clear Error Text Input Layout
        clearEditTextErrorListener(etNakes)
        clearEditTextErrorListener(etAsi)
        clearEditTextErrorListener(etNimbang)
        clearEditTextErrorListener(etCuci)
        clearEditTextErrorListener(etAir)
        clearEditTextErrorListener(etJamban)
        clearEditTextErrorListener(etNyamuk)
        clearEditTextErrorListener(etBuah)
        clearEditTextErrorListener(etFisik)
        clearEditTextErrorListener(etRokok)

        // Btn Simpan
        btnSave.setOnClickListener {
            // The when stops at the first empty field, so one tap marks at most one error, checked
            // in the order Nakes, Asi, Nimbang, Cuci, Air, Jamban, Nyamuk, Buah, Fisik, Rokok. For
            // example, if Asi and Air are both empty, only Asi is marked and focused. The request
            // goes out only when all ten fields hold text.
            when {
                etNakes.editText!!.text.isEmpty() -> {
                    etNakes.error = this.requireContext().getString(R.string.field_required)
                    etNakes.requestFocus()
                }
                etAsi.editText!!.text.isEmpty() -> {
                    etAsi.error = this.requireContext().getString(R.string.field_required)
                    etAsi.requestFocus()
                }
                etNimbang.editText!!.text.isEmpty() -> {
                    etNimbang.error = this.requireContext().getString(R.string.field_required)
                    etNimbang.requestFocus()
                }
                etCuci.editText!!.text.isEmpty() -> {
                    etCuci.error = this.requireContext().getString(R.string.field_required)
                    etCuci.requestFocus()
                }
                etAir.editText!!.text.isEmpty() -> {
                    etAir.error = this.requireContext().getString(R.string.field_required)
                    etAir.requestFocus()
                }
                etJamban.editText!!.text.isEmpty() -> {
                    etJamban.error = this.requireContext().getString(R.string.field_required)
                    etJamban.requestFocus()
                }
                etNyamuk.editText!!.text.isEmpty() -> {
                    etNyamuk.error = this.requireContext().getString(R.string.field_required)
                    etNyamuk.requestFocus()
                }
                etBuah.editText!!.text.isEmpty() -> {
                    etBuah.error = this.requireContext().getString(R.string.field_required)
                    etBuah.requestFocus()
                }
                etFisik.editText!!.text.isEmpty() -> {
                    etFisik.error = this.requireContext().getString(R.string.field_required)
                    etFisik.requestFocus()
                }
                etRokok.editText!!.text.isEmpty() -> {
                    etRokok.error = this.requireContext().getString(R.string.field_required)
                    etRokok.requestFocus()
                }
                else -> {
                    // Menampilkan Progress Bar
                    viewVisibility(progressBar, true)

                    // Open connection to insert phbs into database
                    val rIdAn = id_an.toString().toRequestBody(
                        "multipart/form-data".toMediaTypeOrNull()
                    )
                    // Each answer, like the id above, becomes a plain text part typed
                    // multipart/form-data; the id goes through toString, so a null id is sent as
                    // the text "null".
                    val rNakes = etNakes.editText!!.text.toString().toRequestBody(
                        "multipart/form-data".toMediaTypeOrNull()
                    )
                    val rAsi = etAsi.editText!!.text.toString().toRequestBody(
                        "multipart/form-data".toMediaTypeOrNull()
                    )
                    val rNimbang = etNimbang.editText!!.text.toString().toRequestBody(
                        "multipart/form-data".toMediaTypeOrNull()
                    )
                    val rCuci = etCuci.editText!!.text.toString().toRequestBody(
                        "multipart/form-data".toMediaTypeOrNull()
                    )
                    val rAir = etAir.editText!!.text.toString().toRequestBody(
                        "multipart/form-data".toMediaTypeOrNull()
                    )
                    val rJamban = etJamban.editText!!.text.toString().toRequestBody(
                        "multipart/form-data".toMediaTypeOrNull()
                    )
                    val rNyamuk = etNyamuk.editText!!.text.toString().toRequestBody(
                        "multipart/form-data".toMediaTypeOrNull()
                    )
                    val rBuah = etBuah.editText!!.text.toString().toRequestBody(
                        "multipart/form-data".toMediaTypeOrNull()
                    )
                    val rFisik = etFisik.editText!!.text.toString().toRequestBody(
                        "multipart/form-data".toMediaTypeOrNull()
                    )
                    val rRokok = etRokok.editText!!.text.toString().toRequestBody(
                        "multipart/form-data".toMediaTypeOrNull()
                    )
                    // The eleven bodies are passed by position, so this order must match both the
                    // parameters of insertPhbs and those of the DatabaseApi call. Since all share
                    // the RequestBody type, swapping two would compile and send answers under the
                    // wrong parts.
                    insertPhbs(rIdAn,rNakes,rAsi,rNimbang,rCuci,rAir,rJamban,rNyamuk,rBuah,rFisik,rRokok)
                }
            }

        }
    }

    /**
     * Binds each lateinit field to its view by id; every id must exist in the inflated layout with
     * a view of the field's type, because the result is assigned to that typed field.
     */
    private fun initViews(view: View) {
        progressBar = view.findViewById(R.id.ll_progressBar)
        btnSave = view.findViewById(R.id.btn_add_phbs_save)
        etNakes = view.findViewById(R.id.et_add_phbs_nakes)
        etAsi = view.findViewById(R.id.et_add_phbs_asi)
        etNimbang = view.findViewById(R.id.et_add_phbs_nimbang)
        etCuci = view.findViewById(R.id.et_add_phbs_cuci)
        etAir = view.findViewById(R.id.et_add_phbs_air)
        etJamban = view.findViewById(R.id.et_add_phbs_jamban)
        etNyamuk = view.findViewById(R.id.et_add_phbs_nyamuk)
        etBuah = view.findViewById(R.id.et_add_phbs_buah)
        etFisik = view.findViewById(R.id.et_add_phbs_fisik)
        etRokok = view.findViewById(R.id.et_add_phbs_rokok)
    }

    /**
     * Sends the eleven parts through DatabaseApi and handles the reply in Retrofit's callback,
     * which on Android runs on the main thread, so views can be changed there directly.
     */
    private fun insertPhbs(
        rIdAn: RequestBody,
        rNakes: RequestBody,
        rAsi: RequestBody,
        rNimbang: RequestBody,
        rCuci: RequestBody,
        rAir: RequestBody,
        rJamban: RequestBody,
        rNyamuk: RequestBody,
        rBuah: RequestBody,
        rFisik: RequestBody,
        rRokok: RequestBody
    ) {
        // enqueue returns at once and the response arrives later, when the fragment may no
        // longer be attached.
        DatabaseApi.create().insertPhbs(
            rIdAn,rNakes,rAsi,rNimbang,rCuci,rAir,rJamban,rNyamuk,rBuah,rFisik,rRokok
        ).enqueue(object : Callback<GlobalResponse> {
            // Success needs both a body and a status of true; a body with any other status shows
            // its message and leaves the form open for another try.
            override fun onResponse(
                call: Call<GlobalResponse>,
                response: Response<GlobalResponse>
            ) {
                // A null body, as on an error status, is handled as a failure.
                if (response.body() != null){
                    // The status is compared with true, so a null status takes the same branch as
                    // false.
                    if (response.body()!!.status == true){
                        // The caller is told to refresh before the dialog is closed through the
                        // activity's back handling, unless it was left already.
                        callback.addPhbsCallback("refreshView", response.body()!!.message!!)
                        if (isAdded) requireActivity().onBackPressed()
                    }else{
                        // The progress overlay is hidden only here and in onFailure; on success it
                        // stays visible while the dialog closes.
                        snackBar(root, response.body()!!.message!!)
                        viewVisibility(progressBar, false)
                    }
                } else onFailure(call, HttpException(response))
            }

            // Reached both for network errors raised by Retrofit and, through the call above, for
            // responses without a body. The throwable is not inspected, so both cases show the
            // same connection-failure message and hide the overlay so the user can retry.
            override fun onFailure(call: Call<GlobalResponse>, t: Throwable) {
                viewVisibility(progressBar, false)
                snackBar(root, root.context.getString(R.string.failed_connection))
            }
        })
    }

}
