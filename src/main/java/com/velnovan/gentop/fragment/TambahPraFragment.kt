/*
 * Collects a five-step pre-assessment form in a dialog fragment and submits it to the server in a
 * single request. The steps are nutrition, caregiving, contact, smoking and other. Each step is a
 * section of dropdown fields, and its save button checks that section's fields in order, then
 * hides the section and reveals the next one. The last button wraps id_an and all twenty field
 * values as multipart RequestBody parts and passes them to insertPra, which enqueues
 * DatabaseApi.insertPra. A status-true reply notifies AddPraCallback and closes the screen; any
 * other outcome shows a snackbar on root and hides the progress bar. All lateinit views are bound
 * in onViewCreated, so every listener and insertPra depend on that method having run first.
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
 * id_an is only ever sent through toString(), so a null id reaches the server as the text "null".
 * The callback receives the result of a successful save.
 */
class TambahPraFragment(private val id_an: String?, private val callback: AddPraCallback) : DialogFragment() {
    /**
     * In this class it is called only from insertPra, with action "refreshView" and the server's
     * message after a status-true reply.
     */
    interface AddPraCallback{
        fun addPraCallback(action: String, message: String)
    }

    /**
     * Holds the container passed to onCreateView, not the inflated layout, and serves as the
     * anchor view and context source for the snackbars in insertPra.
     */
    private lateinit var root: ViewGroup
    /**
     * Shown when the final submit starts and hidden again only on the failure and status-false
     * paths; on success it stays visible because the screen is leaving.
     */
    private lateinit var progressBar: LinearLayout
    /**
     * One save button per section; each validates only its own section's fields before moving on.
     */
    private lateinit var btnSaveNutrisi: Button
    private lateinit var btnSavePengasuhan: Button
    private lateinit var btnSaveKontak: Button
    private lateinit var btnSaveMerokok: Button
    private lateinit var btnSaveLainnya: Button
    /**
     * The five section containers; after onViewCreated only llNutrisi is left visible, and each
     * save button reveals the next one.
     */
    private lateinit var llNutrisi: LinearLayout
    private lateinit var llPengasuhan: LinearLayout
    private lateinit var llKontak: LinearLayout
    private lateinit var llMerokok: LinearLayout
    private lateinit var llLainnya: LinearLayout
    /**
     * Every field is a TextInputLayout whose inner editText is cast to AutoCompleteTextView for
     * the dropdowns, and whose text is read as the submitted value.
     */
    private lateinit var etAsi: TextInputLayout
    private lateinit var etMpasi: TextInputLayout
    private lateinit var etBulan: TextInputLayout
    private lateinit var etJenis: TextInputLayout
    private lateinit var etBentuk: TextInputLayout
    private lateinit var etVitamin: TextInputLayout
    private lateinit var etNutrisi: TextInputLayout
    private lateinit var etBpjs: TextInputLayout
    private lateinit var etPkh: TextInputLayout
    private lateinit var etPengasuh: TextInputLayout
    private lateinit var etAnakke: TextInputLayout
    private lateinit var etKontakibu: TextInputLayout
    private lateinit var etKontakbapak: TextInputLayout
    private lateinit var etKontaklain: TextInputLayout
    private lateinit var etRokokibu: TextInputLayout
    private lateinit var etRokokbapak: TextInputLayout
    private lateinit var etRokoklain: TextInputLayout
    private lateinit var etAirbersih: TextInputLayout
    private lateinit var etJamban: TextInputLayout
    private lateinit var etSanitasi: TextInputLayout

    /**
     * Inflates without attaching (false) and stores the parent container in root; the !! means
     * this fragment must be given a non-null container, or it throws here.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? { return inflater.inflate(R.layout.fragment_tambah_pra, container, false).also { root = container!! } }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        /* SET ACTION BAR */

        val toolbar: Toolbar = view.findViewById(R.id.toolbar_fragment)
        // The cast requires the host to be an AppCompatActivity; any other host throws
        // ClassCastException before the toolbar is set up.
        val activity = activity as AppCompatActivity

        // The fragment's toolbar replaces the activity's action bar; the built-in title is hidden
        // because tvToolbarTitle shows the text, and the up arrow is swapped for a close icon.
        activity.setSupportActionBar(toolbar)
        activity.supportActionBar?.setDisplayShowTitleEnabled(false)
        activity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        activity.supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close)
        // Closing goes through the activity's back press, the same route insertPra takes after a
        // successful save.
        toolbar.setNavigationOnClickListener {
            requireActivity().onBackPressed()
        }

        /* SET VIEW TITLE BAR */

        val tvToolbarTitle: TextView = view.findViewById(R.id.tv_title_toolbar_fragment)
        tvToolbarTitle.text = "Entri Pra Penilaian"

        /* INITIALIZATION */

        progressBar = view.findViewById(R.id.ll_progressBar)

        // The view ids must exist in fragment_tambah_pra, since every later step uses these fields
        // without null checks.
        btnSaveNutrisi = view.findViewById(R.id.btn_add_pra_save_nutrisi)
        btnSavePengasuhan = view.findViewById(R.id.btn_add_pra_save_pengasuhan)
        btnSaveKontak = view.findViewById(R.id.btn_add_pra_save_kontak)
        btnSaveMerokok = view.findViewById(R.id.btn_add_pra_save_merokok)
        btnSaveLainnya = view.findViewById(R.id.btn_add_pra_save_lainnya)

        llNutrisi = view.findViewById(R.id.ll_add_pra_nutrisi)
        llPengasuhan = view.findViewById(R.id.ll_add_pra_pengasuhan)
        llKontak = view.findViewById(R.id.ll_add_pra_kontak)
        llMerokok = view.findViewById(R.id.ll_add_pra_merokok)
        llLainnya = view.findViewById(R.id.ll_add_pra_lainnya)

        etAsi = view.findViewById(R.id.et_add_pra_asi)
        etMpasi = view.findViewById(R.id.et_add_pra_mpasi)
        etBulan = view.findViewById(R.id.et_add_pra_bulan)
        etJenis = view.findViewById(R.id.et_add_pra_jenis)
        etBentuk = view.findViewById(R.id.et_add_pra_bentuk)
        etVitamin = view.findViewById(R.id.et_add_pra_vitamin)
        etNutrisi = view.findViewById(R.id.et_add_pra_nutrisi)
        etBpjs = view.findViewById(R.id.et_add_pra_bpjs)
        etPkh = view.findViewById(R.id.et_add_pra_pkh)
        etPengasuh = view.findViewById(R.id.et_add_pra_pengasuh)
        etAnakke = view.findViewById(R.id.et_add_pra_anakke)
        etKontakibu = view.findViewById(R.id.et_add_pra_kontakibu)
        etKontakbapak = view.findViewById(R.id.et_add_pra_kontakbapak)
        etKontaklain = view.findViewById(R.id.et_add_pra_kontaklain)
        etRokokibu = view.findViewById(R.id.et_add_pra_rokokibu)
        etRokokbapak = view.findViewById(R.id.et_add_pra_rokokbapak)
        etRokoklain = view.findViewById(R.id.et_add_pra_rokoklain)
        etAirbersih = view.findViewById(R.id.et_add_pra_airbersih)
        etJamban = view.findViewById(R.id.et_add_pra_jamban)
        etSanitasi = view.findViewById(R.id.et_add_pra_sanitasi)

        /* SETUP SPINNER */

        setSpinner(arrayOf("ASI", "Campuran", "Susu Formula"), etAsi.editText as AutoCompleteTextView, requireContext())
        setSpinner(arrayOf("Ya", "Tidak"), etMpasi.editText as AutoCompleteTextView, requireContext())
        setSpinner(arrayOf("1 Bulan", "2 Bulan", "3 Bulan", "4 Bulan", "5 Bulan", "6 Bulan"), etBulan.editText as AutoCompleteTextView, requireContext())
        setSpinner(arrayOf("Beras", "Kacang", "Buah", "Sayur", "Lainnya"), etJenis.editText as AutoCompleteTextView, requireContext())
        setSpinner(arrayOf("Bubur", "Lembek", "Cincang"), etBentuk.editText as AutoCompleteTextView, requireContext())
        setSpinner(arrayOf("Ya", "Tidak"), etVitamin.editText as AutoCompleteTextView, requireContext())
        setSpinner(arrayOf("Ya", "Tidak"), etNutrisi.editText as AutoCompleteTextView, requireContext())
        setSpinner(arrayOf("Ya", "Tidak"), etBpjs.editText as AutoCompleteTextView, requireContext())
        setSpinner(arrayOf("Ya", "Tidak"), etPkh.editText as AutoCompleteTextView, requireContext())
        setSpinner(arrayOf("Ibu", "Bapak", "Nenek", "Lainnya"), etPengasuh.editText as AutoCompleteTextView, requireContext())
        // Child order is offered only as the choices "1" through "10".
        setSpinner(arrayOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "10"), etAnakke.editText as AutoCompleteTextView, requireContext())
        setSpinner(arrayOf("Ya", "Tidak"), etKontakibu.editText as AutoCompleteTextView, requireContext())
        setSpinner(arrayOf("Ya", "Tidak"), etKontakbapak.editText as AutoCompleteTextView, requireContext())
        setSpinner(arrayOf("Ya", "Tidak"), etKontaklain.editText as AutoCompleteTextView, requireContext())
        setSpinner(arrayOf("Ya", "Tidak"), etRokokibu.editText as AutoCompleteTextView, requireContext())
        setSpinner(arrayOf("Ya", "Tidak"), etRokokbapak.editText as AutoCompleteTextView, requireContext())
        setSpinner(arrayOf("Ya", "Tidak"), etRokoklain.editText as AutoCompleteTextView, requireContext())
        setSpinner(arrayOf("Mempunyai", "Tidak Mempunyai"), etAirbersih.editText as AutoCompleteTextView, requireContext())
        setSpinner(arrayOf("Mempunyai", "Tidak Mempunyai"), etJamban.editText as AutoCompleteTextView, requireContext())
        setSpinner(arrayOf("Mempunyai", "Tidak Mempunyai"), etSanitasi.editText as AutoCompleteTextView, requireContext())

        /* CLEAR ERROR LISTENER */

        clearEditTextErrorListener(etAsi)
        clearEditTextErrorListener(etMpasi)
        clearEditTextErrorListener(etBulan)
        clearEditTextErrorListener(etJenis)
        clearEditTextErrorListener(etBentuk)
        clearEditTextErrorListener(etVitamin)
        clearEditTextErrorListener(etNutrisi)
        clearEditTextErrorListener(etBpjs)
        clearEditTextErrorListener(etPkh)
        clearEditTextErrorListener(etPengasuh)
        clearEditTextErrorListener(etAnakke)
        clearEditTextErrorListener(etKontakibu)
        clearEditTextErrorListener(etKontakbapak)
        clearEditTextErrorListener(etKontaklain)
        clearEditTextErrorListener(etRokokibu)
        clearEditTextErrorListener(etRokokbapak)
        clearEditTextErrorListener(etRokoklain)
        clearEditTextErrorListener(etAirbersih)
        clearEditTextErrorListener(etJamban)
        clearEditTextErrorListener(etSanitasi)

        /* VIEW VISIBLE SETTING */

        viewVisibility(llPengasuhan, false)
        viewVisibility(llKontak, false)
        viewVisibility(llMerokok, false)
        viewVisibility(llLainnya, false)

        /* SAVE BUTTON ACTION */

        btnSaveNutrisi.setOnClickListener {
            if (etAsi.editText?.text!!.isEmpty()) {
                etAsi.error = requireContext().getString(R.string.field_required)
                etAsi.requestFocus()
            } else if (etMpasi.editText?.text!!.isEmpty()) {
                etMpasi.error = requireContext().getString(R.string.field_required)
                etMpasi.requestFocus()
            } else if (etBulan.editText?.text!!.isEmpty()) {
                etBulan.error = requireContext().getString(R.string.field_required)
                etBulan.requestFocus()
            } else if (etJenis.editText?.text!!.isEmpty()) {
                etJenis.error = requireContext().getString(R.string.field_required)
                etJenis.requestFocus()
            } else if (etBentuk.editText?.text!!.isEmpty()) {
                etBentuk.error = requireContext().getString(R.string.field_required)
                etBentuk.requestFocus()
            } else if (etVitamin.editText?.text!!.isEmpty()) {
                etVitamin.error = requireContext().getString(R.string.field_required)
                etVitamin.requestFocus()
            } else if (etNutrisi.editText?.text!!.isEmpty()) {
                etNutrisi.error = requireContext().getString(R.string.field_required)
                etNutrisi.requestFocus()
            } else {
                // Nothing in this class shows a finished section again, so earlier answers can't
                // be revisited from here, but their fields are still read at the final submit.
                viewVisibility(llNutrisi, false)
                viewVisibility(llPengasuhan, true)
            }
        }

        // Second step: caregiving fields (Bpjs, Pkh, Pengasuh, Anakke), with the same
        // first-empty-field rule as the nutrition step.
        btnSavePengasuhan.setOnClickListener {
            if (etBpjs.editText?.text!!.isEmpty()) {
                etBpjs.error = requireContext().getString(R.string.field_required)
                etBpjs.requestFocus()
            } else if (etPkh.editText?.text!!.isEmpty()) {
                etPkh.error = requireContext().getString(R.string.field_required)
                etPkh.requestFocus()
            } else if (etPengasuh.editText?.text!!.isEmpty()) {
                etPengasuh.error = requireContext().getString(R.string.field_required)
                etPengasuh.requestFocus()
            } else if (etAnakke.editText?.text!!.isEmpty()) {
                etAnakke.error = requireContext().getString(R.string.field_required)
                etAnakke.requestFocus()
            } else {
                viewVisibility(llPengasuhan, false)
                viewVisibility(llKontak, true)
            }
        }

        // Third step: the three contact fields, checked in order.
        btnSaveKontak.setOnClickListener {
            if (etKontakibu.editText?.text!!.isEmpty()) {
                etKontakibu.error = requireContext().getString(R.string.field_required)
                etKontakibu.requestFocus()
            } else if (etKontakbapak.editText?.text!!.isEmpty()) {
                etKontakbapak.error = requireContext().getString(R.string.field_required)
                etKontakbapak.requestFocus()
            } else if (etKontaklain.editText?.text!!.isEmpty()) {
                etKontaklain.error = requireContext().getString(R.string.field_required)
                etKontaklain.requestFocus()
            } else {
                viewVisibility(llKontak, false)
                viewVisibility(llMerokok, true)
            }
        }

        // Fourth step: the three smoking fields, checked in order.
        btnSaveMerokok.setOnClickListener {
            if (etRokokibu.editText?.text!!.isEmpty()) {
                etRokokibu.error = requireContext().getString(R.string.field_required)
                etRokokibu.requestFocus()
            } else if (etRokokbapak.editText?.text!!.isEmpty()) {
                etRokokbapak.error = requireContext().getString(R.string.field_required)
                etRokokbapak.requestFocus()
            } else if (etRokoklain.editText?.text!!.isEmpty()) {
                etRokoklain.error = requireContext().getString(R.string.field_required)
                etRokoklain.requestFocus()
            } else {
                viewVisibility(llMerokok, false)
                viewVisibility(llLainnya, true)
            }
        }

        // Last step: after its three fields pass, all five sections are complete and the whole
        // form is submitted.
        btnSaveLainnya.setOnClickListener {
            if (etAirbersih.editText?.text!!.isEmpty()) {
                etAirbersih.error = requireContext().getString(R.string.field_required)
                etAirbersih.requestFocus()
            } else if (etJamban.editText?.text!!.isEmpty()) {
                etJamban.error = requireContext().getString(R.string.field_required)
                etJamban.requestFocus()
            } else if (etSanitasi.editText?.text!!.isEmpty()) {
                etSanitasi.error = requireContext().getString(R.string.field_required)
                etSanitasi.requestFocus()
            } else {
                // The progress bar goes up before the request is built so it covers the whole
                // network call.
                viewVisibility(progressBar, true)

                // Every value, including the id, becomes a plain text RequestBody typed
                // "multipart/form-data", one part per form field. The id uses toString(), so a
                // null id becomes the four-character string "null".
                val idAnString: RequestBody = id_an.toString().toRequestBody("multipart/form-data".toMediaTypeOrNull())
                val asiString: RequestBody = etAsi.editText!!.text.toString().toRequestBody("multipart/form-data".toMediaTypeOrNull())
                val mpasiString: RequestBody = etMpasi.editText!!.text.toString().toRequestBody("multipart/form-data".toMediaTypeOrNull())
                val bulanString: RequestBody = etBulan.editText!!.text.toString().toRequestBody("multipart/form-data".toMediaTypeOrNull())
                val jenisString: RequestBody = etJenis.editText!!.text.toString().toRequestBody("multipart/form-data".toMediaTypeOrNull())
                val bentukString: RequestBody = etBentuk.editText!!.text.toString().toRequestBody("multipart/form-data".toMediaTypeOrNull())
                val vitaminString: RequestBody = etVitamin.editText!!.text.toString().toRequestBody("multipart/form-data".toMediaTypeOrNull())
                val nutrisiString: RequestBody = etNutrisi.editText!!.text.toString().toRequestBody("multipart/form-data".toMediaTypeOrNull())
                val bpjsString: RequestBody = etBpjs.editText!!.text.toString().toRequestBody("multipart/form-data".toMediaTypeOrNull())
                val pkhString: RequestBody = etPkh.editText!!.text.toString().toRequestBody("multipart/form-data".toMediaTypeOrNull())
                val pengasuhString: RequestBody = etPengasuh.editText!!.text.toString().toRequestBody("multipart/form-data".toMediaTypeOrNull())
                val anakkeString: RequestBody = etAnakke.editText!!.text.toString().toRequestBody("multipart/form-data".toMediaTypeOrNull())
                val kontakibuString: RequestBody = etKontakibu.editText!!.text.toString().toRequestBody("multipart/form-data".toMediaTypeOrNull())
                val kontakbapakString: RequestBody = etKontakbapak.editText!!.text.toString().toRequestBody("multipart/form-data".toMediaTypeOrNull())
                val kontaklainString: RequestBody = etKontaklain.editText!!.text.toString().toRequestBody("multipart/form-data".toMediaTypeOrNull())
                val rokokibuString: RequestBody = etRokokibu.editText!!.text.toString().toRequestBody("multipart/form-data".toMediaTypeOrNull())
                val rokokbapakString: RequestBody = etRokokbapak.editText!!.text.toString().toRequestBody("multipart/form-data".toMediaTypeOrNull())
                val rokoklainString: RequestBody = etRokoklain.editText!!.text.toString().toRequestBody("multipart/form-data".toMediaTypeOrNull())
                val airbersihString: RequestBody = etAirbersih.editText!!.text.toString().toRequestBody("multipart/form-data".toMediaTypeOrNull())
                val jambanString: RequestBody = etJamban.editText!!.text.toString().toRequestBody("multipart/form-data".toMediaTypeOrNull())
                val sanitasiString: RequestBody = etSanitasi.editText!!.text.toString().toRequestBody("multipart/form-data".toMediaTypeOrNull())

                // All 21 arguments share the RequestBody type, so their order must match
                // DatabaseApi.insertPra's parameters exactly; a swapped pair would still compile
                // but send values under the wrong fields.
                insertPra(idAnString, asiString, mpasiString, bulanString, jenisString, bentukString, vitaminString, nutrisiString, bpjsString, pkhString, pengasuhString, anakkeString, kontakibuString, kontakbapakString, kontaklainString, rokokibuString, rokokbapakString, rokoklainString, airbersihString, jambanString, sanitasiString)
            }
        }
    }

    /**
     * Takes the already-encoded parts so that request building stays in the click handler and this
     * method only sends the request and handles the reply.
     */
    private fun insertPra(
        idAnString: RequestBody,
        asiString: RequestBody,
        mpasiString: RequestBody,
        bulanString: RequestBody,
        jenisString: RequestBody,
        bentukString: RequestBody,
        vitaminString: RequestBody,
        nutrisiString: RequestBody,
        bpjsString: RequestBody,
        pkhString: RequestBody,
        pengasuhString: RequestBody,
        anakkeString: RequestBody,
        kontakibuString: RequestBody,
        kontakbapakString: RequestBody,
        kontaklainString: RequestBody,
        rokokibuString: RequestBody,
        rokokbapakString: RequestBody,
        rokoklainString: RequestBody,
        airbersihString: RequestBody,
        jambanString: RequestBody,
        sanitasiString: RequestBody
    ) {
        // The call is enqueued asynchronously, so the click handler returns at once and the result
        // arrives later through the Callback. On Android, Retrofit delivers that callback on the
        // main thread, which is why it can touch views directly.
        DatabaseApi.create().insertPra(idAnString, asiString, mpasiString, bulanString, jenisString, bentukString, vitaminString, nutrisiString, bpjsString, pkhString, pengasuhString, anakkeString, kontakibuString, kontakbapakString, kontaklainString, rokokibuString, rokokbapakString, rokoklainString, airbersihString, jambanString, sanitasiString).enqueue(object : Callback<GlobalResponse> {
            override fun onResponse(call: Call<GlobalResponse>, response: Response<GlobalResponse>) {
                // body() is null when the reply is not successful or could not be converted; that
                // is handled as a failure.
                val globalResponse = response.body()

                // A null body is sent to onFailure wrapped in an HttpException, so that case
                // shares the connection-failure path.
                if (globalResponse != null) {
                    // Only an explicit true counts as success; a false or missing status is
                    // treated as a rejection and goes to the else branch.
                    if (globalResponse.status == true) {
                        // The caller is notified before the screen closes (unless it was left
                        // already), so it can refresh using the server's message. The message must
                        // be present, or the !! throws.
                        callback.addPraCallback("refreshView", globalResponse.message!!)
                        // isAdded guards requireActivity, which would throw once the fragment is
                        // detached; if the user already left during the request, only the callback
                        // runs.
                        if (isAdded) requireActivity().onBackPressed()
                    } else {
                        // A rejection keeps the form on the last section with all values intact,
                        // so the user can tap save again; message must be non-null here too.
                        snackBar(root, globalResponse.message!!)
                        viewVisibility(progressBar, false)
                    }
                } else onFailure(call, HttpException(response))
            }

            // Called for network or conversion errors and error statuses, where there is no server
            // message to show, so a fixed connection-failure text is used instead.
            override fun onFailure(call: Call<GlobalResponse>, t: Throwable) {
                // The form is left unchanged and the progress bar is hidden, so the last save
                // button can be used to retry. The text comes from root's context rather than
                // requireContext, so it doesn't depend on the fragment still being attached.
                viewVisibility(progressBar, false)
                snackBar(root, root.context.getString(R.string.failed_connection))
            }
        })
    }
}
