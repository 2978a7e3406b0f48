/*
 * Shows one child record in a dialog, loaded by the id in id_an, and lets the user edit it, upload
 * its photo or delete it. onViewCreated binds the views, sets up the toolbar and the photo
 * spinner, then calls viewAnak. viewAnak fills the text fields, starts the parent lookup in getOt
 * and the health-worker lookup in getNk, loads the photo with Glide and wires the edit and camera
 * buttons. The edit and photo dialogs answer through tambahAnakCallback and uploadFotoCallback,
 * which reload everything by calling viewAnak again. After a delete, the host is told through
 * DetailAnakCallback before the dialog is dismissed.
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
import com.velnovan.gentop.helper.convertDateFromDbToView
import com.velnovan.gentop.helper.fotoUrl
import com.velnovan.gentop.helper.showAlertDialog
import com.velnovan.gentop.helper.showDialogFragment
import com.velnovan.gentop.helper.snackBar
import com.velnovan.gentop.helper.viewVisibility
import com.velnovan.gentop.model.ViewAnakResponse
import com.velnovan.gentop.model.ViewAnakResponseItem
import com.velnovan.gentop.model.ViewNakesResponse
import com.velnovan.gentop.model.ViewOrangtuaResponse
import com.velnovan.gentop.model.GlobalResponse
import com.velnovan.gentop.service.DatabaseApi
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

/**
 * id_an is the key for the view, delete and photo-upload requests. parent decides what the host is
 * told after a successful delete: "anak" sends "back", "home" sends "refreshList", and any other
 * value sends nothing, although the dialog is still dismissed.
 */
class DetailAnakFragment(
    val id_an : String?,
    val parent : String?,
    val callback: DetailAnakCallback
) : DialogFragment(), TambahAnakFragment.TambahAnakCallback, UploadFotoFragment.UploadFotoCallback {

    private lateinit var tvNama : TextView
    private lateinit var tvLahir : TextView
    private lateinit var tvKelamin : TextView
    private lateinit var tvHamil : TextView
    private lateinit var tvBerat : TextView
    private lateinit var tvPanjang : TextView
    private lateinit var tvKepala : TextView
    private lateinit var tvPuskesmas : TextView
    private lateinit var tvIchc : TextView
    private lateinit var tvKtp : TextView
    private lateinit var tvKohort : TextView
    private lateinit var tvDokter : TextView
    private lateinit var tvNakes1 : TextView
    private lateinit var tvNakes2 : TextView
    private lateinit var tvKader : TextView
    private lateinit var tvIbuTelp : TextView
    private lateinit var tvNakes : TextView
    private lateinit var tvTgl : TextView
    private lateinit var ivFoto: ImageView
    private lateinit var ivEdit : ImageView
    private lateinit var ivCamera : ImageView
    private lateinit var ivDelete : ImageView
    /**
     * This is the container from onCreateView. It anchors every snackbar and gives Glide its
     * context, so it must be set before any response arrives.
     */
    lateinit var root: ViewGroup
    /**
     * Shown while viewAnak or the delete request is running, and hidden again by viewVisibility
     * when they finish.
     */
    lateinit var progressBar : LinearLayout
    lateinit var sharedPrefs : SharedPrefs
    /**
     * This is Glide's placeholder for ivFoto, so the spinner shows in the photo slot while the
     * image loads.
     */
    private lateinit var circularProgressDrawable : CircularProgressDrawable


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view =  inflater.inflate(R.layout.fragment_detail_anak, container, false)
        // The fragment needs a parent container, because a null one throws here.
        root = container!!
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // This is used only to remove the SELECTED_AN entry after a successful delete.
        sharedPrefs = SharedPrefs(requireContext())

        // toolbar
        val toolbar: Toolbar = view.findViewById(R.id.toolbar_fragment)
        (activity as AppCompatActivity?)!!.setSupportActionBar(toolbar)
        (activity as AppCompatActivity?)!!.supportActionBar?.setDisplayShowTitleEnabled(false)
        (activity as AppCompatActivity?)!!.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The back arrow goes through the activity's back handling rather than calling dismiss()
        // directly.
        toolbar.setNavigationOnClickListener {
            requireActivity().onBackPressed()
        }

        // toolbar title
        val toolbarTitle = view.findViewById<TextView>(R.id.tv_title_toolbar_fragment)
        toolbarTitle.text = "Informasi Anak"

        // component
        tvNama = view.findViewById(R.id.tv_informasi_anak_nama)
        tvLahir = view.findViewById(R.id.tv_informasi_anak_lahir)
        tvKelamin = view.findViewById(R.id.tv_informasi_anak_kelamin)
        tvHamil = view.findViewById(R.id.tv_informasi_anak_hamil)
        tvBerat = view.findViewById(R.id.tv_informasi_anak_berat)
        tvPanjang = view.findViewById(R.id.tv_informasi_anak_panjang)
        tvKepala = view.findViewById(R.id.tv_informasi_anak_kepala)
        tvPuskesmas = view.findViewById(R.id.tv_informasi_anak_puskesmas)
        tvIchc = view.findViewById(R.id.tv_informasi_anak_ichc)
        tvKtp = view.findViewById(R.id.tv_informasi_anak_ktp)
        tvKohort = view.findViewById(R.id.tv_informasi_anak_kohort)
        tvDokter = view.findViewById(R.id.tv_informasi_anak_dokter)
        tvNakes1 = view.findViewById(R.id.tv_informasi_anak_nakes1)
        tvNakes2 = view.findViewById(R.id.tv_informasi_anak_nakes2)
        tvKader = view.findViewById(R.id.tv_informasi_anak_kader)
        tvIbuTelp = view.findViewById(R.id.tv_informasi_anak_ibuTelp)
        tvNakes = view.findViewById(R.id.tv_informasi_anak_nakes)
        tvTgl = view.findViewById(R.id.tv_informasi_anak_tgl)
        ivFoto = view.findViewById(R.id.iv_informasi_anak_foto)
        ivEdit = view.findViewById(R.id.iv_informasi_anak_edit)
        ivCamera = view.findViewById(R.id.iv_informasi_anak_camera)
        ivDelete = view.findViewById(R.id.iv_informasi_anak_delete)
        progressBar = view.findViewById(R.id.ll_progressBar)

        // progress bar glide image
        circularProgressDrawable = CircularProgressDrawable(requireContext())
        // These sizes are in pixels. start() is required here, or the placeholder would show a
        // still arc instead of a spinning one.
        circularProgressDrawable.strokeWidth = 5f
        circularProgressDrawable.centerRadius = 60f
        circularProgressDrawable.setColorSchemeColors(ContextCompat.getColor(requireContext(), R.color.greyLight))
        circularProgressDrawable.start()

        // viewAnak
        viewAnak()

        // The delete request runs only after the user taps the positive button. The progress bar
        // covers the screen until a response or failure arrives.
        ivDelete.setOnClickListener {
            // confirm before deleting the child's data
            showAlertDialog (
                requireContext(),
                pesan = "Kamu yakin ingin menghapus data anak ini?",
                btnPositiveInfo = "Ya, hapus",
                btnNegativeInfo = "Batal",
                dataYes = {
                    viewVisibility(progressBar,true)

                    // delete anak
                    DatabaseApi.create().deleteAnak(id_an).enqueue(object : Callback<GlobalResponse>{
                        // A non-null body with status true counts as success. A non-null body with
                        // status false shows the server message, and a null body is routed to
                        // onFailure as an HttpException.
                        override fun onResponse(call: Call<GlobalResponse>, response: Response<GlobalResponse>) {
                            if (response.body() != null) {
                                if (response.body()!!.status == true) {
                                    // The stored selection is cleared before the host is notified,
                                    // so the host reads the updated prefs.
                                    sharedPrefs.remove("SELECTED_AN")
                                    // The host callback and dismiss() run on the main thread 100
                                    // ms after the response. The callback fires first, while the
                                    // fragment is still attached.
                                    Handler(Looper.getMainLooper()).postDelayed({
                                        if (parent == "anak") callback.detailAnakCallback("back", response.body()!!.message!!)
                                        else if (parent == "home") callback.detailAnakCallback("refreshList", response.body()!!.message!!)
                                        dismiss()
                                    }, 100)
                                } else snackBar(root, response.body()!!.message!!)
                                // This hides the bar in both status branches. On success it runs
                                // before the delayed dismiss.
                                viewVisibility(progressBar,false)

                            } else onFailure(call, HttpException(response)) }
                        // Real network errors and null bodies both end here. Both show the same
                        // connection message from R.string.failed_connection.
                        override fun onFailure(call: Call<GlobalResponse>, t: Throwable) {
                            viewVisibility(progressBar,false)
                            snackBar(root, root.context.getString(R.string.failed_connection))
                        }
                    })
                }
            )
        }
    }

    private fun viewAnak() {

        // The bar stays visible until a response body arrives; an error status is a failure.
        viewVisibility(progressBar,true)

        // Only the first item of data is read. A true status is taken to mean that data is present
        // and not empty.
        DatabaseApi.create().viewAnak(id_an).enqueue(object : Callback<ViewAnakResponse>{
            override fun onResponse(call: Call<ViewAnakResponse>, response: Response<ViewAnakResponse>) {
                if (response.body() != null) {
                    if (response.body()!!.status == true) {
                        tvNama.text = response.body()!!.data!![0].nama
                        tvLahir.text = convertDateFromDbToView(response.body()!!.data!![0].tglLhr)
                        // A sex value of "0" shows "Perempuan". Every other value, including null,
                        // shows "Laki-laki".
                        tvKelamin.text = if (response.body()!!.data!![0].sex == "0") {
                            "Perempuan"
                        } else {"Laki-laki"}
                        // The unit is added to the raw string. For example, "38" becomes "38
                        // minggu", and berat "3200" becomes "3200 gram".
                        tvHamil.text = response.body()!!.data!![0].kehamilan + " minggu"
                        tvBerat.text = response.body()!!.data!![0].berat + " gram"
                        tvPanjang.text = response.body()!!.data!![0].panjang + " cm"
                        tvKepala.text = response.body()!!.data!![0].kepala + " cm"
                        tvPuskesmas.text = response.body()!!.data!![0].puskesmas
                        tvIchc.text = response.body()!!.data!![0].ichc
                        tvKtp.text = response.body()!!.data!![0].ktp
                        tvKohort.text = response.body()!!.data!![0].kohort
                        tvDokter.text = response.body()!!.data!![0].dokter
                        tvNakes1.text = response.body()!!.data!![0].nakes1
                        tvNakes2.text = response.body()!!.data!![0].nakes2
                        tvKader.text = response.body()!!.data!![0].kader
                        // These ids start two separate requests. tvIbuTelp and tvNakes fill in
                        // whenever those calls return, independently of this response.
                        getOt(response.body()!!.data!![0].idOt!!)
                        getNk(response.body()!!.data!![0].idNk!!)
                        tvTgl.text = convertDateFromDbToView(response.body()!!.data!![0].tgl)

                        // The listener is bound again on each successful load, so the edit form
                        // gets the latest values. Fields the form does not take are passed as
                        // null, and this fragment is the callback, so a save comes back through
                        // tambahAnakCallback.
                        ivEdit.setOnClickListener {
                            val tambahAnakFragment = TambahAnakFragment(
                                null,
                                null,
                                ViewAnakResponseItem(
                                    response.body()!!.data!![0].panjang,
                                    response.body()!!.data!![0].nama,
                                    response.body()!!.data!![0].tglLhr,
                                    null,
                                    null,
                                    response.body()!!.data!![0].berat,
                                    response.body()!!.data!![0].idAn,
                                    null,
                                    response.body()!!.data!![0].sex,
                                    response.body()!!.data!![0].kehamilan,
                                    response.body()!!.data!![0].kepala,
                                    null,
                                    response.body()!!.data!![0].tgl,
                                    response.body()!!.data!![0].puskesmas,
                                    response.body()!!.data!![0].ichc,
                                    response.body()!!.data!![0].ktp,
                                    response.body()!!.data!![0].kohort,
                                    response.body()!!.data!![0].dokter,
                                    response.body()!!.data!![0].nakes1,
                                    response.body()!!.data!![0].nakes2,
                                    response.body()!!.data!![0].kader
                                ),
                                this@DetailAnakFragment
                            )
                            showDialogFragment(tambahAnakFragment, parentFragmentManager)
                        }

                        ivCamera.setOnClickListener {
                            // Uploads for the same id_an. A finished upload reports back through
                            // uploadFotoCallback, which reloads the record.
                            val uploadFotoFragment = UploadFotoFragment(id_an,"an", this@DetailAnakFragment)
                            showDialogFragment(uploadFotoFragment, parentFragmentManager)
                        }
                    }
                    // The photo is requested for any non-null body, even when status is false. The
                    // spinner shows while loading, and photo_placeholder replaces it if the load
                    // fails or there is no record to take it from.
                    Glide.with(root.context).load(response.body()!!.data?.getOrNull(0)?.let { fotoUrl("https://app.example/up/anak/" + it.foto) })
                        .error(R.drawable.photo_placeholder)
                        .placeholder(circularProgressDrawable)
                        .into(ivFoto)

                    // This is reached only with a non-null body. When the body is null, onFailure
                    // closes the screen instead.
                    viewVisibility(progressBar,false)
                } else onFailure(call, HttpException(response))
            }

            // Failures from a null body also arrive here, so a missing body closes the screen as
            // well.
            override fun onFailure(call: Call<ViewAnakResponse>, t: Throwable) {
                // A network failure closes the screen through a back press instead of showing an
                // error, unless the screen was left already.
                if (isAdded) requireActivity().onBackPressed()
            }
        })
    }

    /**
     * Fills tvIbuTelp with the first parent record as "nama - telp". For example, nama A and telp
     * B give "A - B". A null body or a status that is not true leaves the text unchanged.
     */
    fun getOt(id_ot : String){
        DatabaseApi.create().viewOrangtua(id_ot).enqueue(object :
            Callback<ViewOrangtuaResponse> {
            override fun onResponse(call: Call<ViewOrangtuaResponse>, response: Response<ViewOrangtuaResponse>) {
                if (response.body() != null){
                    if (response.body()?.status == true){
                        tvIbuTelp.text = response.body()?.data!![0].nama + " - " + response.body()?.data!![0].telp
                    }
                }
            }
            // The field shows the literal text "error 500" for any failure of this request.
            override fun onFailure(call: Call<ViewOrangtuaResponse>,t: Throwable) {
                tvIbuTelp.text = "error 500"
            }
        })


    }

    /**
     * Fills tvNakes with the name from the first health-worker record. As in getOt, a null body or
     * a status that is not true leaves the text unchanged.
     */
    fun getNk(id_nk : String){
        DatabaseApi.create().viewNakes(id_nk).enqueue(object :
            Callback<ViewNakesResponse> {
            override fun onResponse(call: Call<ViewNakesResponse>, response: Response<ViewNakesResponse>) {
                if (response.body() != null){
                    if (response.body()?.status == true){
                        tvNakes.text = response.body()?.data!![0].nama
                    }
                }
            }
            // The field shows the literal text "error 500" for any failure of this request.
            override fun onFailure(call: Call<ViewNakesResponse>,t: Throwable) {
                tvNakes.text = "error 500"
            }
        })
    }

    /**
     * This class sends the action "back" or "refreshList", chosen by parent, with the server's
     * delete message.
     */
    interface DetailAnakCallback{
        fun detailAnakCallback(action : String, message : String)
    }

    /**
     * Only "refreshView" is acted on, and other actions are ignored. The reload also runs getOt,
     * getNk and the Glide load again.
     */
    override fun tambahAnakCallback(action: String, message: String) {
        if (action == "refreshView"){
            snackBar(root, message)
            viewAnak()
        }
    }

    /**
     * Only "refreshViewAn" triggers a reload. The reload also fetches the photo again, so a newly
     * uploaded one appears.
     */
    override fun uploadFotoCallback(action: String, message: String) {
        if (action == "refreshViewAn"){
            snackBar(root, message)
            viewAnak()
        }
    }
}
