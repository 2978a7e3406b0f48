/*
 * Lets the user pick and square-crop a photo, then uploads it as multipart data to an endpoint
 * chosen by type and closes itself on success. The pick button launches the cropper. A successful
 * crop stores the content Uri for the preview, and a file path and name for the upload. The save
 * button reads that file's bytes into a part and enqueues the request that type selects. On a
 * successful body the callback gets an action string and the server message before a back press;
 * otherwise the progress overlay is hidden and a snackbar shows the message.
 */
package com.velnovan.gentop.fragment

import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import com.bumptech.glide.Glide
import com.canhub.cropper.CropImageContract
import com.canhub.cropper.options
import com.google.android.material.button.MaterialButton
import com.velnovan.gentop.R
import com.velnovan.gentop.helper.getImageBytes
import com.velnovan.gentop.helper.snackBar
import com.velnovan.gentop.helper.viewVisibility
import com.velnovan.gentop.model.GlobalResponse
import com.velnovan.gentop.service.DatabaseApi
import java.io.File
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

/**
 * id is passed unchanged to the update call. type picks both the toolbar title and the endpoint,
 * and null or any unknown value falls to the updateFotoAnak branch.
 */
class UploadFotoFragment(
        private val id: String?,
        private val type: String?,
        private val callback: UploadFotoCallback
): DialogFragment() {

    private lateinit var root: ViewGroup
    private lateinit var ivFoto: ImageView
    private lateinit var progressBar: LinearLayout

    /**
     * Both are set only by a successful crop and read by uploadImage. If a later crop is
     * cancelled, they keep the values from the last successful one.
     */
    private var uriPath: String? = null
    private var fileName: String? = null

    /**
     * The launcher is registered as a property initializer so registration happens before the
     * fragment is created, as the result API requires. The lambda reads selectedPhoto, which is
     * declared below; that works because the lambda only runs once a result arrives.
     */
    private val cropImage = registerForActivityResult(CropImageContract()) { result ->
        if (result.isSuccessful) {
            selectedPhoto = result.uriContent
            Glide.with(this).load(selectedPhoto).into(ivFoto)
            uriPath = result.getUriFilePath(requireContext())
            // This assumes the cropper returned a file path. The file's name becomes the multipart
            // filename.
            fileName = File(uriPath!!).name
        }
    }
    private var selectedPhoto: Uri? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The parent container, not the inflated view, is kept as the anchor for every snackbar. A
        // null container throws here.
        root = container!!

        return inflater.inflate(R.layout.fragment_upload_foto, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val toolbar = view.findViewById<Toolbar>(R.id.toolbar_fragment)
        (activity as AppCompatActivity?)!!.run {
            setSupportActionBar(toolbar)
            supportActionBar?.setDisplayShowTitleEnabled(false)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }
        toolbar.setNavigationOnClickListener {
            requireActivity().onBackPressed()
        }
        val tvTitle = view.findViewById<TextView>(R.id.tv_title_toolbar_fragment)
        // us_nk and us_ot share one title. Null or unknown values fall to else, matching the else
        // branch in updateFoto.
        tvTitle.text = when (type) {
            "ot" -> "Upload Foto Orang Tua"
            "us_nk" -> "Upload Foto Akun"
            "us_ot" -> "Upload Foto Akun"
            else -> "Upload Foto Anak"
        }

        ivFoto = view.findViewById(R.id.iv_upload_foto_foto)
        progressBar = view.findViewById(R.id.ll_progressBar)
        view.findViewById<MaterialButton>(R.id.btn_upload_foto_save).setOnClickListener {
            // selectedPhoto is only set together with uriPath, so this check also guards the file
            // read in uploadImage.
            if (selectedPhoto != null) {
                uploadImage()
            } else {
                snackBar(root,"Foto belum dipilih")
            }
        }
        view.findViewById<MaterialButton>(R.id.btn_upload_foto_pick).setOnClickListener {
            cropImage.launch(
                    options {
                        setAspectRatio(1, 1)
                        setOutputCompressFormat(Bitmap.CompressFormat.JPEG)
                    }
            )
        }
    }


    private fun uploadImage() {
        // The overlay stays visible on success, because only the failure paths hide it while the
        // dialog closes.
        viewVisibility(progressBar, true)
        val uploadImage = getImageBytes(uriPath)
        // Offset 0 and the full length send the whole file; for example, a 20000-byte crop becomes
        // a 20000-byte body.
        val uploadImageRequest = uploadImage.toRequestBody("image/*".toMediaTypeOrNull(), 0, uploadImage.size)
        // The part is sent under the form field name image and carries the cropped file's name.
        val uploadImageFile = MultipartBody.Part.createFormData("image", fileName, uploadImageRequest)

        updateFoto(id, uploadImageFile)
    }


    private fun updateFoto(id: String?, image: MultipartBody.Part) {
        // The branches differ only in endpoint and action string. ot and us_ot both call
        // updateFotoOrangtua and send refreshViewOt. us_nk calls updateFotoNakes with
        // refreshViewNk, and anything else calls updateFotoAnak with refreshViewAn.
        when (type) {
            "ot" -> DatabaseApi.create().updateFotoOrangtua(id, image).enqueue(object : Callback<GlobalResponse> {
                override fun onResponse(call: Call<GlobalResponse>, response: Response<GlobalResponse>) {
                    val resp = response.body()
                    resp?.let {
                        // status is compared to true, so a false or null status takes the refusal
                        // path and shows the server's message.
                        if (it.status == true) {
                            // The callback runs before the back press, so the caller gets the
                            // action and message; the back press is skipped when the dialog was
                            // left already.
                            callback.uploadFotoCallback("refreshViewOt", it.message!!)
                            if (isAdded) requireActivity().onBackPressed()
                        } else {
                            viewVisibility(progressBar, false)
                            snackBar(root, it.message!!)
                        }
                    } ?: onFailure(call, HttpException(response))
                }

                // This runs when the request could not be completed, or had an error status, so
                // the connection message is shown instead of a server message.
                override fun onFailure(call: Call<GlobalResponse>, t: Throwable) {
                    viewVisibility(progressBar, false)
                    snackBar(root, root.context.getString(R.string.failed_connection))
                }
            })
            "us_nk" -> DatabaseApi.create().updateFotoNakes(id, image).enqueue(object : Callback<GlobalResponse> {
                override fun onResponse(call: Call<GlobalResponse>, response: Response<GlobalResponse>) {
                    val resp = response.body()
                    resp?.let {
                        if (it.status == true) {
                            callback.uploadFotoCallback("refreshViewNk", it.message!!)
                            if (isAdded) requireActivity().onBackPressed()
                        } else {
                            viewVisibility(progressBar, false)
                            snackBar(root, it.message!!)
                        }
                    } ?: onFailure(call, HttpException(response))
                }

                override fun onFailure(call: Call<GlobalResponse>, t: Throwable) {
                    viewVisibility(progressBar, false)
                    snackBar(root, root.context.getString(R.string.failed_connection))
                }
            })
            "us_ot" -> DatabaseApi.create().updateFotoOrangtua(id, image).enqueue(object : Callback<GlobalResponse> {
                override fun onResponse(call: Call<GlobalResponse>, response: Response<GlobalResponse>) {
                    val resp = response.body()
                    resp?.let {
                        if (it.status == true) {
                            callback.uploadFotoCallback("refreshViewOt", it.message!!)
                            if (isAdded) requireActivity().onBackPressed()
                        } else {
                            viewVisibility(progressBar, false)
                            snackBar(root, it.message!!)
                        }
                    } ?: onFailure(call, HttpException(response))
                }

                override fun onFailure(call: Call<GlobalResponse>, t: Throwable) {
                    viewVisibility(progressBar, false)
                    snackBar(root, root.context.getString(R.string.failed_connection))
                }
            })
            else -> DatabaseApi.create().updateFotoAnak(id, image).enqueue(object : Callback<GlobalResponse> {
                override fun onResponse(call: Call<GlobalResponse>, response: Response<GlobalResponse>) {
                    val resp = response.body()
                    resp?.let {
                        if (it.status == true) {
                            callback.uploadFotoCallback("refreshViewAn", it.message!!)
                            if (isAdded) requireActivity().onBackPressed()
                        } else {
                            viewVisibility(progressBar, false)
                            snackBar(root, it.message!!)
                        }
                    } ?: onFailure(call, HttpException(response))
                }

                override fun onFailure(call: Call<GlobalResponse>, t: Throwable) {
                    viewVisibility(progressBar, false)
                    snackBar(root, root.context.getString(R.string.failed_connection))
                }
            })
        }
    }

    /**
     * The host implements this. It receives one of the refreshView action strings from updateFoto
     * plus the server message, and is invoked only when the response status is true.
     */
    interface UploadFotoCallback {
        fun uploadFotoCallback(action: String, message: String)
    }
}
