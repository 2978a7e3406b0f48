/*
 * Shows a parent's home screen for one child. It loads the parent's child list, picks a child,
 * then fetches that child's details and notifications and fills the views. The calls run as a
 * chain of Retrofit enqueue callbacks: listAnak, then viewAnak, then listNotifikasi. The
 * isRefreshing flag and the "SELECTED_AN" preference are shared across these loads: the flag
 * chooses which loading indicator shows, and the preference chooses which child is displayed. The
 * list dialog, the add-child screen and the detail screen all call back into this fragment, which
 * then runs listAnak again.
 */
package com.velnovan.gentop.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.bumptech.glide.Glide
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.velnovan.gentop.R
import com.velnovan.gentop.adapter.ListUserAnakAdapter
import com.velnovan.gentop.helper.SharedPrefs
import com.velnovan.gentop.helper.fotoUrl
import com.velnovan.gentop.helper.getUsia
import com.velnovan.gentop.helper.showDialogFragment
import com.velnovan.gentop.helper.snackBarWithAnchor
import com.velnovan.gentop.helper.viewVisibility
import com.velnovan.gentop.model.ListAnakOrangtuaResponse
import com.velnovan.gentop.model.ListAnakOrangtuaResponseItem
import com.velnovan.gentop.model.ListNotifikasiResponse
import com.velnovan.gentop.model.ViewAnakResponse
import com.velnovan.gentop.service.DatabaseApi

import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

/**
 * snackAnchor is passed as the anchor to every snackbar this fragment shows, so each message sits
 * relative to that view.
 */
class OrangtuaHomeFragment(private val snackAnchor: View) : Fragment(), ListUserAnakAdapter.ListUserCallback,
    TambahAnakFragment.TambahAnakCallback, DetailAnakFragment.DetailAnakCallback {
    private lateinit var sharedPrefs: SharedPrefs
    /**
     * root holds the parent container from onCreateView. It supplies the context for dialogs and
     * Glide, and it is the parent view for snackbars.
     */
    private lateinit var root: ViewGroup
    /**
     * dialogListAnak is reassigned each time showListAnak runs. The adapter and the add row
     * dismiss whichever dialog is current.
     */
    private lateinit var dialogListAnak: AlertDialog
    private lateinit var btnAddAnak: MaterialButton
    private lateinit var recyclerView: RecyclerView
    private lateinit var ivAnakMore: ImageView
    private lateinit var ivFoto: ImageView
    private lateinit var llDetailAnak: LinearLayout
    private lateinit var tvNama: TextView
    private lateinit var tvUsia: TextView
    private lateinit var tvPanjang: TextView
    private lateinit var tvBerat: TextView
    private lateinit var tvKepala: TextView
    private lateinit var tvNoNotif: TextView
    private lateinit var cvDataAnak: MaterialCardView
    private lateinit var viewAnak: ConstraintLayout
    private lateinit var viewNoAnak: LinearLayout
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var progressBar: LinearLayout
    /**
     * isRefreshing is true only while a swipe-started load is running. In that case listAnak shows
     * the swipe spinner instead of the progressBar overlay. Every end path of a load sets it back
     * to false.
     */
    var isRefreshing: Boolean = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view: View =  inflater.inflate(R.layout.fragment_orangtua_home, container, false)
        // onCreateView needs a non-null container, because the !! throws NullPointerException when
        // the fragment is inflated without a parent.
        root = container!!
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        sharedPrefs = SharedPrefs(requireContext())

        // Inisialisasi
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar_home)
        (activity as AppCompatActivity).setSupportActionBar(toolbar)
        (activity as AppCompatActivity).supportActionBar?.setDisplayShowTitleEnabled(false)

        tvNama = view.findViewById(R.id.tv_orangtua_home_nama)
        tvUsia = view.findViewById(R.id.tv_orangtua_home_usia)
        tvPanjang = view.findViewById(R.id.tv_home_panjang)
        tvBerat = view.findViewById(R.id.tv_home_berat)
        tvKepala = view.findViewById(R.id.tv_home_kepala)
        cvDataAnak = view.findViewById(R.id.cv_home_data_anak)
        ivAnakMore = view.findViewById(R.id.iv_orangtua_home_anak_more)
        viewAnak = view.findViewById(R.id.view_orangtua_home_anak)
        viewNoAnak = view.findViewById(R.id.ll_view_orangtua_home_nodata)
        btnAddAnak = view.findViewById(R.id.btn_orangtua_home_add)
        llDetailAnak = view.findViewById(R.id.ll_home_detail_anak)
        ivFoto = view.findViewById(R.id.iv_orangtua_home_anak_foto)
        progressBar = view.findViewById(R.id.ll_progressBar)
        swipeRefreshLayout = view.findViewById(R.id.swipe_orangtua_home)

        swipeRefreshLayout.setColorSchemeResources(R.color.primary)

        // The flag is set before listAnak runs so that this reload uses the swipe spinner rather
        // than the full overlay.
        swipeRefreshLayout.setOnRefreshListener {
            isRefreshing = true
            listAnak(sharedPrefs.getString("ID_US_OT"))
        }

        tvNoNotif = view.findViewById(R.id.tv_no_notif)
        recyclerView = view.findViewById(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())

        // The first load runs with isRefreshing false, so it shows the progressBar overlay.
        listAnak(sharedPrefs.getString("ID_US_OT"))

    }

    /**
     * Builds the child-list dialog from an inflated layout. show() runs before the adapter is
     * created, so the adapter receives the dialog that is already showing and can dismiss it.
     */
    private fun showListAnak(list: ArrayList<ListAnakOrangtuaResponseItem>) {
        val inflater =  LayoutInflater.from(root.context)
        val viewDialog = inflater.inflate(R.layout.dialog_list_user, root, false)

        val tvTitle = viewDialog.findViewById<TextView>(R.id.tv_list_user_title)
        val llAdd = viewDialog.findViewById<LinearLayout>(R.id.ll_list_user_add)
        val rvListUser = viewDialog.findViewById<RecyclerView>(R.id.rv_list_user)

        val dialogBuilder = MaterialAlertDialogBuilder(root.context)
        dialogListAnak = dialogBuilder.setView(viewDialog).show()

        rvListUser.layoutManager = LinearLayoutManager(root.context)
        rvListUser.adapter = ListUserAnakAdapter(list, dialogListAnak, callback = this)

        tvTitle.text = "Daftar Anak"

        // Tapping the add row opens TambahAnakFragment with this fragment as its callback, then
        // closes the list dialog. A saved child therefore comes back through tambahAnakCallback.
        llAdd.setOnClickListener {
            showDialogFragment(
                TambahAnakFragment(
                    sharedPrefs.getString("ID_NK"),
                    sharedPrefs.getString("ID_US_OT"),
                    null,
                    this
                ), parentFragmentManager
            )
            dialogListAnak.dismiss()
        }
    }

    /**
     * Starts the chain that ends in viewAnak. When this call succeeds with status true, the
     * loading indicator stays on until viewAnak finishes, because only the status-false and
     * failure paths here turn it off.
     */
    private fun listAnak(id_us_ot: String?) {
        if (!isRefreshing) {
            viewVisibility(progressBar, true)
        } else {
            swipeRefreshLayout.isRefreshing = true
        }

        val request = DatabaseApi.create().listAnakOrangtua(id_us_ot)
        request.enqueue(object : Callback<ListAnakOrangtuaResponse> {
            override fun onResponse(
                call: Call<ListAnakOrangtuaResponse>,
                response: Response<ListAnakOrangtuaResponse>
            ) {
                // A null body is routed into onFailure with an HttpException, so it shares the
                // same indicator reset and connection snackbar.
                if (response.body() != null) {
                    val data = response.body()!!

                    // The more icon is bound to the latest list. The stored "SELECTED_AN" wins if
                    // one is present; otherwise the first item is saved and shown. For example,
                    // with no stored id and a list [A, B], A's idAn is saved and A is loaded.
                    if (data.status == true) {

                        ivAnakMore.setOnClickListener {
                            showListAnak(data.data!!)
                        }

                        if (sharedPrefs.getString("SELECTED_AN") != null) {
                            viewAnak(sharedPrefs.getString("SELECTED_AN"))
                        } else {
                            sharedPrefs.put("SELECTED_AN", data.data!![0].idAn!!)
                            viewAnak(data.data!![0].idAn)
                        }


                    } else {
                        // Hide layout utama
                        viewVisibility(llDetailAnak, false)
                        viewVisibility(viewNoAnak, true)
                        viewVisibility(viewAnak, false)

                        btnAddAnak.setOnClickListener {
                            showDialogFragment(
                                TambahAnakFragment(
                                    sharedPrefs.getString("ID_NK"),
                                    sharedPrefs.getString("ID_US_OT"),
                                    null,
                                    this@OrangtuaHomeFragment
                                ), parentFragmentManager
                            )
                        }

                        cvDataAnak.setOnClickListener {
                            snackBarWithAnchor(root,"Belum ada data anak",snackAnchor)
                        }

                        // No viewAnak call follows on this path, so the loading state is cleared
                        // here instead.
                        isRefreshing = false
                        swipeRefreshLayout.isRefreshing = false
                        viewVisibility(progressBar, false)
                    }

                } else onFailure(call, HttpException(response))
            }

            override fun onFailure(call: Call<ListAnakOrangtuaResponse>, t: Throwable) {
                // This skips the update once the fragment is detached, since getString needs an
                // attached context.
                if (!isAdded) return
                isRefreshing = false
                swipeRefreshLayout.isRefreshing = false
                viewVisibility(progressBar, false)
                snackBarWithAnchor(root,getString(R.string.failed_connection),snackAnchor)
            }

        })
    }

    /**
     * Fetches one child's record, fills the summary views from the first entry, then loads
     * notifications and the photo. As the last step started from listAnak, it clears the loading
     * state.
     */
    private fun viewAnak(id_an: String?) {
        val request = DatabaseApi.create().viewAnak(id_an)
        request.enqueue(object : Callback<ViewAnakResponse> {
            override fun onResponse(
                call: Call<ViewAnakResponse>,
                response: Response<ViewAnakResponse>
            ) {
                if (!isAdded) return
                if (response.body() != null) {
                    val data = response.body()!!

                    // When the status is false, the views keep their previous text. The
                    // notification load, the photo load and the indicator reset below still run.
                    if (data.status == true) {
                        tvNama.text = data.data!![0].nama
                        tvUsia.text = data.data!![0].tglLhr.getUsia()
                        tvPanjang.text = data.data!![0].panjang
                        tvBerat.text = data.data!![0].berat
                        tvKepala.text = data.data!![0].kepala

                        // The card tap opens AnakFragment with the child's id, name, age text from
                        // getUsia and the photo URL. All of these are taken from this response.
                        cvDataAnak.setOnClickListener {
                            showDialogFragment(
                                AnakFragment(
                                    data.data!![0].idAn,
                                    data.data!![0].nama,
                                    data.data!![0].tglLhr.getUsia(),
                                    fotoUrl("https://app-server.example/up/anak/${data.data!![0].cfoto}")
                                ), parentFragmentManager
                            )
                        }

                        // The detail screen receives "home" and this fragment as its callback. Its
                        // result arrives in detailAnakCallback.
                        viewAnak.setOnClickListener {
                            showDialogFragment(
                                DetailAnakFragment(
                                    data.data!![0].idAn,
                                    "home",
                                    this@OrangtuaHomeFragment
                                ), parentFragmentManager
                            )
                        }

                        viewVisibility(llDetailAnak, true)
                        viewVisibility(viewNoAnak, false)
                        viewVisibility(viewAnak, true)
                    }

                    // List Notif
                    listNotifikasi(id_an)

                    // The photo URL is built from cfoto. If the load fails, or there is no record,
                    // the placeholder drawable is shown.
                    Glide.with(root.context)
                        .load(data.data?.getOrNull(0)?.let { fotoUrl("https://app-server.example/up/anak/${it.cfoto}") })
                        .error(R.drawable.photo_placeholder)
                        .into(ivFoto)

                    // The indicators are reset after any non-null body, whether the status was
                    // true or false.
                    isRefreshing = false
                    swipeRefreshLayout.isRefreshing = false
                    viewVisibility(progressBar, false)

                } else onFailure(call, HttpException(response))
            }

            override fun onFailure(call: Call<ViewAnakResponse>, t: Throwable) {
                if (!isAdded) return
                isRefreshing = false
                swipeRefreshLayout.isRefreshing = false
                viewVisibility(progressBar, false)
                snackBarWithAnchor(root,getString(R.string.failed_connection),snackAnchor)
            }

        })
    }

    /**
     * Fills the notification list for the given child. A null body changes nothing, so the
     * previous adapter and text stay as they were.
     */
    private fun listNotifikasi(id_an: String?) {
        val request = DatabaseApi.create().listNotifikasi(id_an)
        request.enqueue(object : Callback<ListNotifikasiResponse> {
            override fun onResponse(
                call: Call<ListNotifikasiResponse>,
                response: Response<ListNotifikasiResponse>
            ) {
                if (response.body() != null) {
                    val data = response.body()!!

                    if (data.status == true) {
                        // The no-notification text is hidden and the list gets a new adapter built
                        // from the response items.
                        tvNoNotif.visibility = View.GONE

                        recyclerView.adapter =
                            ListNotifikasiAdapter(data.data!!)
                    } else {
                        // With status false the list is replaced by an empty one, so notifications
                        // from an earlier child do not remain, and the no-notification text shows.
                        tvNoNotif.visibility = View.VISIBLE
                        recyclerView.adapter =
                            ListNotifikasiAdapter(arrayListOf())
                    }

                }
            }

            // A failure shows the snackbar only. The indicators were already handled by viewAnak.
            override fun onFailure(call: Call<ListNotifikasiResponse>, t: Throwable) {
                if (!isAdded) return
                snackBarWithAnchor(root,getString(R.string.failed_connection),snackAnchor)
            }

        })
    }

    /**
     * Reloads the list. The child shown afterwards is whichever id "SELECTED_AN" holds when
     * listAnak's response arrives.
     */
    override fun listUserCallback() {
        listAnak(sharedPrefs.getString("ID_US_OT"))
    }

    /**
     * Only the "refreshList" action does anything: it shows the message and reloads. Any other
     * action is ignored.
     */
    override fun tambahAnakCallback(action: String, message: String) {
        if (action == "refreshList") {
            snackBarWithAnchor(root,message,snackAnchor)
            listAnak(sharedPrefs.getString("ID_US_OT"))
        }
    }

    /**
     * For "refreshList", the activity's back handling runs first, then the message and the reload
     * follow, the same as in tambahAnakCallback.
     */
    override fun detailAnakCallback(action: String, message: String) {
        if (action == "refreshList") {
            requireActivity().onBackPressed()
            snackBarWithAnchor(root,message,snackAnchor)
            listAnak(sharedPrefs.getString("ID_US_OT"))
        }
    }

}
