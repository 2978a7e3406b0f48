/*
 * Shows the account details of one user in a dialog, either a health worker (nakes) or a parent
 * (orangtua), chosen by the type string passed in. onViewCreated sets up the toolbar, hides the
 * rows that do not apply to that type and starts one Retrofit request through DatabaseApi. The
 * response fills the text views, loads the photo with Glide and wires the edit and camera buttons
 * to child dialogs. Those dialogs report back through the three callback methods at the end, which
 * rerun the matching load so the screen shows the saved data. Only the parent branch reached with
 * a type other than "us_nk" or "us_ot" offers delete, which clears the stored selection, hands
 * "refreshView" to the caller and closes the screen.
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
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.swiperefreshlayout.widget.CircularProgressDrawable

import com.bumptech.glide.Glide
import com.velnovan.gentop.R
import com.velnovan.gentop.helper.SharedPrefs
import com.velnovan.gentop.helper.convertFullDateFromDbToView
import com.velnovan.gentop.helper.fotoUrl
import com.velnovan.gentop.helper.showAlertDialog
import com.velnovan.gentop.helper.showDialogFragment
import com.velnovan.gentop.helper.snackBar
import com.velnovan.gentop.helper.viewVisibility
import com.velnovan.gentop.model.GlobalResponse
import com.velnovan.gentop.model.ViewNakesResponse
import com.velnovan.gentop.model.ViewNakesResponseItem
import com.velnovan.gentop.model.ViewOrangtuaResponse
import com.velnovan.gentop.model.ViewOrangtuaResponseItem
import com.velnovan.gentop.service.DatabaseApi

import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

/**
 * id_us is the account that is fetched and that uploaded photos belong to, type picks the branch
 * in onViewCreated, and callback receives only the result of a delete.
 */
class DetailUserFragment(
    val id_us: String?,
    private val type: String?,
    val callback: DetailUserCallback
) : DialogFragment(), TambahOrangtuaFragment.TambahOrangtuaCallback, EditNakesFragment.EditNakesCallback, UploadFotoFragment.UploadFotoCallback {
    // View
    internal lateinit var root: ViewGroup
    /**
     * Overlay shown while a request runs; each load path decides itself when to hide it again.
     */
    internal lateinit var progressBar: LinearLayout
    internal lateinit var sharedPrefs: SharedPrefs
    private lateinit var tvNama: TextView
    private lateinit var tvEmail: TextView
    private lateinit var tvTelp: TextView
    private lateinit var tvNakes: TextView
    private lateinit var tvKota: TextView
    private lateinit var tvProvinsi: TextView
    private lateinit var tvUsia: TextView
    private lateinit var tvPekerjaan: TextView
    private lateinit var tvNama1: TextView
    private lateinit var tvUsia1: TextView
    private lateinit var tvPekerjaan1: TextView
    private lateinit var tvAlamat: TextView
    private lateinit var tvInstansi: TextView
    private lateinit var llNakes: LinearLayout
    private lateinit var vNakes: View
    private lateinit var llInstansi: LinearLayout
    private lateinit var vInstansi: View
    private lateinit var llPekerjaan: LinearLayout
    private lateinit var vPekerjaan: View
    private lateinit var llPekerjaan1: LinearLayout
    private lateinit var vPekerjaan1: View
    private lateinit var llUsia: LinearLayout
    private lateinit var vUsia: View
    private lateinit var llUsia1: LinearLayout
    private lateinit var vUsia1: View
    private lateinit var llNama1: LinearLayout
    private lateinit var vNama1: View
    private lateinit var llAlamat: LinearLayout
    private lateinit var vAlamat: View
    private lateinit var tvStatus: TextView
    private lateinit var tvTerdaftar: TextView
    private lateinit var ivFoto: ImageView
    private lateinit var ivEdit: ImageView
    private lateinit var ivDelete: ImageView
    private lateinit var ivCamera: ImageView
    private lateinit var circularProgressDrawable: CircularProgressDrawable

    /**
     * root keeps the parent container, which anchors every snackbar and gives Glide its context;
     * the !! throws if the fragment is inflated without a container.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_detail_user, container, false)
        root = container!!
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Created before any request starts, because the edit, camera and delete handlers all read
        // stored keys from it.
        sharedPrefs = SharedPrefs(requireContext())

        // Toolbar
        val toolbar: Toolbar = view.findViewById(R.id.toolbar_fragment)
        (activity as AppCompatActivity?)!!.apply {
            setSupportActionBar(toolbar)
            supportActionBar?.setDisplayShowTitleEnabled(false)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }
        toolbar.setNavigationOnClickListener { requireActivity().onBackPressed() }
        // Both account types show the same title, so "us_nk" or "us_ot" gives "Informasi Akun",
        // and any other value, null included, gives "Informasi Orang Tua".
        view.findViewById<TextView>(R.id.tv_title_toolbar_fragment).text = if (type == "us_nk") "Informasi Akun" else if (type == "us_ot") "Informasi Akun" else "Informasi Orang Tua"

        // Mapping view
        tvNama = view.findViewById(R.id.tv_informasi_user_nama)
        tvEmail = view.findViewById(R.id.tv_informasi_user_email)
        tvTelp = view.findViewById(R.id.tv_informasi_user_telp)
        tvNakes = view.findViewById(R.id.tv_informasi_user_nakes)
        tvKota = view.findViewById(R.id.tv_informasi_user_kota)
        tvProvinsi = view.findViewById(R.id.tv_informasi_user_provinsi)
        tvUsia = view.findViewById(R.id.tv_informasi_user_usia)
        tvPekerjaan = view.findViewById(R.id.tv_informasi_user_pekerjaan)
        tvNama1 = view.findViewById(R.id.tv_informasi_user_nama1)
        tvUsia1 = view.findViewById(R.id.tv_informasi_user_usia1)
        tvPekerjaan1 = view.findViewById(R.id.tv_informasi_user_pekerjaan1)
        tvAlamat = view.findViewById(R.id.tv_informasi_user_alamat)
        tvInstansi = view.findViewById(R.id.tv_informasi_user_instansi)
        llNakes = view.findViewById(R.id.ll_informasi_user_nakes)
        vNakes = view.findViewById(R.id.view_informasi_user_nakes)
        llInstansi = view.findViewById(R.id.ll_informasi_user_instansi)
        vInstansi = view.findViewById(R.id.view_informasi_user_instansi)
        llUsia = view.findViewById(R.id.ll_informasi_user_usia)
        vUsia = view.findViewById(R.id.view_informasi_user_usia)
        llPekerjaan = view.findViewById(R.id.ll_informasi_user_pekerjaan)
        vPekerjaan = view.findViewById(R.id.view_informasi_user_pekerjaan)
        llNama1 = view.findViewById(R.id.ll_informasi_user_nama1)
        vNama1 = view.findViewById(R.id.view_informasi_user_nama1)
        llUsia1 = view.findViewById(R.id.ll_informasi_user_usia1)
        vUsia1 = view.findViewById(R.id.view_informasi_user_usia1)
        llPekerjaan1 = view.findViewById(R.id.ll_informasi_user_pekerjaan1)
        vPekerjaan1 = view.findViewById(R.id.view_informasi_user_pekerjaan1)
        llAlamat = view.findViewById(R.id.ll_informasi_user_alamat)
        vAlamat = view.findViewById(R.id.view_informasi_user_alamat)
        tvStatus = view.findViewById(R.id.tv_informasi_user_status)
        tvTerdaftar = view.findViewById(R.id.tv_informasi_user_terdaftar)
        ivFoto = view.findViewById(R.id.iv_informasi_user_foto)
        ivEdit = view.findViewById(R.id.iv_informasi_user_edit)
        ivDelete = view.findViewById(R.id.iv_informasi_user_delete)
        ivCamera = view.findViewById(R.id.iv_informasi_user_camera)
        progressBar = view.findViewById(R.id.ll_progressBar)

        // Circular progress
        circularProgressDrawable = CircularProgressDrawable(requireContext())
        // This drawable spins as the Glide placeholder in both load paths, so it is started here,
        // before any response arrives.
        circularProgressDrawable.strokeWidth = 5f
        circularProgressDrawable.centerRadius = 60f
        circularProgressDrawable.setColorSchemeColors(ContextCompat.getColor(requireContext(), R.color.greyLight))
        circularProgressDrawable.start()

        // Load Orangtua or Nakes data by type
        if (type == "us_nk") {
            // For a health worker the parent-only rows are hidden, including the row that names
            // the assigned worker, and each row's divider view is hidden with it.
            viewNakes()
            // Hide view
            viewVisibility(llUsia, false)
            viewVisibility(llPekerjaan, false)
            viewVisibility(llNama1, false)
            viewVisibility(llUsia1, false)
            viewVisibility(llPekerjaan1, false)
            viewVisibility(llAlamat, false)
            viewVisibility(llNakes, false)
            viewVisibility(vUsia, false)
            viewVisibility(vPekerjaan, false)
            viewVisibility(vNama1, false)
            viewVisibility(vUsia1, false)
            viewVisibility(vPekerjaan1, false)
            viewVisibility(vAlamat, false)
            viewVisibility(vNakes, false)

            // Button delete dihide
            ivDelete.visibility = View.GONE
        } else if (type == "us_ot") {
            // "us_ot" and the fallback branch both load the parent record and hide the institution
            // row; they differ only in whether delete is offered.
            viewOrangtua()
            // Hide view
            viewVisibility(llInstansi, false)
            viewVisibility(vInstansi, false)

            // Button delete dihide
            ivDelete.visibility = View.GONE
        } else {
            // Reached for any type other than the two above, null included, and the only branch
            // where the delete button gets a listener.
            viewOrangtua()
            // Hide view
            viewVisibility(llInstansi, false)
            viewVisibility(vInstansi, false)

            // Delete Orangtua
            ivDelete.setOnClickListener {
                // The request starts only after the user confirms with "Ya, hapus"; cancelling
                // leaves everything unchanged.
                showAlertDialog(requireContext(), "Kamu yakin ingin menghapus akun ini?", "Ya, hapus", "Batal") {
                    viewVisibility(progressBar, true)

                    val client = DatabaseApi.create().deleteOrangtua(id_us)
                    client.enqueue(object : Callback<GlobalResponse> {
                        override fun onResponse(call: Call<GlobalResponse>, response: Response<GlobalResponse>) {
                            if (response.body() != null) {
                                if (response.body()!!.status == true) {
                                    // The stored SELECTED_OT key is cleared only when the server
                                    // reports success; a false status leaves it and the screen in
                                    // place.
                                    sharedPrefs.remove("SELECTED_OT")

                                    // After 100 ms the caller's callback runs first and the screen
                                    // closes second; the message!! throws if the success response
                                    // carries no message.
                                    Handler(Looper.getMainLooper()).postDelayed({
                                        callback.detailUserCallback("refreshView", response.body()!!.message!!)
                                        requireActivity().onBackPressed()
                                    }, 100L)
                                }
                                // Hidden whenever a body arrives, whatever the status. A null body
                                // is handled as a failure.
                                viewVisibility(progressBar, false)
                            } else onFailure(call, HttpException(response))
                        }

                        // Reached on connection errors and on responses without a body, and unlike
                        // the load paths it keeps the screen open and shows a snackbar.
                        override fun onFailure(call: Call<GlobalResponse>, t: Throwable) {
                            viewVisibility(progressBar, false)
                            snackBar(root, root.context.getString(R.string.failed_connection))
                        }

                    })
                }
            }
        }
    }

    // Orangtua
    private fun viewOrangtua() {
        // This method never hides the overlay itself; it stays until the getNakesName request it
        // triggers returns a body.
        viewVisibility(progressBar, true)
        val client = DatabaseApi.create().viewOrangtua(id_us)
        client.enqueue(object : Callback<ViewOrangtuaResponse> {
            override fun onResponse(call: Call<ViewOrangtuaResponse>, response: Response<ViewOrangtuaResponse>) {
                if (response.body() != null) {
                    if (response.body()!!.status == true) {
                        // Set data
                        tvNama.text = response.body()!!.data!![0].nama
                        tvUsia.text = response.body()!!.data!![0].usia
                        tvPekerjaan.text = response.body()!!.data!![0].pekerjaan
                        tvNama1.text = response.body()!!.data!![0].nama1
                        tvUsia1.text = response.body()!!.data!![0].usia1
                        tvPekerjaan1.text = response.body()!!.data!![0].pekerjaan1
                        tvAlamat.text = response.body()!!.data!![0].alamat
                        tvEmail.text = response.body()!!.data!![0].imel
                        tvTelp.text = response.body()!!.data!![0].telp
                        tvKota.text = response.body()!!.data!![0].kota
                        tvProvinsi.text = response.body()!!.data!![0].provinsi
                        // A second request fetches the assigned worker's name; the !! throws if
                        // the record has no worker id.
                        getNakesName(response.body()!!.data!![0].idNk!!)
                        // Only the string "0" reads as inactive, so any other value, null
                        // included, shows "Aktif".
                        tvStatus.text = if (response.body()!!.data!![0].status == "0") "Non-aktif" else "Aktif"
                        tvTerdaftar.text = convertFullDateFromDbToView(response.body()!!.data!![0].logdate)
                        // The listener captures this response, so an edit always starts from the
                        // latest load, and each reload replaces the listener.
                        ivEdit.setOnClickListener {
                            // A stored ID_US_NK value wins over the worker id in the record.
                            val idNk = sharedPrefs.getString("ID_US_NK") ?: response.body()!!.data!![0].idNk

                            // Arguments are positional, so their order must follow the
                            // ViewOrangtuaResponseItem constructor; fields this screen does not
                            // use are passed as null.
                            val item = ViewOrangtuaResponseItem(response.body()!!.data!![0].provinsi, response.body()!!.data!![0].telp,
                                response.body()!!.data!![0].kota, null, response.body()!!.data!![0].idUs, response.body()!!.data!![0].nama,
                                null, null, null, null, response.body()!!.data!![0].imel, response.body()!!.data!![0].idOt,
                                null, response.body()!!.data!![0].usia, response.body()!!.data!![0].pekerjaan, response.body()!!.data!![0].nama1,
                                response.body()!!.data!![0].usia1, response.body()!!.data!![0].pekerjaan1, response.body()!!.data!![0].alamat
                            )
                            // This fragment is passed as the callback, so a save comes back
                            // through tambahOrangtuaCallback and reloads the record.
                            showDialogFragment(TambahOrangtuaFragment(idNk, item, this@DetailUserFragment), parentFragmentManager)
                        }
                        ivCamera.setOnClickListener {
                            // The upload type is "us_ot" when an ID_US_OT value is stored and "ot"
                            // otherwise; the result returns through uploadFotoCallback.
                            val typeUploadFoto = if (sharedPrefs.getString("ID_US_OT") != null) {
                                "us_ot"
                            } else {
                                "ot"
                            }
                            showDialogFragment(UploadFotoFragment(id_us, typeUploadFoto, this@DetailUserFragment), parentFragmentManager)
                        }
                    }
                    // Set data foto; with no record the placeholder shows
                    Glide.with(root.context)
                        .load(response.body()!!.data?.getOrNull(0)?.let { fotoUrl("https://photos.example/up/orangtua/${it.foto}") })
                        .error(R.drawable.photo_placeholder)
                        .placeholder(circularProgressDrawable)
                        .into(ivFoto)
                } else onFailure(call, HttpException(response))
            }

            override fun onFailure(call: Call<ViewOrangtuaResponse>, t: Throwable) {
                // Any network failure or error status closes the screen instead of showing an
                // error, unless the screen was left already.
                if (isAdded) requireActivity().onBackPressed()
            }

        })
    }

    // Nakes
    private fun viewNakes() {
        // Unlike the parent load, this path hides the overlay itself once a body arrives.
        viewVisibility(progressBar, true)
        val client = DatabaseApi.create().viewNakes(id_us)
        client.enqueue(object : Callback<ViewNakesResponse> {
            override fun onResponse(call: Call<ViewNakesResponse>, response: Response<ViewNakesResponse>) {
                if (response.body() != null) {
                    // A false status leaves the previous text and listeners in place, but the
                    // photo is still reloaded and the overlay hidden below.
                    if (response.body()!!.status == true) {
                        // Set data
                        tvNama.text = response.body()!!.data!![0].nama
                        tvEmail.text = response.body()!!.data!![0].imel
                        tvTelp.text = response.body()!!.data!![0].telp
                        tvInstansi.text = response.body()!!.data!![0].instansi
                        tvKota.text = response.body()!!.data!![0].kota
                        tvProvinsi.text = response.body()!!.data!![0].provinsi
                        tvStatus.text = if (response.body()!!.data!![0].status == "0") "Non-aktif" else "Aktif"
                        tvTerdaftar.text = convertFullDateFromDbToView(response.body()!!.data!![0].logdate)
                        ivEdit.setOnClickListener {
                            // Same choice as for parents: the stored ID_US_NK value is used first,
                            // the record's worker id only when none is stored.
                            val idNk = sharedPrefs.getString("ID_US_NK") ?: response.body()!!.data!![0].idNk

                            // Positional arguments matching the ViewNakesResponseItem constructor;
                            // unused fields are null and the worker's own id comes from the
                            // record.
                            val item = ViewNakesResponseItem(response.body()!!.data!![0].provinsi, response.body()!!.data!![0].telp,
                                response.body()!!.data!![0].kota.toString(), null, response.body()!!.data!![0].idUs,
                                response.body()!!.data!![0].nama, null, response.body()!!.data!![0].idNk, null, null,
                                response.body()!!.data!![0].imel, response.body()!!.data!![0].instansi, null
                            )
                            showDialogFragment(EditNakesFragment(idNk, item, this@DetailUserFragment), parentFragmentManager)
                        }
                        ivCamera.setOnClickListener {
                            // The type is fixed to "us_nk" here, whichever user is signed in.
                            showDialogFragment(UploadFotoFragment(id_us, "us_nk", this@DetailUserFragment), parentFragmentManager)
                        }
                    }
                    // Set data foto; with no record the placeholder shows
                    Glide.with(root.context)
                        .load(response.body()!!.data?.getOrNull(0)?.let { fotoUrl("https://photos.example/up/nakes/${it.foto}") })
                        .error(R.drawable.photo_placeholder)
                        .placeholder(circularProgressDrawable)
                        .into(ivFoto)
                    // Hidden for every response with a body, whatever its status.
                    viewVisibility(progressBar, false)
                } else onFailure(call, HttpException(response))
            }

            override fun onFailure(call: Call<ViewNakesResponse>, t: Throwable) {
                // Same rule as the parent load: a failure or missing body closes the screen when
                // the fragment is still attached.
                if (isAdded) requireActivity().onBackPressed()
            }

        })
    }

    /**
     * Looks up the worker by id only to fill tvNakes, and for parent records it is the call that
     * hides the overlay. A failure here closes the whole screen, even though the parent data has
     * already been shown.
     */
    private fun getNakesName(id: String) {
        val client = DatabaseApi.create().viewNakes(id)
        client.enqueue(object : Callback<ViewNakesResponse> {
            override fun onResponse(call: Call<ViewNakesResponse>, response: Response<ViewNakesResponse>) {
                if (response.body() != null) {
                    if (response.body()!!.status == true) {
                        // Set data
                        tvNakes.text = response.body()!!.data!![0].nama
                    }
                    viewVisibility(progressBar, false)
                } else onFailure(call, HttpException(response))
            }

            override fun onFailure(call: Call<ViewNakesResponse>, t: Throwable) {
                if (isAdded) requireActivity().onBackPressed()
            }

        })
    }

    // Callback
    interface DetailUserCallback {
        /**
         * action names what the caller should do and message is text from the server; this class
         * only ever sends "refreshView" after a delete.
         */
        fun detailUserCallback(action: String, message: String)
    }

    /**
     * Only "refreshViewOt" reloads the parent record and shows the message; any other action is
     * ignored.
     */
    override fun tambahOrangtuaCallback(action: String, message: String) {
        if (action == "refreshViewOt") {
            viewOrangtua()
            snackBar(root, message)
        }
    }

    /**
     * Only "refreshViewNk" reloads the worker record; other actions are ignored.
     */
    override fun editNakesCallback(action: String, message: String) {
        if (action == "refreshViewNk") {
            viewNakes()
            snackBar(root, message)
        }
    }

    /**
     * The upload dialog serves both account types, so both reload actions are handled here; any
     * other action does nothing.
     */
    override fun uploadFotoCallback(action: String, message: String) {
        if (action == "refreshViewNk") {
            viewNakes()
            snackBar(root, message)
        } else if (action == "refreshViewOt") {
            viewOrangtua()
            snackBar(root, message)
        }
    }
}
