/*
 * Shows a child's immunization records and immunization notifications in two lists, and adds new
 * records through a dialog. onViewCreated sets up both RecyclerViews and starts two separate
 * Retrofit requests; each callback installs its adapter when the response arrives. The add dialog
 * checks three fields, turns the age label into a month count and sends everything as multipart
 * text parts to insertImunisasi, which reloads the record list when the server reports success.
 * Every request carries the id given to the constructor, and the shared root view must already be
 * set in onCreateView before any callback uses it for a snackbar.
 */
package com.velnovan.gentop.fragment

import android.os.Bundle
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
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputLayout
import com.velnovan.gentop.R
import com.velnovan.gentop.adapter.ListImunisasiAdapter
import com.velnovan.gentop.helper.clearEditTextErrorListener
import com.velnovan.gentop.helper.setSpinner
import com.velnovan.gentop.helper.snackBar
import com.velnovan.gentop.model.GlobalResponse
import com.velnovan.gentop.model.ListImunisasiResponse
import com.velnovan.gentop.model.ListNotifikasiResponse
import com.velnovan.gentop.service.DatabaseApi
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * id_an is the id sent with every request; it is nullable here, but the save path force-unwraps
 * it.
 */
class ImunisasiFragment(private val id_an: String?) : Fragment(),
    ListImunisasiAdapter.ListImunisasiAdapterCallback {
    private lateinit var rvNotif: RecyclerView
    private lateinit var tvNoNotif: TextView
    /**
     * Holds the container from onCreateView; it anchors every snackbar and is the parent used when
     * inflating the dialog layout.
     */
    lateinit var root: ViewGroup

    private lateinit var recyclerView : RecyclerView

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Throws if the fragment is added without a container view.
        root = container!!
        return inflater.inflate(R.layout.fragment_imunisasi, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        rvNotif = view.findViewById(R.id.rv_notif)
        rvNotif.layoutManager = LinearLayoutManager(requireContext())
        tvNoNotif = view.findViewById(R.id.tv_no_notif)

        recyclerView = view.findViewById(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())

        // The two requests run independently, so either list may fill first.
        listNotif()
        listImunisasi()


        val add: ImageView = view.findViewById(R.id.iv_imunisasi_add)
        add.setOnClickListener {
            val inflater = LayoutInflater.from(view.context)
            // root only supplies layout params; attachToRoot is false, so the view is attached by
            // the dialog instead.
            val viewLayout = inflater.inflate(R.layout.dialog_tambah_imunisasi,root, false)
            val etImunisasi: TextInputLayout = viewLayout.findViewById(R.id.et_tambah_imunisasi_nama)
            val etUsia: TextInputLayout = viewLayout.findViewById(R.id.et_tambah_imunisasi_usia)
            val etJumlah: TextInputLayout = viewLayout.findViewById(R.id.et_tambah_imunisasi_jumlah)

            val dialog = MaterialAlertDialogBuilder(view.context)
                .setView(viewLayout)
                .show()

            etImunisasi.clearEditTextErrorListener()
            etUsia.clearEditTextErrorListener()
            etJumlah.clearEditTextErrorListener()

            val arrayImunisasi = resources.getStringArray(R.array.arrayImunisasi)
            // The cast assumes the layout's edit text is an AutoCompleteTextView, so the string
            // array can back a dropdown.
            arrayImunisasi.setSpinner(etImunisasi.editText as AutoCompleteTextView,requireContext())
            val arrayUsia = resources.getStringArray(R.array.arrayUsia)
            arrayUsia.setSpinner(etUsia.editText as AutoCompleteTextView,requireContext())

            val llSave: LinearLayout = viewLayout.findViewById(R.id.ll_tambah_imunisasi_save)
            llSave.setOnClickListener {
                // Fields are checked in order, and only the first empty one gets an error per tap.
                if (etImunisasi.editText!!.text.isEmpty()) {
                    etImunisasi.error = requireContext().getString(R.string.field_required)
                } else if (etUsia.editText!!.text.isEmpty()) {
                    etUsia.error = requireContext().getString(R.string.field_required)
                }else if (etJumlah.editText!!.text.isEmpty()) {
                        etJumlah.error = requireContext().getString(R.string.field_required)
                } else {
                    // id_an!! throws here if the fragment was built with a null id.
                    val mId_An = id_an!!.toRequestBody("multipart/form-data".toMediaTypeOrNull())
                    val mNama = etImunisasi.editText!!.text.toString().toRequestBody("multipart/form-data".toMediaTypeOrNull())
                    // The age label is sent as months, so "3 Bulan" is sent as "3" and "Lahir" as
                    // "0".
                    val mUsia = convertUmurToNumber(etUsia.editText!!.text.toString()).toRequestBody("multipart/form-data".toMediaTypeOrNull())
                    val mJumlah = etJumlah.editText!!.text.toString().toRequestBody("multipart/form-data".toMediaTypeOrNull())
                    insertImunisasi(mId_An,mNama,mUsia,mJumlah,dialog)

                }
            }
        }
    }

    fun listImunisasi() {
        DatabaseApi.create().listImunisasi(id_an).enqueue(object : Callback<ListImunisasiResponse> {
            override fun onResponse(
                call: Call<ListImunisasiResponse>,
                response: Response<ListImunisasiResponse>
            ) {
                // A null body leaves the current adapter and any old rows in place, with no
                // message.
                if (response.body() != null) {
                    if (response.body()!!.status == true ) {
                        // The fragment is passed as the callback so the adapter can ask for a
                        // reload; a false status below swaps in an empty list instead.
                        recyclerView.adapter = ListImunisasiAdapter(response.body()!!.data,this@ImunisasiFragment)
                    }else{
                        recyclerView.adapter = ListImunisasiAdapter(ArrayList(),this@ImunisasiFragment)
                    }
                }
            }

            override fun onFailure(call: Call<ListImunisasiResponse>, t: Throwable) {
                // Network failures only show a snackbar, and the list keeps whatever it had.
                root.snackBar(root.context.getString(R.string.failed_connection))
            }
        })
    }


    private fun listNotif(){
        DatabaseApi.create().listNotifikasiImunisasi(id_an).enqueue(object : Callback<ListNotifikasiResponse>{
            override fun onResponse(
                call: Call<ListNotifikasiResponse>,
                response: Response<ListNotifikasiResponse>
            ) {
                if (response.body() != null) {
                    if (response.body()!!.status == true) {
                        // The empty-state text is hidden only on success and is never shown again
                        // by this code.
                        tvNoNotif.visibility = View.GONE
                        rvNotif.adapter = ListNotifikasiAdapter(response.body()!!.data)
                    } else {
                        rvNotif.adapter = ListNotifikasiAdapter(ArrayList())
                    }
                }

            }

            override fun onFailure(call: Call<ListNotifikasiResponse>, t: Throwable) {
                root.snackBar(root.context.getString(R.string.failed_connection))
            }
        })
    }

    private fun insertImunisasi(id_an:RequestBody,nama:RequestBody,usia:RequestBody,jumlah:RequestBody,dialog : AlertDialog) {
        DatabaseApi.create().insertImunisasi(id_an,nama,usia,jumlah).enqueue(object : Callback<GlobalResponse> {
            override fun onResponse(
                call: Call<GlobalResponse>,
                response: Response<GlobalResponse>
            ) {
                if (response.body() != null) {
                    // The dialog closes on any non-null body, even when status is false, and the
                    // server's message is shown either way.
                    dialog.dismiss()
                    root.snackBar(response.body()!!.message!!)
                    // Only a successful insert refreshes the record list.
                    if (response.body()!!.status == true) {
                        listImunisasi()
                    }
                }
            }

            override fun onFailure(call: Call<GlobalResponse>, t: Throwable) {
                root.snackBar(root.context.getString(R.string.failed_connection))
            }
        })
    }

    /**
     * Expects either "Lahir" or "<number> <unit>". "Bulan" keeps the number as months, and any
     * other unit is treated as years, so "2" with another unit gives "24". Input without a second
     * token or with a non-numeric first token throws.
     */
    private fun convertUmurToNumber(umur : String) : String {
        return if (umur == "Lahir") {
            "0"
        }else{
            val split = umur.split(" ".toRegex()).toTypedArray()
            return if (split[1] == "Bulan") {
                split[0].toInt().toString()
            } else {
                (split[0].toInt() * 12).toString()
            }
        }
    }

    /**
     * Called by ListImunisasiAdapter to refetch the records after a change.
     */
    override fun listImunisasiAdapterCallback() {
        listImunisasi()
    }
}
