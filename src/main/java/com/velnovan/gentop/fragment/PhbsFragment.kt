/*
 * Shows the single PHBS record for the given id_an and turns one icon into either an add or a
 * delete action, depending on whether the server returns a record. onCreateView keeps the parent
 * container as root, and onViewCreated binds the text views before calling viewPhbs. viewPhbs is
 * the one refresh path: a successful delete calls it again, and so does TambahPhbsFragment through
 * addPhbsCallback. Either change therefore reloads the screen from the server.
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
import com.velnovan.gentop.model.ViewPhbsResponse
import com.velnovan.gentop.service.DatabaseApi

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The constructor values feed every request and the visibility rules. A usertype of "ot" hides the
 * icon when a record exists, so it cannot delete, and "nk" hides it when none exists, so it cannot
 * add.
 */
class PhbsFragment(
    val id_an: String?,
    private val manager: FragmentManager,
    private val usertype: String?
) : Fragment(), TambahPhbsFragment.AddPhbsCallback {
    /**
     * This holds the parent container, not the fragment's own view. Snackbars and drawable tinting
     * take their context from it, so it must be set before any network callback runs.
     */
    lateinit var root: ViewGroup

    private lateinit var llHasilPhbs: LinearLayout
    private lateinit var ivAdd: ImageView

    private lateinit var tvNakes: TextView
    private lateinit var tvAsi: TextView
    private lateinit var tvNimbang: TextView
    private lateinit var tvCuci: TextView
    private lateinit var tvAir: TextView
    private lateinit var tvJamban: TextView
    private lateinit var tvNyamuk: TextView
    private lateinit var tvBuah: TextView
    private lateinit var tvFisik: TextView
    private lateinit var tvRokok: TextView

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_phbs, container, false)
        // The non-null assertion means the fragment must be inflated into a parent; with a null
        // container this line throws.
        root = container!!

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        llHasilPhbs = view.findViewById(R.id.ll_hasil_phbs)
        ivAdd = view.findViewById(R.id.iv_add_phbs)

        tvNakes = view.findViewById(R.id.tv_phbs_nakes)
        tvAsi = view.findViewById(R.id.tv_phbs_asi)
        tvNimbang = view.findViewById(R.id.tv_phbs_nimbang)
        tvCuci = view.findViewById(R.id.tv_phbs_cuci)
        tvAir = view.findViewById(R.id.tv_phbs_air)
        tvJamban = view.findViewById(R.id.tv_phbs_jamban)
        tvNyamuk = view.findViewById(R.id.tv_phbs_nyamuk)
        tvBuah = view.findViewById(R.id.tv_phbs_buah)
        tvFisik = view.findViewById(R.id.tv_phbs_fisik)
        tvRokok = view.findViewById(R.id.tv_phbs_rokok)

        // The load starts only after every view field is bound, because the response callbacks
        // write straight into those lateinit fields.
        viewPhbs()
    }

    fun viewPhbs() {
        DatabaseApi.create().viewPhbs(id_an)
            .enqueue(object : Callback<ViewPhbsResponse> {
                override fun onResponse(
                    call: Call<ViewPhbsResponse>,
                    response: Response<ViewPhbsResponse>
                ) {
                    // A null body, which Retrofit gives for an unsuccessful HTTP status, leaves
                    // the screen unchanged and shows no message.
                    response.body()?.let {body ->
                        if (body.status == true) {
                            // Existing record: show it and turn the button into a delete action
                            body.data!![0].apply {
                                tvNakes.text = nakes
                                tvAsi.text = asi
                                tvNimbang.text = nimbang
                                tvCuci.text = cuci
                                tvAir.text = air
                                tvJamban.text = jamban
                                tvNyamuk.text = nyamuk
                                tvBuah.text = buah
                                tvFisik.text = fisik
                                tvRokok.text = rokok
                            }
                            viewVisibility(llHasilPhbs, true)
                            if (usertype == "ot") ivAdd.visibility = View.INVISIBLE
                            // The same ImageView is reused as the delete button, recoloured grey
                            // with the delete icon.
                            setImageViewDrawable(
                                root.context,
                                R.drawable.ic_delete,
                                R.color.grey,
                                ivAdd
                            )

                            // Each refresh sets a new listener that replaces the previous one, so
                            // the add action from an earlier state does not stay attached.
                            ivAdd.setOnClickListener {
                                // The delete request is sent only when the user confirms the
                                // dialog.
                                showAlertDialog(it.context, "Hapus data PHBS?", "Ya", "Tidak") {
                                    DatabaseApi.create().deletePhbs(id_an)
                                        .enqueue(object : Callback<GlobalResponse> {
                                            override fun onResponse(
                                                call: Call<GlobalResponse>,
                                                response: Response<GlobalResponse>
                                            ) {
                                                response.body()?.let { body ->
                                                    if (body.status == true) viewPhbs()
                                                    snackBar(root, body.message!!)
                                                }
                                            }

                                            override fun onFailure(
                                                call: Call<GlobalResponse>,
                                                t: Throwable
                                            ) {
                                                // Both failure handlers report only a generic
                                                // connection error; the throwable is not shown.
                                                snackBar(root, root.context.getString(R.string.failed_connection))
                                            }
                                        })
                                }
                            }
                        } else {
                            // No record yet: hide results and let the user add one
                            viewVisibility(llHasilPhbs, false)
                            if (usertype == "nk") ivAdd.visibility = View.INVISIBLE
                            setImageViewDrawable(
                                root.context,
                                R.drawable.ic_add,
                                R.color.green,
                                ivAdd
                            )
                            ivAdd.setOnClickListener {
                                showDialogFragment(
                                    TambahPhbsFragment(id_an, this@PhbsFragment),
                                    manager
                                )
                            }
                        }
                    }
                }

                override fun onFailure(call: Call<ViewPhbsResponse>, t: Throwable) {
                    snackBar(root, root.context.getString(R.string.failed_connection))
                }
            })
    }

    /**
     * Only the "refreshView" action is handled, by reloading and then showing the message; any
     * other action string is ignored.
     */
    override fun addPhbsCallback(action: String, message: String) {
        when (action) {
            "refreshView" -> {
                viewPhbs()
                snackBar(root, message)
            }
        }
    }
}
