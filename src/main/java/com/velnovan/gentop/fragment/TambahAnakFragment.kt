/*
 * Shows a form for a child's record and either creates a new record or updates an existing one
 * through DatabaseApi, depending on whether dataPassed is null. In edit mode the fields are filled
 * from dataPassed and Save calls updateAnak with its idAn; otherwise Save calls insertAnak with
 * id_nk and id_ot, which must then be non-null. Each of the two date fields keeps a millisecond
 * value for the picker and a separate string from convertDateToDb for the request; both are locals
 * shared by the click listeners in onViewCreated. After a successful response the caller is told
 * through TambahAnakCallback and the form is closed with a back press; on a rejection or failure a
 * snackbar is shown and the progress overlay is hidden.
 */
package com.velnovan.gentop.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment

import com.google.android.material.button.MaterialButton
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.textfield.TextInputLayout
import com.velnovan.gentop.R
import com.velnovan.gentop.helper.clearEditTextErrorListener
import com.velnovan.gentop.helper.convertDateToDb
import com.velnovan.gentop.helper.convertDateView
import com.velnovan.gentop.helper.setSpinner
import com.velnovan.gentop.helper.snackBar
import com.velnovan.gentop.helper.stringDateToLong
import com.velnovan.gentop.helper.viewVisibility
import com.velnovan.gentop.model.GlobalResponse
import com.velnovan.gentop.model.ViewAnakResponseItem
import com.velnovan.gentop.service.DatabaseApi

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

/**
 * The constructor arguments choose the mode: a non-null dataPassed means editing that record, and
 * a null one means inserting a record whose owner ids come from id_nk and id_ot.
 */
class TambahAnakFragment(
    private val id_nk: String?,
    private val id_ot: String?,
    private val dataPassed: ViewAnakResponseItem?,
    private val callback: TambahAnakCallback
) : DialogFragment() {

    /**
     * Progress overlay shown while a request is running. It is hidden on a rejection or failure,
     * but not on success, because the form is closed then.
     */
    private lateinit var progressBar: LinearLayout
    /**
     * Parent container from onCreateView. It is the anchor for every snackbar and the source of
     * context in onFailure, so it must be set before any request finishes.
     */
    private lateinit var root: ViewGroup

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.fragment_tambah_anak, container, false)
        // Precondition: the fragment is shown inside a container, because a null container throws
        // here. The container is kept, not the inflated view, so snackbars attach to the parent.
        root = container!!
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The activity must be an AppCompatActivity. The toolbar becomes its action bar with the
        // title hidden, because the layout's own TextView shows the title instead.
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar_fragment)
        (activity as AppCompatActivity?)!!.setSupportActionBar(toolbar)
        (activity as AppCompatActivity?)!!.supportActionBar?.setDisplayShowTitleEnabled(false);
        (activity as AppCompatActivity?)!!.supportActionBar?.setDisplayHomeAsUpEnabled(true);

        // The navigation icon uses the same back press that closes the form after a successful
        // save.
        toolbar.setNavigationOnClickListener {
            requireActivity().onBackPressed()
        }

        val title = view.findViewById<TextView>(R.id.tv_title_toolbar_fragment)
        title.text = "Tambah Anak"

        val etTgl = view.findViewById<TextInputLayout>(R.id.et_tambah_anak_entri)
        val etNama = view.findViewById<TextInputLayout>(R.id.et_tambah_anak_nama)
        val etLahir = view.findViewById<TextInputLayout>(R.id.et_tambah_anak_lahir)
        val etKelamin = view.findViewById<TextInputLayout>(R.id.et_tambah_anak_kelamin)
        val etHamil = view.findViewById<TextInputLayout>(R.id.et_tambah_anak_hamil)
        val etBerat = view.findViewById<TextInputLayout>(R.id.et_tambah_anak_berat)
        val etPanjang = view.findViewById<TextInputLayout>(R.id.et_tambah_anak_panjang)
        val etKepala = view.findViewById<TextInputLayout>(R.id.et_tambah_anak_kepala)
        val etPuskesmas = view.findViewById<TextInputLayout>(R.id.et_tambah_anak_puskesmas)
        val etIchc = view.findViewById<TextInputLayout>(R.id.et_tambah_anak_ichc)
        val etKtp = view.findViewById<TextInputLayout>(R.id.et_tambah_anak_ktp)
        val etKohort = view.findViewById<TextInputLayout>(R.id.et_tambah_anak_kohort)
        val etDokter = view.findViewById<TextInputLayout>(R.id.et_tambah_anak_dokter)
        val etNakes1 = view.findViewById<TextInputLayout>(R.id.et_tambah_anak_nakes1)
        val etNakes2 = view.findViewById<TextInputLayout>(R.id.et_tambah_anak_nakes2)
        val etKader = view.findViewById<TextInputLayout>(R.id.et_tambah_anak_kader)
        val btnSave = view.findViewById<MaterialButton>(R.id.btn_tambah_anak_save)
        progressBar = view.findViewById<LinearLayout>(R.id.ll_progressBar)

        // The helper is attached to all sixteen input layouts, the same sixteen fields that the
        // Save handler checks.
        etNama.clearEditTextErrorListener()
        etLahir.clearEditTextErrorListener()
        etKelamin.clearEditTextErrorListener()
        etHamil.clearEditTextErrorListener()
        etBerat.clearEditTextErrorListener()
        etPanjang.clearEditTextErrorListener()
        etKepala.clearEditTextErrorListener()
        etTgl.clearEditTextErrorListener()
        etPuskesmas.clearEditTextErrorListener()
        etIchc.clearEditTextErrorListener()
        etKtp.clearEditTextErrorListener()
        etKohort.clearEditTextErrorListener()
        etDokter.clearEditTextErrorListener()
        etNakes1.clearEditTextErrorListener()
        etNakes2.clearEditTextErrorListener()
        etKader.clearEditTextErrorListener()

        //init param
        var selectedDate: Long? = 0
        // selectedDate (birth) and selectedTgl (entry) hold picker milliseconds, with 0 meaning
        // nothing picked yet. They are locals captured by the listeners below, so they keep their
        // values only while this view exists.
        var selectedTgl: Long? = 0
        // dateToSend and tglToSend are what the request sends, and they start empty. Only the
        // prefill branch and the picker callbacks set them. The Save checks look at the visible
        // date text, not at these strings.
        var dateToSend = ""
        var tglToSend = ""

        // Edit mode: the stored values go into the fields, and the stored date strings are kept as
        // they are, so a date that is not picked again is sent unchanged.
        if (dataPassed != null) {
            // stringDateToLong turns the stored strings into milliseconds, so the pickers open on
            // the saved dates instead of today.
            selectedDate = stringDateToLong(dataPassed.tglLhr)
            selectedTgl = stringDateToLong(dataPassed.tgl)

            // In edit mode tglLhr and tgl must be non-null, or the !! throws while the view is
            // being set up.
            dateToSend = dataPassed.tglLhr!!
            tglToSend = dataPassed.tgl!!

            etTgl.editText!!.setText(convertDateView(selectedTgl))
            etLahir.editText!!.setText(convertDateView(selectedDate))
            // Text fields get the record's strings directly. Sex, set next, shows Perempuan for
            // "0" and Laki-laki for any other value. Passing false to setText keeps the dropdown
            // from filtering on that text.
            etNama.editText!!.setText(dataPassed.nama)

            (etKelamin.editText as AutoCompleteTextView).setText(if (dataPassed.sex == "0") "Perempuan" else "Laki-laki", false)

            etHamil.editText!!.setText(dataPassed.kehamilan)
            etBerat.editText!!.setText(dataPassed.berat)
            etPanjang.editText!!.setText(dataPassed.panjang)
            etKepala.editText!!.setText(dataPassed.kepala)
            etPuskesmas.editText!!.setText(dataPassed.puskesmas)
            etIchc.editText!!.setText(dataPassed.ichc)
            etKtp.editText!!.setText(dataPassed.ktp)
            etKohort.editText!!.setText(dataPassed.kohort)
            etDokter.editText!!.setText(dataPassed.dokter)
            etNakes1.editText!!.setText(dataPassed.nakes1)
            etNakes2.editText!!.setText(dataPassed.nakes2)
            etKader.editText!!.setText(dataPassed.kader)
        }

        // The birth-date field opens a picker instead of being typed. A confirmed pick updates the
        // visible text, the send string and the picker's next starting value.
        etLahir.editText?.setOnClickListener {
            // A value of 0 means nothing is set, so the picker opens on today's date as
            // UTC-midnight milliseconds. In edit mode the prefilled value is used instead.
            if (selectedDate == 0L) {
                selectedDate = MaterialDatePicker.todayInUtcMilliseconds()
            }
            val datePicker = MaterialDatePicker.Builder.datePicker()
                .setTitleText("Pilih Tanggal")
                .setSelection(selectedDate)
                .build()
            // Its tag, "tag1", is different from the entry-date picker's "tag2", so the two
            // dialogs are told apart in the fragment manager.
            datePicker.show(parentFragmentManager, "tag1")
            datePicker.addOnPositiveButtonClickListener {
                // selection is the chosen day in UTC milliseconds. convertDateToDb gives the
                // string sent to the server, and convertDateView gives the text shown in the
                // field.
                selectedDate = datePicker.selection
                dateToSend = convertDateToDb(selectedDate!!)
                etLahir.editText!!.setText(convertDateView(selectedDate!!))
            }
        }

        // The entry-date picker works like the birth-date one, but it updates selectedTgl,
        // tglToSend and etTgl.
        etTgl.editText?.setOnClickListener {
            if (selectedTgl == 0L) {
                selectedTgl = MaterialDatePicker.todayInUtcMilliseconds()
            }
            val datePicker = MaterialDatePicker.Builder.datePicker()
                .setTitleText("Pilih Tanggal")
                .setSelection(selectedTgl)
                .build()
            datePicker.show(parentFragmentManager, "tag2")
            datePicker.addOnPositiveButtonClickListener {
                selectedTgl = datePicker.selection
                tglToSend = convertDateToDb(selectedTgl!!)
                etTgl.editText!!.setText(convertDateView(selectedTgl!!))
            }
        }

        //spinner kelamin
        val kelamin = arrayOf("Laki-laki","Perempuan")
        // The dropdown offers exactly these two labels. The Save handler turns "Perempuan" into
        // "0" and any other text into "1", the reverse of the prefill mapping.
        setSpinner(kelamin, etKelamin.editText as AutoCompleteTextView, requireContext())

        // The checks run in order and stop at the first empty field, which gets the error and the
        // focus; only one error appears per tap. For example, if the name and the weight are both
        // empty, only the name is marked. The request is built only when every check passes.
        btnSave.setOnClickListener {
            when {
                // The check is on character count alone, so a field holding only spaces counts as
                // filled.
                etNama.editText!!.length() == 0 -> {
                    etNama.error = requireContext().getString(R.string.field_required)
                    etNama.requestFocus()
                }
                etLahir.editText!!.length() == 0 -> {
                    etLahir.error = requireContext().getString(R.string.field_required)
                    etLahir.requestFocus()
                }
                etKelamin.editText!!.length() == 0 -> {
                    etKelamin.error = requireContext().getString(R.string.field_required)
                    etKelamin.requestFocus()
                }
                etHamil.editText!!.length() == 0 -> {
                    etHamil.error = requireContext().getString(R.string.field_required)
                    etHamil.requestFocus()
                }
                etBerat.editText!!.length() == 0 -> {
                    etBerat.error = requireContext().getString(R.string.field_required)
                    etBerat.requestFocus()
                }
                etPanjang.editText!!.length() == 0 -> {
                    etPanjang.error = requireContext().getString(R.string.field_required)
                    etPanjang.requestFocus()
                }
                etKepala.editText!!.length() == 0 -> {
                    etKepala.error = requireContext().getString(R.string.field_required)
                    etKepala.requestFocus()
                }
                // The entry date is checked eighth, after the measurement fields. Its error
                // appears only when all earlier fields are filled.
                etTgl.editText!!.length() == 0 -> {
                    etTgl.error = requireContext().getString(R.string.field_required)
                    etTgl.requestFocus()
                }
                etPuskesmas.editText!!.length() == 0 -> {
                    etPuskesmas.error = requireContext().getString(R.string.field_required)
                    etPuskesmas.requestFocus()
                }
                etIchc.editText!!.length() == 0 -> {
                    etIchc.error = requireContext().getString(R.string.field_required)
                    etIchc.requestFocus()
                }
                etKtp.editText!!.length() == 0 -> {
                    etKtp.error = requireContext().getString(R.string.field_required)
                    etKtp.requestFocus()
                }
                etKohort.editText!!.length() == 0 -> {
                    etKohort.error = requireContext().getString(R.string.field_required)
                    etKohort.requestFocus()
                }
                etDokter.editText!!.length() == 0 -> {
                    etDokter.error = requireContext().getString(R.string.field_required)
                    etDokter.requestFocus()
                }
                etNakes1.editText!!.length() == 0 -> {
                    etNakes1.error = requireContext().getString(R.string.field_required)
                    etNakes1.requestFocus()
                }
                etNakes2.editText!!.length() == 0 -> {
                    etNakes2.error = requireContext().getString(R.string.field_required)
                    etNakes2.requestFocus()
                }
                etKader.editText!!.length() == 0 -> {
                    etKader.error = requireContext().getString(R.string.field_required)
                    etKader.requestFocus()
                }
                else -> {
                    // Each value becomes a RequestBody with the multipart/form-data media type,
                    // one body for each form part the API call takes.
                    val nama: RequestBody = etNama.editText!!.text.toString().toRequestBody("multipart/form-data".toMediaTypeOrNull())
                    // The dates come from the send strings, not the visible text, so the server
                    // gets the convertDateToDb format and not the display format.
                    val tgl: RequestBody = tglToSend.toRequestBody("multipart/form-data".toMediaTypeOrNull())
                    val lahir: RequestBody = dateToSend.toRequestBody("multipart/form-data".toMediaTypeOrNull())
                    // The dropdown label is mapped back to the stored code, "0" for Perempuan and
                    // "1" for anything else, matching the prefill mapping.
                    val kelamin: RequestBody = (if (etKelamin.editText!!.text.toString() == "Perempuan") "0" else "1").toRequestBody("multipart/form-data".toMediaTypeOrNull())
                    val hamil: RequestBody = etHamil.editText!!.text.toString().toRequestBody("multipart/form-data".toMediaTypeOrNull())
                    val berat: RequestBody = etBerat.editText!!.text.toString().toRequestBody("multipart/form-data".toMediaTypeOrNull())
                    val panjang: RequestBody = etPanjang.editText!!.text.toString().toRequestBody("multipart/form-data".toMediaTypeOrNull())
                    val kepala: RequestBody = etKepala.editText!!.text.toString().toRequestBody("multipart/form-data".toMediaTypeOrNull())
                    val puskesmas: RequestBody = etPuskesmas.editText!!.text.toString().toRequestBody("multipart/form-data".toMediaTypeOrNull())
                    val ichc: RequestBody = etIchc.editText!!.text.toString().toRequestBody("multipart/form-data".toMediaTypeOrNull())
                    val ktp: RequestBody = etKtp.editText!!.text.toString().toRequestBody("multipart/form-data".toMediaTypeOrNull())
                    val kohort: RequestBody = etKohort.editText!!.text.toString().toRequestBody("multipart/form-data".toMediaTypeOrNull())
                    val dokter: RequestBody = etDokter.editText!!.text.toString().toRequestBody("multipart/form-data".toMediaTypeOrNull())
                    val nakes1: RequestBody = etNakes1.editText!!.text.toString().toRequestBody("multipart/form-data".toMediaTypeOrNull())
                    val nakes2: RequestBody = etNakes2.editText!!.text.toString().toRequestBody("multipart/form-data".toMediaTypeOrNull())
                    val kader: RequestBody = etKader.editText!!.text.toString().toRequestBody("multipart/form-data".toMediaTypeOrNull())

                    // The mode chosen by the constructor decides here between updating the
                    // record's idAn and inserting a new record under the two owner ids.
                    if (dataPassed != null) {
                        updateAnak(dataPassed.idAn, tgl, nama, lahir, kelamin, hamil, berat, panjang, kepala, puskesmas, ichc, ktp, kohort, dokter, nakes1, nakes2, kader)
                    } else {
                        // These locals shadow the constructor properties. In insert mode both ids
                        // must be non-null, or the !! throws before any request is made.
                        val id_nk: RequestBody = id_nk!!.toRequestBody("multipart/form-data".toMediaTypeOrNull())
                        val id_ot: RequestBody = id_ot!!.toRequestBody("multipart/form-data".toMediaTypeOrNull())
                        insertAnak(id_nk, id_ot, tgl, nama, lahir, kelamin, hamil, berat, panjang, kepala, puskesmas, ichc, ktp, kohort, dokter, nakes1, nakes2, kader)
                    }
                }
            }
        }
    }

    /**
     * Shows the overlay and sends the update asynchronously. On Android, Retrofit runs the
     * callbacks on the main thread, so they may change views directly.
     */
    private fun updateAnak(
        idAnak: String?, tgl: RequestBody, nama: RequestBody, lahir: RequestBody, kelamin: RequestBody,
        hamil: RequestBody, berat: RequestBody, panjang: RequestBody, kepala: RequestBody, puskesmas: RequestBody,
        ichc: RequestBody, ktp: RequestBody, kohort: RequestBody, dokter: RequestBody, nakes1: RequestBody,
        nakes2: RequestBody, kader: RequestBody
    ) {
        progressBar.viewVisibility(true)
        // Arguments are positional and must stay in the order of the API method's parameters.
        // Swapping two RequestBody values still compiles but sends them under the wrong parts.
        DatabaseApi.create().updateAnak(
            idAnak, tgl, nama, lahir, kelamin, hamil, berat, panjang, kepala, puskesmas, ichc,
            ktp, kohort, dokter, nakes1, nakes2, kader
        ).enqueue(object : Callback<GlobalResponse> {
            override fun onResponse(call: Call<GlobalResponse>, response: Response<GlobalResponse>) {
                // A null body, as with a non-2xx status, is handled as a failure.
                if (response.body() != null) {
                    // A null status counts as a rejection, like false.
                    if (response.body()!!.status == true) {
                        // "refreshView" tells the caller that an existing record changed; the
                        // insert path sends "refreshList" instead. The server message must be
                        // non-null here.
                        callback.tambahAnakCallback("refreshView", response.body()!!.message!!)
                        // The back press closes this form after the caller has been notified,
                        // unless it was left already.
                        if (isAdded) requireActivity().onBackPressed()
                    } else {
                        // On a rejection the server's message is shown and the overlay is hidden,
                        // so the user can correct the fields and save again.
                        root.snackBar(response.body()!!.message!!)
                        progressBar.viewVisibility(false)
                    }
                } else onFailure(call, HttpException(response))
            }

            // Transport failures and error statuses reach here; server-side rejections arrive
            // through onResponse.
            override fun onFailure(call: Call<GlobalResponse>, t: Throwable) {
                // onFailure is also called directly from onResponse, with an HttpException
                // wrapping an empty-body response. Every case shows the same connection message,
                // and the throwable itself is not shown.
                progressBar.viewVisibility(false)
                root.snackBar(root.context.getString(R.string.failed_connection))
            }
        })
    }

    /**
     * Mirrors updateAnak, except that it sends the two owner ids before the form parts and reports
     * "refreshList" on success.
     */
    private fun insertAnak(
        idNakes: RequestBody, idOrtu: RequestBody, tgl: RequestBody, nama: RequestBody,
        lahir: RequestBody, kelamin: RequestBody, hamil: RequestBody, berat: RequestBody,
        panjang: RequestBody, kepala: RequestBody, puskesmas: RequestBody, ichc: RequestBody,
        ktp: RequestBody, kohort: RequestBody, dokter: RequestBody, nakes1: RequestBody,
        nakes2: RequestBody, kader: RequestBody
    ) {
        progressBar.viewVisibility(true)
        DatabaseApi.create().insertAnak(
            idNakes, idOrtu, tgl, nama, lahir, kelamin, hamil, berat, panjang, kepala,
            puskesmas, ichc, ktp, kohort, dokter, nakes1, nakes2, kader
        ).enqueue(object : Callback<GlobalResponse> {
            // The response is checked in the same order as in updateAnak: body present, then
            // status true, then the message is used.
            override fun onResponse(call: Call<GlobalResponse>, response: Response<GlobalResponse>) {
                // A null body, as with a non-2xx status, is handled as a failure.
                if (response.body() != null) {
                    if (response.body()!!.status == true) {
                        // The caller hears about the insert before the form closes, and the
                        // message must be non-null.
                        callback.tambahAnakCallback("refreshList", response.body()!!.message!!)
                        // The back press runs only while the fragment is still attached, because
                        // requireActivity throws once it is detached.
                        if (isAdded) requireActivity().onBackPressed()
                    } else {
                        // On a rejection the form stays open with its entries, and the overlay is
                        // hidden so the user can tap Save again.
                        root.snackBar(response.body()!!.message!!)
                        progressBar.viewVisibility(false)
                    }
                } else onFailure(call, HttpException(response))
            }

            override fun onFailure(call: Call<GlobalResponse>, t: Throwable) {
                // This handles transport errors and the wrapped empty-body responses, which all
                // share one connection message.
                progressBar.viewVisibility(false)
                root.snackBar(root.context.getString(R.string.failed_connection))
            }
        })
    }

    /**
     * Implemented by the caller to hear about a successful save. It gets the action string,
     * "refreshView" or "refreshList", and the server's message.
     */
    interface TambahAnakCallback {
        fun tambahAnakCallback(action: String, message: String)
    }

}
