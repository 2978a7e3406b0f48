/*
 * Shows one MTBS record for id_an from DatabaseApi and switches the single icon ivAdd between
 * delete mode and add mode, depending on whether the server reports a record. viewMtbs does every
 * refresh. onViewCreated calls it once the views are bound, and it runs again after a successful
 * delete and whenever TambahMtbsFragment reports "refreshView" through addMtbsCallback. Each
 * response that carries a body resets the icon's drawable and click listener, so the button acts
 * on the latest result. Connection failures only show a snackbar on root.
 */
package com.velnovan.gentop.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.velnovan.gentop.R
import com.velnovan.gentop.helper.setImageViewDrawable
import com.velnovan.gentop.helper.showAlertDialog
import com.velnovan.gentop.helper.showDialogFragment
import com.velnovan.gentop.helper.snackBar
import com.velnovan.gentop.helper.viewVisibility
import com.velnovan.gentop.model.GlobalResponse
import com.velnovan.gentop.model.ViewMtbsResponse
import com.velnovan.gentop.service.DatabaseApi
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Implementing AddMtbsCallback lets the add dialog call back into this fragment. The manager hosts
 * that dialog, and usertype decides when the icon is hidden.
 */
class MtbsFragment(
    val id_an: String?,
    private val manager: FragmentManager,
    private val usertype: String?
) : Fragment(), TambahMtbsFragment.AddMtbsCallback {

    /**
     * Holds the parent container, not the inflated view. Snackbars and the icon's drawable context
     * come from it.
     */
    lateinit var root: ViewGroup
    private lateinit var llHasilMtbs: LinearLayout
    private lateinit var ivAdd: ImageView
    private lateinit var tvDitanya: TextView
    private lateinit var tvDilihat: TextView
    private lateinit var tvDidengar: TextView
    private lateinit var tvDiraba: TextView
    private lateinit var tvPemeriksaan: TextView
    private lateinit var tvPengobatan: TextView
    private lateinit var tvKonseling: TextView
    private lateinit var tvDokter: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.fragment_mtbs, container, false)
        // This must run before any network callback fires, because those callbacks read root.
        root = container!!

        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        llHasilMtbs = view.findViewById(R.id.ll_hasil_mtbs)
        ivAdd = view.findViewById(R.id.iv_add_mtbs)
        tvDitanya = view.findViewById(R.id.tv_mtbs_ditanya)
        tvDilihat = view.findViewById(R.id.tv_mtbs_dilihat)
        tvDidengar = view.findViewById(R.id.tv_mtbs_didengar)
        tvDiraba = view.findViewById(R.id.tv_mtbs_diraba)
        tvPemeriksaan = view.findViewById(R.id.tv_mtbs_pemeriksaan)
        tvPengobatan = view.findViewById(R.id.tv_mtbs_pengobatan)
        tvKonseling = view.findViewById(R.id.tv_mtbs_konseling)
        tvDokter = view.findViewById(R.id.tv_mtbs_dokter)

        // Runs only after every view is bound, because the response callback writes straight into
        // these lateinit fields.
        viewMtbs()
    }

    /**
     * Reloads the record and rebuilds the icon's mode. The two inner listeners call this again
     * after changes.
     */
    private fun viewMtbs() {
        DatabaseApi.create().viewMtbs(id_an)
            .enqueue(object : Callback<ViewMtbsResponse> {
                override fun onResponse(call: Call<ViewMtbsResponse>, response: Response<ViewMtbsResponse>) {
                    // With no body, nothing on screen changes, and the previous icon mode and
                    // listener stay in place.
                    if (response.body() != null) {
                        if (response.body()!!.status == true) {
                            // Only the first element of data is shown. Any further records are
                            // ignored.
                            tvDitanya.text = response.body()!!.data!![0].ditanya
                            tvDilihat.text = response.body()!!.data!![0].dilihat
                            tvDidengar.text = response.body()!!.data!![0].didengar
                            tvDiraba.text = response.body()!!.data!![0].diraba
                            tvPemeriksaan.text = response.body()!!.data!![0].pemeriksaan
                            tvPengobatan.text = response.body()!!.data!![0].pengobatan
                            tvKonseling.text = response.body()!!.data!![0].konseling
                            tvDokter.text = response.body()!!.data!![0].dokter

                            viewVisibility(llHasilMtbs, true)
                            // For usertype "ot", the delete icon is hidden. INVISIBLE keeps its
                            // layout space.
                            if (usertype == "ot") {
                                ivAdd.visibility = View.INVISIBLE
                            }
                            setImageViewDrawable(root.context, R.drawable.ic_delete, R.color.grey, ivAdd)
                            // Replaces any earlier add listener, so a click now asks for
                            // confirmation and then deletes.
                            ivAdd.setOnClickListener {
                                showAlertDialog(it.context, "Hapus data MTBS?", "Ya", "Tidak") {
                                    DatabaseApi.create().deleteMtbs(id_an)
                                        .enqueue(object : Callback<GlobalResponse> {
                                            override fun onResponse(call: Call<GlobalResponse>, response: Response<GlobalResponse>) {
                                                if (response.body() != null) {
                                                    if (response.body()!!.status == true) {
                                                        // Reloading lets the screen and icon mode follow
                                                        // whatever the server now reports for id_an.
                                                        viewMtbs()
                                                    }
                                                    // The server's message is shown whether or not the
                                                    // delete succeeded.
                                                    snackBar(root, response.body()!!.message!!)
                                                }
                                            }
                                            override fun onFailure(call: Call<GlobalResponse>, t: Throwable) {
                                                snackBar(root, root.context.getString(R.string.failed_connection))
                                            }
                                        })
                                }

                            }

                        } else {
                            // Any status other than true is treated as "no record": the results
                            // block is hidden and the icon switches to add.
                            viewVisibility(llHasilMtbs, false)
                            // For usertype "nk", the add icon is hidden.
                            if (usertype == "nk") {
                                ivAdd.visibility = View.INVISIBLE
                            }

                            setImageViewDrawable(root.context, R.drawable.ic_add, R.color.green, ivAdd)
                            ivAdd.setOnClickListener {
                                // Passing this fragment as the callback lets the dialog trigger
                                // addMtbsCallback after saving.
                                showDialogFragment(TambahMtbsFragment(id_an, this@MtbsFragment), manager)
                            }
                        }
                    }
                }

                override fun onFailure(call: Call<ViewMtbsResponse>, t: Throwable) {
                    snackBar(root, root.context.getString(R.string.failed_connection))
                }
            })
    }

    override fun addMtbsCallback(action: String, message: String) {
        // Only the "refreshView" action reloads and shows the message. Any other action is
        // ignored.
        if (action == "refreshView") {
            viewMtbs()
            snackBar(root, message)
        }
    }

}
