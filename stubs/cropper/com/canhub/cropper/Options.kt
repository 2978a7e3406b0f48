// Stand-in for the cropper's options builder, which the served com.vanniktech:android-image-cropper
// (package com.canhub.cropper) lacks: options { ... } hands on to its CropImageContractOptions and
// CropImageOptions.
package com.canhub.cropper

import android.graphics.Bitmap
import android.net.Uri

class CropImageOptionsBuilder(private val options: CropImageOptions) {

    fun setAspectRatio(aspectRatioX: Int, aspectRatioY: Int) {
        options.aspectRatioX = aspectRatioX
        options.aspectRatioY = aspectRatioY
        options.fixAspectRatio = true
    }

    fun setOutputCompressFormat(format: Bitmap.CompressFormat) {
        options.outputCompressFormat = format
    }
}

fun options(uri: Uri? = null, builder: CropImageOptionsBuilder.() -> Unit): CropImageContractOptions {
    val options = CropImageOptions()
    CropImageOptionsBuilder(options).builder()
    return CropImageContractOptions(uri, options)
}
