/*
 * Shows the signed-in user's name, email and photo on a settings screen, and offers logout plus
 * links to a website, email, WhatsApp and the phone dialer. onViewCreated binds the views and then
 * calls viewOrangTua or viewNakes, depending on which stored id exists. Each of those enqueues a
 * Retrofit call whose callback fills the views and ends the loading state. The isRefreshing flag
 * is shared by the swipe listener and both loaders: it decides whether the swipe spinner or the
 * full progress overlay is shown, and every completion path resets it. The contact links sit on a
 * bottom sheet, and their click listeners are attached when the sheet expands.
 */
package com.velnovan.gentop.fragment

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.card.MaterialCardView
import com.velnovan.gentop.R
import com.velnovan.gentop.activity.LoginActivity
import com.velnovan.gentop.helper.SharedPrefs
import com.velnovan.gentop.helper.fotoUrl
import com.velnovan.gentop.helper.showAlertDialog
import com.velnovan.gentop.helper.showDialogFragment
import com.velnovan.gentop.helper.snackBarWithAnchor
import com.velnovan.gentop.helper.viewVisibility
import com.velnovan.gentop.model.ViewNakesResponse
import com.velnovan.gentop.model.ViewOrangtuaResponse
import com.velnovan.gentop.service.DatabaseApi

import java.util.Calendar

import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

/**
 * snackAnchor is the view that every snackbar from this screen is anchored to. The
 * DetailUserCallback it implements is passed into each DetailUserFragment opened from the account
 * card.
 */
class PengaturanFragment(private val snackAnchor: View) : Fragment(), DetailUserFragment.DetailUserCallback {
    private lateinit var tvNama: TextView
    private lateinit var tvEmail: TextView
    private lateinit var ivFoto: ImageView
    private lateinit var cvAkun: MaterialCardView
    private lateinit var progressBar: LinearLayout
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var root: ViewGroup
    /**
     * True only while a swipe-triggered load is in flight. It is set before the loader runs, so
     * the loader shows the swipe spinner instead of the progress overlay.
     */
    var isRefreshing = false
    lateinit var sharedPrefs: SharedPrefs

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_pengaturan, container, false)
        // The container is kept as the parent for snackbars and as the Glide context. If the
        // fragment is created without a container, the !! throws NullPointerException here.
        root = container!!

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must be created before the swipe listener and the initial load, because both read the
        // stored ids from it.
        sharedPrefs = SharedPrefs(requireContext())

        val toolbar = view.findViewById<Toolbar>(R.id.toolbar_fragment)
        (activity as AppCompatActivity).setSupportActionBar(toolbar)
        (activity as AppCompatActivity).supportActionBar?.setDisplayShowTitleEnabled(false)
        val title = view.findViewById<TextView>(R.id.tv_title_toolbar_fragment)
        title.text = "Pengaturan"

        tvNama = view.findViewById(R.id.tv_pengaturan_nama)
        tvEmail = view.findViewById(R.id.tv_pengaturan_email)
        cvAkun = view.findViewById(R.id.cv_pengaturan_akun)
        ivFoto = view.findViewById(R.id.iv_pengaturan_foto)
        progressBar = view.findViewById(R.id.ll_progressBar)
        swipeRefreshLayout = view.findViewById(R.id.swipe_pengaturan)
        swipeRefreshLayout.setColorSchemeResources(R.color.primary)
        swipeRefreshLayout.setOnRefreshListener {
            isRefreshing = true
            // The parent id is checked first, so if both keys are stored the parent profile is
            // shown. If neither key is stored, no request is made.
            if (sharedPrefs.getString("ID_US_OT") != null) {
                viewOrangTua(sharedPrefs.getString("ID_US_OT"))
            } else if (sharedPrefs.getString("ID_US_NK") != null) {
                viewNakes(sharedPrefs.getString("ID_US_NK"))
            }
        }

        // Initial load with isRefreshing still false, so the loader shows the progress overlay
        // rather than the swipe spinner.
        if (sharedPrefs.getString("ID_US_OT") != null) {
            viewOrangTua(sharedPrefs.getString("ID_US_OT"))
        } else if (sharedPrefs.getString("ID_US_NK") != null) {
            viewNakes(sharedPrefs.getString("ID_US_NK"))
        }

        val logout = view.findViewById<LinearLayout>(R.id.ll_logout)
        logout.setOnClickListener {
            // Only on confirmation are all stored preferences cleared, LoginActivity started and
            // the host activity finished, so Back does not return to this screen.
            requireContext().showAlertDialog("Kamu yakin ingin logout?", "Ya, Logout", "Batal") {
                sharedPrefs.clear()
                requireActivity().startActivity(Intent(requireActivity(), LoginActivity::class.java))
                requireActivity().finish()
            }
        }

        val gentop = view.findViewById<ConstraintLayout>(R.id.view_pengaturan_gentop)
        gentop.setOnClickListener {
            openWebsite("https://app-site.example/")
        }

        // BottomSheetBehavior.from throws IllegalArgumentException unless the view's layout params
        // carry a BottomSheetBehavior inside a CoordinatorLayout.
        val bottomSheetBehavior =
            BottomSheetBehavior.from(view.findViewById(R.id.bottom_sheet_velnovan))
        val velnovan = view.findViewById<ConstraintLayout>(R.id.view_pengaturan_velnovan)
        velnovan.setOnClickListener {
            // Any state other than expanded, such as collapsed, hidden or settling, goes to
            // expanded; an expanded sheet collapses.
            if (bottomSheetBehavior.state != BottomSheetBehavior.STATE_EXPANDED) {
                bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
            } else {
                bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
            }
        }

        bottomSheetBehavior.addBottomSheetCallback(object :
            BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                // The row listeners are set each time the sheet reaches STATE_EXPANDED.
                // setOnClickListener replaces the previous listener, so repeated expansions do not
                // stack handlers. Until the first expansion, the rows have no click handler.
                when (newState) {
                    BottomSheetBehavior.STATE_EXPANDED -> {
                        bottomSheet.apply {
                            findViewById<LinearLayout>(R.id.ll_velnovan_website)
                                .setOnClickListener {
                                    openWebsite("https://studio-site.example/")
                                }
                            findViewById<LinearLayout>(R.id.ll_velnovan_email)
                                .setOnClickListener {
                                    openEmail()
                                }
                            findViewById<LinearLayout>(R.id.ll_velnovan_whatsapp)
                                .setOnClickListener {
                                    openWhatsApp()
                                }
                            findViewById<LinearLayout>(R.id.ll_velnovan_telpon).setOnClickListener {
                                openCallDial()
                            }
                        }
                    }
                }
            }

            // onSlide is abstract in BottomSheetCallback, so it must be overridden even though
            // nothing reacts to sliding.
            override fun onSlide(bottomSheet: View, slideOffset: Float) {

            }
        })

    }

    /**
     * The id may be null and is passed to the API as is. The loading indicator chosen depends on
     * isRefreshing, which the swipe listener sets beforehand.
     */
    private fun viewOrangTua(id: String?) {
        if (!isRefreshing) {
            viewVisibility(progressBar, true)
        } else {
            swipeRefreshLayout.isRefreshing = true
        }
        DatabaseApi.create().viewOrangtua(id).enqueue(object : Callback<ViewOrangtuaResponse> {
            override fun onResponse(
                call: Call<ViewOrangtuaResponse>,
                response: Response<ViewOrangtuaResponse>
            ) {
                // The UI is updated only when a body was parsed; a null body, as on an error
                // status, is handled as a failure. When status is not true, the server's message
                // is shown in a snackbar.
                if (!isAdded) return
                response.body()?.let {
                    if (it.status == true) {
                        // A true status is expected to come with at least one record in data; the
                        // first record supplies both name and email.
                        tvNama.text = it.data?.get(0)!!.nama
                        tvEmail.text = it.data[0].imel
                        // The listener captures this request's id, so the detail dialog opens for
                        // the same user whose data is shown. "us_ot" tells DetailUserFragment
                        // which user type it is.
                        cvAkun.setOnClickListener {
                            val newFragment =
                                DetailUserFragment(
                                    id,
                                    "us_ot",
                                    this@PengaturanFragment
                                )
                            newFragment.showDialogFragment(parentFragmentManager)
                        }
                    } else {
                        // When status is not true, message is expected to be non-null.
                        snackBarWithAnchor(root, it.message!!, snackAnchor)
                    }
                    // If the photo load fails, or there is no record, the placeholder drawable is
                    // shown.
                    Glide.with(root.context)
                        .load(it.data?.getOrNull(0)?.let { d -> fotoUrl("https://app-site.example/up/orangtua/" + d.cfoto) })
                        .error(R.drawable.photo_placeholder)
                        .into(ivFoto)
                    // The loading state is reset after both the status-true and status-false
                    // branches, so neither indicator stays visible.
                    isRefreshing = false
                    swipeRefreshLayout.isRefreshing = false
                    viewVisibility(progressBar, false)
                } ?: onFailure(call, HttpException(response))
            }

            // Also reached from onResponse with an HttpException when the body is null. The
            // throwable is ignored, and a generic connection message is always shown.
            override fun onFailure(call: Call<ViewOrangtuaResponse>, t: Throwable) {
                if (!isAdded) return
                isRefreshing = false
                swipeRefreshLayout.isRefreshing = false
                viewVisibility(progressBar, false)
                snackBarWithAnchor(root, getString(R.string.failed_connection), snackAnchor)
            }
        })
    }

    /**
     * Follows the same flow as viewOrangTua, but uses the viewNakes endpoint, passes the "us_nk"
     * type to DetailUserFragment and builds the photo URL from the nakes path.
     */
    private fun viewNakes(id: String?) {
        if (!isRefreshing) {
            viewVisibility(progressBar, true)
        } else {
            swipeRefreshLayout.isRefreshing = true
        }
        DatabaseApi.create().viewNakes(id).enqueue(object : Callback<ViewNakesResponse> {
            override fun onResponse(
                call: Call<ViewNakesResponse>,
                response: Response<ViewNakesResponse>
            ) {
                // The callback can arrive after the fragment is detached. Without this guard,
                // getString and parentFragmentManager would throw IllegalStateException.
                if (!isAdded) return
                response.body()?.let {
                    if (it.status == true) {
                        tvNama.text = it.data?.get(0)!!.nama
                        tvEmail.text = it.data[0].imel
                        cvAkun.setOnClickListener {
                            val newFragment =
                                DetailUserFragment(
                                    id,
                                    "us_nk",
                                    this@PengaturanFragment
                                )
                            newFragment.showDialogFragment(parentFragmentManager)
                        }
                    } else {
                        snackBarWithAnchor(root, it.message!!, snackAnchor)
                    }
                    // With a status-false reply and no record, getOrNull(0) yields null, so Glide
                    // receives a null model and falls back to the drawable.
                    Glide.with(root.context)
                        .load(it.data?.getOrNull(0)?.let { d -> fotoUrl("https://app-site.example/up/nakes/" + d.cfoto) })
                        .error(R.drawable.photo_placeholder)
                        .into(ivFoto)
                    isRefreshing = false
                    swipeRefreshLayout.isRefreshing = false
                    viewVisibility(progressBar, false)
                } ?: onFailure(call, HttpException(response))
            }

            override fun onFailure(call: Call<ViewNakesResponse>, t: Throwable) {
                if (!isAdded) return
                isRefreshing = false
                swipeRefreshLayout.isRefreshing = false
                viewVisibility(progressBar, false)
                snackBarWithAnchor(root, getString(R.string.failed_connection), snackAnchor)
            }
        })
    }

    /**
     * If no installed app handles ACTION_VIEW for the URL, startActivity throws
     * ActivityNotFoundException. That exception is caught and logged, so the tap has no visible
     * effect.
     */
    private fun openWebsite(url: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(url)
            startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun openEmail() {
        try {
            var greeting = "Hallo Tim Contoh"
            val t = Calendar.getInstance()
            // The four ranges cover every HOUR_OF_DAY value from 0 to 23, so the initial greeting
            // is always replaced. For example, at 16:30 the hour is 16, which selects the third
            // greeting.
            when (t[Calendar.HOUR_OF_DAY]) {
                in 0..10 -> {
                    greeting = "Selamat pagi Tim Contoh"
                }
                in 11..14 -> {
                    greeting = "Selamat siang Tim Contoh"
                }
                in 15..17 -> {
                    greeting = "Selamat sore Tim Contoh"
                }
                in 18..23 -> {
                    greeting = "Selamat malam Tim Contoh"
                }
            }
            val emailTujuan = "mail@studio-site.example"
            val emailIntent = Intent(Intent.ACTION_SENDTO)
            // ACTION_SENDTO with a bare mailto: URI limits the chooser to email apps. The
            // recipient goes in EXTRA_EMAIL, and the time-based greeting becomes the body text.
            emailIntent.data = Uri.parse("mailto:")
            emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(emailTujuan))
            emailIntent.putExtra(Intent.EXTRA_TEXT, greeting)
            startActivity(emailIntent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun openWhatsApp() {
        try {
            var greeting = "Hallo Tim Contoh"
            val t = Calendar.getInstance()
            // Uses the same hour-to-greeting table as openEmail; the two must be edited together
            // to stay consistent.
            when (t[Calendar.HOUR_OF_DAY]) {
                in 0..10 -> {
                    greeting = "Selamat pagi Tim Contoh"
                }
                in 11..14 -> {
                    greeting = "Selamat siang Tim Contoh"
                }
                in 15..17 -> {
                    greeting = "Selamat sore Tim Contoh"
                }
                in 18..23 -> {
                    greeting = "Selamat malam Tim Contoh"
                }
            }
            val phone = "6281200000000" // E.164 format without "+" sign
            // The phone number and greeting are passed as query parameters. WhatsApp or a browser,
            // whichever handles the link, opens a chat prefilled with the greeting.
            val url = "http://api.whatsapp.com/send?phone=$phone&text=$greeting"
            val waLink = Intent(Intent.ACTION_VIEW)
            waLink.data = Uri.parse(url)
            startActivity(waLink)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun openCallDial() {
        try {
            val phone = "081200000000"
            val url = "tel:$phone"
            // ACTION_DIAL only opens the dialer with the number filled in. The user must press
            // call, and no CALL_PHONE permission is needed.
            val callDial = Intent(Intent.ACTION_DIAL)
            callDial.data = Uri.parse(url)
            startActivity(callDial)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Invoked by DetailUserFragment with an action and a message. The body is empty, so this
     * screen does not reload or react after the dialog reports back.
     */
    override fun detailUserCallback(action: String, message: String) {
    }
}
