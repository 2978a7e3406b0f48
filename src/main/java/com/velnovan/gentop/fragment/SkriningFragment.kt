/*
 * Shows the screening entries and screening notifications for one id_an and lets the user add an
 * entry through a dialog. onViewCreated sets up both lists, starts listNotif and listSkrining, and
 * makes the add icon open a form whose date picker and dropdowns fill its fields. The save button
 * checks the form and then calls insertSkrining, which reloads the list after a successful insert.
 * The adapter can also ask for a reload through listSkriningAdapterCallback. Each network callback
 * reports a connection failure with a snackbar on root.
 */
package com.velnovan.gentop.fragment

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputLayout
import com.velnovan.gentop.R
import com.velnovan.gentop.adapter.ListSkriningAdapter
import com.velnovan.gentop.helper.clearEditTextErrorListener
import com.velnovan.gentop.helper.convertDateToDb
import com.velnovan.gentop.helper.convertDateView
import com.velnovan.gentop.helper.setSpinner
import com.velnovan.gentop.helper.snackBar
import com.velnovan.gentop.model.GlobalResponse
import com.velnovan.gentop.model.ListNotifikasiResponse
import com.velnovan.gentop.model.ListSkriningResponse
import com.velnovan.gentop.service.DatabaseApi
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * id_an selects whose screenings and notifications are fetched, and it is sent as the owner field
 * when a new entry is inserted.
 */
class SkriningFragment(private val id_an: String) : Fragment(), ListSkriningAdapter.ListSkriningAdapterCallback {
    private lateinit var rvNotif: RecyclerView
    private lateinit var tvNoNotif: TextView
    private lateinit var recyclerView: RecyclerView
    /**
     * Holds the container passed to onCreateView. It anchors every snackbar and is the parent used
     * to inflate the dialog layout, so it must be set before any callback runs.
     */
    lateinit var root: ViewGroup

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_skrining, container, false)
        // This is a precondition: the fragment must be placed in a container, because !! throws
        // when container is null.
        root = container!!
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val ivAdd: ImageView = view.findViewById(R.id.iv_skrining_add)

        rvNotif = view.findViewById(R.id.rv_notif)
        rvNotif.layoutManager = LinearLayoutManager(requireContext())

        tvNoNotif = view.findViewById(R.id.tv_no_notif)

        recyclerView = view.findViewById(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())

        // Both requests run at the same time and may finish in either order. Each callback only
        // sets its own RecyclerView's adapter, so the order does not matter.
        listNotif()
        listSkrining()

        ivAdd.setOnClickListener {
            // Set Dialog View
            val inflater = LayoutInflater.from(view.context)
            val dialogView = inflater.inflate(R.layout.dialog_tambah_skrining, root, false)
            // Declare Views
            val etTgl = dialogView.findViewById<TextInputLayout>(R.id.et_tambah_skrining_tgl)
            val etNama = dialogView.findViewById<TextInputLayout>(R.id.et_tambah_skrining_nama)
            val etHasil = dialogView.findViewById<TextInputLayout>(R.id.et_tambah_skrining_hasil)
            val dialogBuilder = MaterialAlertDialogBuilder(view.context).setView(dialogView)
            // Show Dialog
            val dialog = dialogBuilder.show()
            // Clear Errors on Text Changed
            clearEditTextErrorListener(etTgl)
            clearEditTextErrorListener(etNama)
            clearEditTextErrorListener(etHasil)
            // Open Date Picker
            var selectedDate: Long? = 0
            var dateToSend = ""
            etTgl.editText?.setOnClickListener {
                // The first time the picker opens, it starts on today in UTC milliseconds. Later
                // openings start on the date confirmed before.
                if (selectedDate == 0L) {
                    selectedDate = MaterialDatePicker.todayInUtcMilliseconds()
                }
                val datePicker =
                    MaterialDatePicker.Builder.datePicker()
                        .setTitleText("Pilih Tanggal")
                        .setSelection(selectedDate)
                        .build()
                datePicker.show(parentFragmentManager, "tag")
                // The listener converts the chosen UTC milliseconds two ways: database format for
                // the request and display format for the field. The field's text is what the save
                // check tests.
                datePicker.addOnPositiveButtonClickListener {
                    selectedDate = datePicker.selection
                    dateToSend = convertDateToDb(selectedDate!!)
                    etTgl.editText!!.setText(convertDateView(selectedDate!!))
                }
            }
            // Setup Dropdown
            val arraySkrining = resources.getStringArray(R.array.arraySkrining)
            // The cast requires the layout's text field to be an AutoCompleteTextView, otherwise
            // it throws ClassCastException. The same applies to the result field below.
            setSpinner(arraySkrining, etNama.editText as AutoCompleteTextView, requireContext())

            val arrayHasil = arrayOf("Normal", "Abnormal")
            setSpinner(arrayHasil, etHasil.editText as AutoCompleteTextView, requireContext())

            val btSave: LinearLayout = dialogView.findViewById(R.id.ll_tambah_skrining_save)
            btSave.setOnClickListener {
                // The branches are checked in order, so one click flags only the first empty
                // field. For example, if both the date and the name are empty, only the date shows
                // the required error.
                when {
                    etTgl.editText!!.text.isEmpty() ->    { etTgl.error = requireContext().getString(R.string.field_required) }
                    etNama.editText!!.text.isEmpty() ->   { etNama.error = requireContext().getString(R.string.field_required) }
                    etHasil.editText!!.text.isEmpty() ->  { etHasil.error = requireContext().getString(R.string.field_required) }
                    else -> {
                        // Each value is wrapped as a plain multipart text part, ready for the
                        // form-data request.
                        val idAn =  id_an.toRequestBody("multipart/form-data".toMediaTypeOrNull())
                        val tgl = dateToSend.toRequestBody("multipart/form-data".toMediaTypeOrNull())
                        val nama =  etNama.editText!!.text.toString().toRequestBody("multipart/form-data".toMediaTypeOrNull())
                        val hasil =  etHasil.editText!!.text.toString().toRequestBody("multipart/form-data".toMediaTypeOrNull())

                        // The dialog is passed along so it closes only once the server actually
                        // replies.
                        insertSkrining(idAn, tgl, nama, hasil, dialog)
                    }
                }
            }
        }
    }

    fun listSkrining() {
        val client = DatabaseApi.create()
        client.listSkrining(id_an).enqueue(object : Callback<ListSkriningResponse> {
            override fun onResponse(call: Call<ListSkriningResponse>, response: Response<ListSkriningResponse>) {
                // A response with no body leaves the current list as it is. A body whose status is
                // not true replaces the list with an empty one.
                if (response.body() != null) {
                    if(response.body()!!.status == true) {
                        recyclerView.adapter = ListSkriningAdapter(response.body()!!.data, this@SkriningFragment)
                    } else {
                        recyclerView.adapter = ListSkriningAdapter(arrayListOf(), this@SkriningFragment)
                    }
                }
            }

            override fun onFailure(call: Call<ListSkriningResponse>, t: Throwable) {
                // On a network failure the list keeps whatever it showed before.
                snackBar(root, root.context.getString(R.string.failed_connection))
            }
        })
    }

    private fun listNotif() {
        val client = DatabaseApi.create()
        client.listNotifikasiSkrining(id_an).enqueue(object : Callback<ListNotifikasiResponse> {
            override fun onResponse(call: Call<ListNotifikasiResponse>, response: Response<ListNotifikasiResponse>) {
                if (response.body() != null) {
                    if(response.body()!!.status == true) {
                        // The "no notifications" text is hidden only when the status is true.
                        // Otherwise it keeps its layout visibility above an empty list.
                        tvNoNotif.visibility = View.GONE
                        rvNotif.adapter = ListNotifikasiAdapter(response.body()!!.data)
                    } else {
                        rvNotif.adapter = ListNotifikasiAdapter(arrayListOf())
                    }
                }
            }

            // As with the screening list, a failure leaves the notification list unchanged.
            override fun onFailure(call: Call<ListNotifikasiResponse>, t: Throwable) {
                snackBar(root, root.context.getString(R.string.failed_connection))
            }
        })
    }

    private fun insertSkrining(idAn: RequestBody, tgl: RequestBody, nama: RequestBody, hasil: RequestBody, dialog: AlertDialog) {
        val api = DatabaseApi.create()
        api.insertSkrining(idAn, nama, hasil, tgl).enqueue(object : Callback<GlobalResponse> {
            override fun onResponse(call: Call<GlobalResponse>, response: Response<GlobalResponse>) {
                if (response.body() != null) {
                    // The dialog closes and the server's message shows whenever a body arrives,
                    // even when status is false. message!! throws if the server sends no message.
                    dialog.dismiss()
                    snackBar(root, response.body()!!.message!!)
                    if(response.body()!!.status == true) {
                        // The reload is posted on the main looper and runs 100 ms later, then
                        // fetches the whole list again.
                        val mainHandler = Handler(Looper.getMainLooper())
                        mainHandler.postDelayed({
                            listSkrining()
                        }, 100)

                    }
                }
            }

            // On a failure the dialog stays open, so the user can press save again.
            override fun onFailure(call: Call<GlobalResponse>, t: Throwable) {
                snackBar(root, root.context.getString(R.string.failed_connection))
            }
        })
    }

    /**
     * The adapter calls this to refresh. It simply repeats the full list request for id_an.
     */
    override fun listSkriningAdapterCallback() {
        listSkrining()
    }
}
