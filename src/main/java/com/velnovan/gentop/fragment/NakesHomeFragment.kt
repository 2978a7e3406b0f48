/*
 * Builds a home screen from a chain of three asynchronous requests keyed by the id stored under
 * "ID_US_NK": a list of parents, then the details of one selected parent, then that parent's
 * children. listOrangtua starts the chain, its success calls viewOrangtua, and that success calls
 * listAnakOrangtua, so each request ends the loading state the one before it left on. The selected
 * parent's id is kept in SharedPrefs under "SELECTED_OT", and the chain and the children refresh
 * both read it. Dialog fragments opened from here report back through the four callback
 * interfaces, and each callback re-runs all or part of the chain.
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
import com.velnovan.gentop.adapter.ListAnakOrangtuaAdapter
import com.velnovan.gentop.adapter.ListUserOrangtuaAdapter
import com.velnovan.gentop.helper.SharedPrefs
import com.velnovan.gentop.helper.fotoUrl
import com.velnovan.gentop.helper.showDialogFragment
import com.velnovan.gentop.helper.snackBarWithAnchor
import com.velnovan.gentop.helper.viewVisibility
import com.velnovan.gentop.model.ListAnakOrangtuaResponse
import com.velnovan.gentop.model.ListOrangtuaResponse
import com.velnovan.gentop.model.ListOrangtuaResponseItem
import com.velnovan.gentop.model.ViewOrangtuaResponse
import com.velnovan.gentop.service.DatabaseApi

import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

/**
 * Every snackbar this fragment shows is anchored to snackAnchor, so the caller must pass a view
 * that stays attached while the fragment is shown.
 */
class NakesHomeFragment(private val snackAnchor: View) : Fragment(),
    ListUserOrangtuaAdapter.ListUserCallback, TambahAnakFragment.TambahAnakCallback,
    TambahOrangtuaFragment.TambahOrangtuaCallback, DetailUserFragment.DetailUserCallback {
    private lateinit var sharedPrefs: SharedPrefs
    private lateinit var ivFoto: ImageView
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var tvNama: TextView
    private lateinit var tvEmail: TextView
    private lateinit var ivOrangtuaMore: ImageView
    private lateinit var progressBar: LinearLayout
    private lateinit var viewOrangtua: ConstraintLayout
    private lateinit var viewNoOrangtua: LinearLayout
    private lateinit var btnAddOrangtua: MaterialButton
    private lateinit var recyclerView: RecyclerView
    private lateinit var llAddAnak: LinearLayout
    private lateinit var cvListSemuaAnak: MaterialCardView
    private lateinit var cvListAnakOrangtua: MaterialCardView

    /**
     * Reassigned each time showListOrangTua runs, and only read after that, so the lateinit is
     * never read before it is set.
     */
    private lateinit var dialogListOrangtua: AlertDialog

    /**
     * The container from onCreateView, reused as the context for dialogs and Glide, as the parent
     * for dialog inflation and as the snackbar host.
     */
    private lateinit var root: ViewGroup
    /**
     * Set true only by a swipe, so listOrangtua shows the swipe spinner instead of the full
     * overlay; the end or failure of the parent list or parent view request clears it.
     */
    var isRefreshing = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_nakes_home, container, false)
        // The non-null assertion means the fragment must be added into a container view; with a
        // null container this throws.
        root = container!!
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        sharedPrefs = SharedPrefs(requireContext())
        val toolbar: Toolbar = view.findViewById(R.id.toolbar_home)
        (activity as AppCompatActivity?)!!.setSupportActionBar(toolbar)
        (activity as AppCompatActivity?)!!.supportActionBar?.setDisplayShowTitleEnabled(false)
        tvNama = view.findViewById(R.id.tv_nakes_home_nama)
        tvEmail = view.findViewById(R.id.tv_nakes_home_email)
        ivOrangtuaMore = view.findViewById(R.id.iv_nakes_home_orangtua_more)
        viewOrangtua = view.findViewById(R.id.view_nakes_home_orangtua)
        viewNoOrangtua = view.findViewById(R.id.ll_view_nakes_home_nodata)
        btnAddOrangtua = view.findViewById(R.id.btn_nakes_home_add)
        recyclerView = view.findViewById(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        llAddAnak = view.findViewById(R.id.ll_nakes_home_add)
        cvListSemuaAnak = view.findViewById(R.id.cv_home_list_semua_anak)
        cvListAnakOrangtua = view.findViewById(R.id.cv_home_list_anak_orangtua)
        ivFoto = view.findViewById(R.id.iv_nakes_home_orangtua_foto)
        progressBar = view.findViewById(R.id.ll_progressBar)
        swipeRefreshLayout = view.findViewById(R.id.swipe_nakes_home)
        swipeRefreshLayout.setColorSchemeResources(R.color.primary)

        // isRefreshing is set before the call so that listOrangtua picks the spinner branch rather
        // than turning on the overlay.
        swipeRefreshLayout.setOnRefreshListener {
            isRefreshing = true
            listOrangtua(sharedPrefs.getString("ID_US_NK"))
        }

        cvListSemuaAnak.setOnClickListener {
            val fragment = ListAnakNakesFragment(sharedPrefs.getString("ID_US_NK"))
            showDialogFragment(fragment, parentFragmentManager)
        }

        // Initial load; the header, parent card and children list are all filled in later by the
        // request chain, not here.
        listOrangtua(sharedPrefs.getString("ID_US_NK"))
    }

    private fun showListOrangTua(list: ArrayList<ListOrangtuaResponseItem>) {
        // Inflated against root only for its layout params and not attached, since the dialog
        // takes ownership of the view.
        val dialogView = LayoutInflater.from(root.context).inflate(R.layout.dialog_list_user, root, false)
        val tvTitle: TextView = dialogView.findViewById(R.id.tv_list_user_title)
        val llAdd: LinearLayout = dialogView.findViewById(R.id.ll_list_user_add)
        val rvListUser: RecyclerView = dialogView.findViewById(R.id.rv_list_user)
        dialogListOrangtua = MaterialAlertDialogBuilder(root.context)
            .setView(dialogView)
            .show()
        rvListUser.layoutManager = LinearLayoutManager(root.context)
        // The adapter gets the dialog as well as this fragment as its ListUserCallback, so it can
        // close the dialog and trigger listUserCallback.
        rvListUser.adapter = ListUserOrangtuaAdapter(list, dialogListOrangtua, this)
        tvTitle.text = "Daftar Orang Tua"
        llAdd.setOnClickListener {
            dialogListOrangtua.dismiss()
            val fragment = TambahOrangtuaFragment(sharedPrefs.getString("ID_US_NK"), null, callback = this)
            showDialogFragment(fragment, parentFragmentManager)
        }
    }

    private fun listOrangtua(id: String?) {
        // Exactly one loading indicator is shown: the overlay on a normal load, the swipe spinner
        // on a pull-to-refresh.
        if (!isRefreshing) viewVisibility(progressBar, true) else swipeRefreshLayout.isRefreshing = true
        DatabaseApi.create().listOrangTua(id).enqueue(object : Callback<ListOrangtuaResponse> {
            override fun onResponse(
                call: Call<ListOrangtuaResponse>,
                response: Response<ListOrangtuaResponse>
            ) {
                // A null body is sent to onFailure wrapped in an HttpException, so it gets the
                // same cleanup and snackbar as a network error.
                if (response.body() != null) {
                    if (response.body()!!.status == true) {
                        // The listener captures this response, so the list dialog shows the data
                        // from the latest successful load until a later load replaces the
                        // listener.
                        ivOrangtuaMore.setOnClickListener {
                            showListOrangTua(response.body()!!.data as ArrayList<ListOrangtuaResponseItem>)
                        }
                        // Example: with nothing stored and data [A, B], A's idOt is saved and A is
                        // shown; later loads keep showing the stored id even if the order changes.
                        // The loading state is left on here because viewOrangtua ends it.
                        if (sharedPrefs.getString("SELECTED_OT") != null) {
                            viewOrangtua(sharedPrefs.getString("SELECTED_OT"))
                        } else {
                            // No parent selected yet: default to the first one in the list
                            sharedPrefs.put("SELECTED_OT", response.body()!!.data!![0].idOt!!)
                            viewOrangtua(response.body()!!.data!![0].idOt)
                        }
                    } else {
                        // This status-false branch shows the no-data layout and hides both parent
                        // and children cards; it clears the loading state itself because no
                        // further request follows it.
                        viewVisibility(cvListAnakOrangtua, false)
                        viewVisibility(viewNoOrangtua, true)
                        viewVisibility(viewOrangtua, false)
                        btnAddOrangtua.setOnClickListener {
                            val fragment = TambahOrangtuaFragment(sharedPrefs.getString("ID_US_NK"), null, callback = this@NakesHomeFragment)
                            showDialogFragment(fragment, parentFragmentManager)
                        }
                        isRefreshing = false
                        swipeRefreshLayout.isRefreshing = false
                        viewVisibility(progressBar, false)
                    }
                } else onFailure(call, HttpException(response))
            }

            override fun onFailure(call: Call<ListOrangtuaResponse>, t: Throwable) {
                // Returns early once the fragment is detached, since getString and the views need
                // an attached fragment.
                if (!isAdded) return
                isRefreshing = false
                swipeRefreshLayout.isRefreshing = false
                viewVisibility(progressBar, false)
                snackBarWithAnchor(root, getString(R.string.failed_connection), snackAnchor)
            }

        })
    }

    private fun viewOrangtua(id: String?) {
        DatabaseApi.create().viewOrangtua(id).enqueue(object : Callback<ViewOrangtuaResponse> {
            override fun onResponse(
                call: Call<ViewOrangtuaResponse>,
                response: Response<ViewOrangtuaResponse>
            ) {
                // The detach check comes first because every branch below touches views or the
                // context.
                if (!isAdded) return
                if (response.body() != null) {
                    if (response.body()!!.status == true) {
                        // Only the first record of data is used for the header, the detail dialog
                        // and the add-child dialog.
                        tvNama.text = response.body()!!.data!![0].nama
                        tvEmail.text = response.body()!!.data!![0].imel
                        viewOrangtua.setOnClickListener {
                            val fragment = DetailUserFragment(
                                response.body()!!.data!![0].idOt, "ot", callback = this@NakesHomeFragment
                            )
                            showDialogFragment(fragment, parentFragmentManager)
                        }
                        viewVisibility(cvListAnakOrangtua, true)
                        viewVisibility(viewNoOrangtua, false)
                        viewVisibility(viewOrangtua, true)
                        llAddAnak.setOnClickListener {
                            val fragment = TambahAnakFragment(
                                sharedPrefs.getString("ID_US_NK"),
                                response.body()!!.data!![0].idOt,
                                null,
                                this@NakesHomeFragment
                            )
                            showDialogFragment(fragment, parentFragmentManager)
                        }
                        // Chains the children load with the same id this request used, which is
                        // either the stored selection or the first list item's id.
                        listAnakOrangtua(id)
                    }
                    // If the photo fails to load, or there is no record, the placeholder drawable
                    // is shown instead.
                    Glide.with(root.context)
                        .load(response.body()!!.data?.getOrNull(0)?.let { fotoUrl("https://files.example/up/orangtua/${it.cfoto}") })
                        .error(R.drawable.photo_placeholder).into(ivFoto)
                    // This ends the loading state that listOrangtua started, whether that was the
                    // overlay or the swipe spinner; the overlay stays on for the children load,
                    // which hides it.
                    isRefreshing = false
                    swipeRefreshLayout.isRefreshing = false
                    if (response.body()!!.status != true) viewVisibility(progressBar, false)
                } else onFailure(call, HttpException(response))
            }

            override fun onFailure(call: Call<ViewOrangtuaResponse>, t: Throwable) {
                if (!isAdded) return
                isRefreshing = false
                swipeRefreshLayout.isRefreshing = false
                viewVisibility(progressBar, false)
                snackBarWithAnchor(root, getString(R.string.failed_connection), snackAnchor)
            }
        })
    }

    private fun listAnakOrangtua(id: String?) {
        // Turns the overlay on whatever isRefreshing is, so a swipe refresh also shows the overlay
        // while children load.
        viewVisibility(progressBar, true)
        DatabaseApi.create().listAnakOrangtua(id)
            .enqueue(object : Callback<ListAnakOrangtuaResponse> {
                override fun onResponse(
                    call: Call<ListAnakOrangtuaResponse>,
                    response: Response<ListAnakOrangtuaResponse>
                ) {
                    if (!isAdded) return
                    if (response.body() != null) {
                        if (response.body()!!.status == true) {
                            recyclerView.adapter = ListAnakOrangtuaAdapter(
                                response.body()!!.data!!,
                                parentFragmentManager
                            )
                        } else {
                            // A status-false reply installs an empty adapter, so the children of a
                            // previously shown parent do not stay on screen.
                            recyclerView.adapter =
                                ListAnakOrangtuaAdapter(arrayListOf(), parentFragmentManager)
                        }
                        viewVisibility(progressBar, false)
                    } else onFailure(call, HttpException(response))
                }

                // Leaves isRefreshing and the spinner alone, since viewOrangtua already reset them
                // before this request started.
                override fun onFailure(call: Call<ListAnakOrangtuaResponse>, t: Throwable) {
                    if (!isAdded) return
                    viewVisibility(progressBar, false)
                    snackBarWithAnchor(
                        root,
                        getString(R.string.failed_connection),
                        snackAnchor
                    )
                }
            })
    }

    /**
     * Re-runs the whole chain from the parent list whenever the list adapter calls back.
     */
    override fun listUserCallback() = listOrangtua(sharedPrefs.getString("ID_US_NK"))

    /**
     * Only "refreshList" is acted on; any other action string is ignored and shows no message.
     */
    override fun tambahOrangtuaCallback(action: String, message: String) {
        if (action == "refreshList") {
            snackBarWithAnchor(root, message, snackAnchor)
            listOrangtua(sharedPrefs.getString("ID_US_NK"))
        }
    }

    override fun tambahAnakCallback(action: String, message: String) {
        if (action == "refreshList") {
            snackBarWithAnchor(root, message, snackAnchor)
            // Reloads only the children, using the stored selected parent id, without refetching
            // the parent list or details.
            listAnakOrangtua(sharedPrefs.getString("SELECTED_OT"))
        }
    }

    /**
     * "refreshView" re-runs the full chain, so both the parent header and the list dialog data are
     * reloaded after the detail dialog reports a change.
     */
    override fun detailUserCallback(action: String, message: String) {
        if (action == "refreshView") {
            snackBarWithAnchor(root, message, snackAnchor)
            listOrangtua(sharedPrefs.getString("ID_US_NK"))
        }
    }
}
