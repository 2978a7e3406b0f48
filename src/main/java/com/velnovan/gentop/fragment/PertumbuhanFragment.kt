/*
 * Shows the records for one id_an fetched from the server and lets the user add a record through a
 * dialog. onViewCreated sets up the RecyclerView, loads the list through listPertumbuhan and wires
 * the add icon to build the dialog. The dialog's save button checks the four fields and passes
 * them as multipart parts to insertPertumbuhan. A successful insert reloads the list after a short
 * delay, and the adapter can also ask for a reload through its callback. Both network calls are
 * asynchronous, and their callbacks either replace the adapter or show a snackbar on root.
 */
package com.velnovan.gentop.fragment

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputLayout
import com.velnovan.gentop.R
import com.velnovan.gentop.adapter.ListPertumbuhanAdapter
import com.velnovan.gentop.helper.clearEditTextErrorListener
import com.velnovan.gentop.helper.convertDateToDb
import com.velnovan.gentop.helper.convertDateView
import com.velnovan.gentop.helper.snackBar
import com.velnovan.gentop.model.GlobalResponse
import com.velnovan.gentop.model.ListPertumbuhanResponse
import com.velnovan.gentop.service.DatabaseApi
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * id_an goes straight into the list request even when it is null, but saving a record unwraps it
 * with !!, so a null id_an makes the save click throw.
 */
class PertumbuhanFragment(private val id_an: String?) : Fragment(),
    ListPertumbuhanAdapter.ListPertumbuhanAdapterCallback {

    private lateinit var recyclerView: RecyclerView
    /**
     * Holds the container given to onCreateView. It is the parent for inflating the dialog and the
     * anchor for every snackbar, so it must be set before any network callback runs.
     */
    lateinit var root: ViewGroup

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // This throws if the fragment is added without a container view.
        root = container!!
        return inflater.inflate(R.layout.fragment_pertumbuhan, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        recyclerView = view.findViewById(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())

        // This runs after recyclerView is initialised because the response callback assigns
        // recyclerView.adapter.
        listPertumbuhan()

        view.findViewById<ImageView>(R.id.iv_pertumbuhan_add).setOnClickListener {
            val dialogView = LayoutInflater.from(view.context).inflate(
                R.layout.dialog_tambah_pertumbuhan,
                root, false
            )
            // A value of 0L means no date has been picked yet. The first click replaces it with
            // today's UTC midnight so the picker opens on today, and later clicks reopen on the
            // last confirmed date. dateToSend stays empty until a date is confirmed.
            var selectedDate: Long? = 0L
            var dateToSend = ""
            val etTgl = dialogView.findViewById<TextInputLayout>(R.id.et_tambah_pertumbuhan_tgl)
            etTgl.editText?.setOnClickListener {
                if (selectedDate == 0L) {
                    selectedDate = MaterialDatePicker.todayInUtcMilliseconds()
                }
                // A new picker is built on every click, so positive-button listeners never pile up
                // on one instance.
                val datePicker = MaterialDatePicker.Builder.datePicker()
                    .setTitleText("Pilih Tanggal")
                    .setSelection(selectedDate)
                    .build()
                datePicker.show(parentFragmentManager, "tag")
                datePicker.addOnPositiveButtonClickListener {
                    selectedDate = datePicker.selection
                    // The same millisecond value yields two strings: the database format that is
                    // sent to the server and the view format that is shown in the field.
                    dateToSend = convertDateToDb(selectedDate!!)
                    etTgl.editText!!.setText(convertDateView(selectedDate!!))
                }
            }

            val etPanjang =
                dialogView.findViewById<TextInputLayout>(R.id.et_tambah_pertumbuhan_panjang)
            val etBerat = dialogView.findViewById<TextInputLayout>(R.id.et_tambah_pertumbuhan_berat)
            val etKepala =
                dialogView.findViewById<TextInputLayout>(R.id.et_tambah_pertumbuhan_kepala)
            val dialog = MaterialAlertDialogBuilder(
                view.context
            ).setView(dialogView).show()
            clearEditTextErrorListener(etTgl)
            clearEditTextErrorListener(etPanjang)
            clearEditTextErrorListener(etBerat)
            clearEditTextErrorListener(etKepala)

            val llSave = dialogView.findViewById<LinearLayout>(R.id.ll_tambah_pertumbuhan_save)
            // The fields are checked in order: date, length, weight, head. Only the first empty
            // one gets an error on each click. For example, if the date and weight are both empty,
            // only the date shows an error until it is filled.
            llSave.setOnClickListener {
                if (etTgl.editText!!.text.isEmpty()) {
                    etTgl.error = requireContext().getString(R.string.field_required)
                } else if (etPanjang.editText!!.text.isEmpty()) {
                    etPanjang.error = requireContext().getString(R.string.field_required)
                } else if (etBerat.editText!!.text.isEmpty()) {
                    etBerat.error = requireContext().getString(R.string.field_required)
                } else if (etKepala.editText!!.text.isEmpty()) {
                    etKepala.error = requireContext().getString(R.string.field_required)
                } else {
                    // The weight is passed before the length because that is insertPertumbuhan's
                    // parameter order. Each value is sent as a text part with the
                    // multipart/form-data media type.
                    insertPertumbuhan(
                        id_an!!.toRequestBody("multipart/form-data".toMediaTypeOrNull()),
                        dateToSend.toRequestBody("multipart/form-data".toMediaTypeOrNull()),
                        etBerat.editText!!.text.toString()
                            .toRequestBody("multipart/form-data".toMediaTypeOrNull()),
                        etPanjang.editText!!.text.toString()
                            .toRequestBody("multipart/form-data".toMediaTypeOrNull()),
                        etKepala.editText!!.text.toString()
                            .toRequestBody("multipart/form-data".toMediaTypeOrNull()),
                        dialog
                    )
                }
            }
        }
    }

    /**
     * Each successful response installs a new adapter rather than updating the existing one.
     */
    fun listPertumbuhan() {
        val call = DatabaseApi.create().listPertumbuhan(id_an)
        call.enqueue(object : Callback<ListPertumbuhanResponse> {
            override fun onResponse(
                call: Call<ListPertumbuhanResponse>,
                response: Response<ListPertumbuhanResponse>
            ) {
                val data = response.body()
                if (data != null) {
                    // A status that is not true installs an empty list, which clears any stale
                    // rows. A null body leaves the current adapter unchanged.
                    if (data.status == true)
                        recyclerView.adapter =
                            ListPertumbuhanAdapter(
                                data.data,
                                this@PertumbuhanFragment
                            )
                    else
                        recyclerView.adapter =
                            ListPertumbuhanAdapter(
                                arrayListOf(),
                                this@PertumbuhanFragment
                            )
                }
            }

            // A connection failure only shows a snackbar, and the displayed list is kept.
            override fun onFailure(call: Call<ListPertumbuhanResponse>, t: Throwable) {
                root.snackBar(root.context.getString(R.string.failed_connection))
            }
        })
    }

    private fun insertPertumbuhan(
        idAn: RequestBody,
        tgl: RequestBody,
        berat: RequestBody,
        panjang: RequestBody,
        kepala: RequestBody,
        dialog: AlertDialog
    ) {
        val call = DatabaseApi.create().insertPertumbuhan(
            idAn, tgl, berat, panjang, kepala
        )
        call.enqueue(object : Callback<GlobalResponse> {
            override fun onResponse(
                call: Call<GlobalResponse>,
                response: Response<GlobalResponse>
            ) {
                val data = response.body()
                // If the body is null, the dialog stays open so the user can save again. message
                // is unwrapped with !!, so a body without a message throws here.
                if (data != null) {
                    dialog.dismiss()
                    root.snackBar(data.message!!)
                    if (data.status == true) {
                        // The list is reloaded 100 ms later on the main thread, and only when the
                        // server reports success.
                        val handler = Handler(Looper.getMainLooper())
                        handler.postDelayed(
                            {
                                listPertumbuhan()
                            },
                            100 // value in milliseconds
                        )
                    }
                }
            }

            override fun onFailure(call: Call<GlobalResponse>, t: Throwable) {
                root.snackBar(root.context.getString(R.string.failed_connection))
            }
        })
    }

    /**
     * This reloads the whole list from the server whenever the adapter invokes this callback.
     */
    override fun listPertumbuhanAdapterCallback() {
        listPertumbuhan()
    }
}
