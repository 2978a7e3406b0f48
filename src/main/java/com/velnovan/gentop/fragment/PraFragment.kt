/*
 * Shows one record fetched by DatabaseApi.viewPra for the key id_an and lets the user delete it
 * or, when the server reports none, add one. Once the views are bound, viewPra runs
 * asynchronously. A true status fills the text views from the first data item, reveals the results
 * layout and turns ivAdd into a delete button. A false status hides the results and turns ivAdd
 * into an add button that opens TambahPraFragment, which reports back through addPraCallback. Both
 * the delete path and the add path end by calling viewPra again, and root serves every callback as
 * the snackbar anchor and context source.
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
import com.velnovan.gentop.model.ViewPraResponse
import com.velnovan.gentop.service.DatabaseApi
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * id_an keys every request, manager hosts the add dialog, and usertype is compared with "ot" and
 * "nk" to decide when ivAdd is hidden.
 */
class PraFragment(val id_an: String?, private val manager: FragmentManager, private val usertype: String?) : Fragment(), TambahPraFragment.AddPraCallback {

    /**
     * Holds the parent container given to onCreateView, not this fragment's own view, so snackbars
     * attach to the container.
     */
    lateinit var root: ViewGroup
    private lateinit var llHasilPra: LinearLayout
    private lateinit var ivAdd: ImageView
    private lateinit var tvAsi: TextView
    private lateinit var tvMpasi: TextView
    private lateinit var tvBulan: TextView
    private lateinit var tvJenis: TextView
    private lateinit var tvBentuk: TextView
    private lateinit var tvVitamin: TextView
    private lateinit var tvNutrisi: TextView
    private lateinit var tvBpjs: TextView
    private lateinit var tvPkh: TextView
    private lateinit var tvPengasuh: TextView
    private lateinit var tvAnakke: TextView
    private lateinit var tvKontakibu: TextView
    private lateinit var tvKontakbapak: TextView
    private lateinit var tvKontaklain: TextView
    private lateinit var tvRokokibu: TextView
    private lateinit var tvRokokbapak: TextView
    private lateinit var tvRokoklain: TextView
    private lateinit var tvAirbersih: TextView
    private lateinit var tvJamban: TextView
    private lateinit var tvSanitasi: TextView
    private lateinit var tvEvaluasi: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_pra, container, false)
        // Requires a non-null container; inflating this fragment without a parent throws here.
        root = container!!
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        llHasilPra = view.findViewById(R.id.ll_hasil_pra)
        ivAdd = view.findViewById(R.id.iv_pra_add)
        // The results stay hidden until a response with a true status fills them.
        viewVisibility(llHasilPra, false)

        tvAsi = view.findViewById(R.id.tv_pra_asi)
        tvMpasi = view.findViewById(R.id.tv_pra_mpasi)
        tvBulan = view.findViewById(R.id.tv_pra_bulan)
        tvJenis = view.findViewById(R.id.tv_pra_jenis)
        tvBentuk = view.findViewById(R.id.tv_pra_bentuk)
        tvVitamin = view.findViewById(R.id.tv_pra_vitamin)
        tvNutrisi = view.findViewById(R.id.tv_pra_nutrisi)
        tvBpjs = view.findViewById(R.id.tv_pra_bpjs)
        tvPkh = view.findViewById(R.id.tv_pra_pkh)
        tvPengasuh = view.findViewById(R.id.tv_pra_pengasuh)
        tvAnakke = view.findViewById(R.id.tv_pra_anakke)
        tvKontakibu = view.findViewById(R.id.tv_pra_kontakibu)
        tvKontakbapak = view.findViewById(R.id.tv_pra_kontakbapak)
        tvKontaklain = view.findViewById(R.id.tv_pra_kontaklain)
        tvRokokibu = view.findViewById(R.id.tv_pra_rokokibu)
        tvRokokbapak = view.findViewById(R.id.tv_pra_rokokbapak)
        tvRokoklain = view.findViewById(R.id.tv_pra_rokoklain)
        tvAirbersih = view.findViewById(R.id.tv_pra_airbersih)
        tvJamban = view.findViewById(R.id.tv_pra_jamban)
        tvSanitasi = view.findViewById(R.id.tv_pra_sanitasi)
        tvEvaluasi = view.findViewById(R.id.tv_pra_evaluasi)

        // Runs last because its callbacks write to every view bound above.
        viewPra()
    }

    /**
     * Each call replaces ivAdd's icon and click listener, so the button always matches the latest
     * server state.
     */
    fun viewPra() {
        DatabaseApi.create().viewPra(id_an).enqueue(object : Callback<ViewPraResponse> {
            override fun onResponse(call: Call<ViewPraResponse>, response: Response<ViewPraResponse>) {
                // A null body, such as on an error status code, is ignored and leaves the screen
                // unchanged.
                if (response.body() != null) {
                    if (response.body()!!.status == true) {
                        // Only the first element of data is read, so data must hold at least one
                        // item when status is true.
                        tvAsi.text = response.body()?.data!![0].asi
                        tvMpasi.text = response.body()?.data!![0].mpasi
                        tvBulan.text = response.body()?.data!![0].bulan
                        tvJenis.text = response.body()?.data!![0].jenis
                        tvBentuk.text = response.body()?.data!![0].bentuk
                        tvVitamin.text = response.body()?.data!![0].vitamin
                        tvNutrisi.text = response.body()?.data!![0].nutrisi
                        tvBpjs.text = response.body()?.data!![0].bpjs
                        tvPkh.text = response.body()?.data!![0].pkh
                        tvPengasuh.text = response.body()?.data!![0].pengasuh
                        tvAnakke.text = response.body()?.data!![0].anakke
                        tvKontakibu.text = response.body()?.data!![0].kontakibu
                        tvKontakbapak.text = response.body()?.data!![0].kontakbapak
                        tvKontaklain.text = response.body()?.data!![0].kontaklain
                        tvRokokibu.text = response.body()?.data!![0].rokokibu
                        tvRokokbapak.text = response.body()?.data!![0].rokokbapak
                        tvRokoklain.text = response.body()?.data!![0].rokoklain
                        tvAirbersih.text = response.body()?.data!![0].airbersih
                        tvJamban.text = response.body()?.data!![0].jamban
                        tvSanitasi.text = response.body()?.data!![0].sanitasi
                        // Both an empty string and a null evaluasi show the same placeholder text.
                        tvEvaluasi.text = if (response.body()?.data!![0].evaluasi == "") {
                            "Belum ada evaluasi"
                        } else {
                            response.body()?.data!![0].evaluasi ?: "Belum ada evaluasi"
                        }

                        viewVisibility(llHasilPra, true)

                        // Here "ot" users lose the delete button; other user types still see it.
                        if (usertype == "ot") {
                            ivAdd.visibility = View.INVISIBLE
                        }

                        // The same ImageView serves as add and delete button, so its icon is reset
                        // on every load.
                        setImageViewDrawable(root.context, R.drawable.ic_delete, R.color.grey, ivAdd)

                        ivAdd.setOnClickListener {
                            showAlertDialog(it.context, "Hapus data Pra Penilaian?", "Ya", "Tidak") {
                                DatabaseApi.create().deletePra(id_an).enqueue(object : Callback<GlobalResponse> {
                                    override fun onResponse(call: Call<GlobalResponse>, response: Response<GlobalResponse>) {
                                        if (response.body() != null) {
                                            if (response.body()!!.status == true) {
                                                // Reloading re-runs this method, which switches
                                                // ivAdd back to the add state once the server no
                                                // longer reports a record.
                                                viewPra()
                                            }
                                            // The server message is shown whether or not the
                                            // delete succeeded, as long as a body came back.
                                            snackBar(root, response.body()?.message!!)
                                        }
                                    }

                                    override fun onFailure(call: Call<GlobalResponse>, t: Throwable) {
                                        snackBar(root, root.context.getString(R.string.failed_connection))
                                    }
                                })
                            }
                        }
                    } else {
                        // No record exists, so the results are hidden again, which matters after a
                        // delete.
                        viewVisibility(llHasilPra, false)

                        // Here "nk" users lose the add button, mirroring the "ot" rule in the
                        // branch above.
                        if (usertype == "nk") {
                            ivAdd.visibility = View.INVISIBLE
                        }

                        setImageViewDrawable(root.context, R.drawable.ic_add, R.color.green, ivAdd)

                        ivAdd.setOnClickListener {
                            // Passing this fragment as the listener lets the dialog trigger
                            // addPraCallback after saving.
                            showDialogFragment(TambahPraFragment(id_an, this@PraFragment), manager)
                        }
                    }
                }
            }

            // On a network failure only a snackbar appears, and the previous content and button
            // state remain.
            override fun onFailure(call: Call<ViewPraResponse>, t: Throwable) {
                snackBar(root, root.context.getString(R.string.failed_connection))
            }
        })
    }

    /**
     * Only the "refreshView" action reloads and shows the message; any other action is ignored.
     */
    override fun addPraCallback(action: String, message: String) {
        if (action == "refreshView") {
            viewPra()
            snackBar(root, message)
        }
    }
}
