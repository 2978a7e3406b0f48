package com.velnovan.gentop.helper

import android.content.Context
import android.widget.ImageView
import androidx.core.content.ContextCompat
import java.io.File

/**
 * Sets the drawable on the view, tinted with the colour resource.
 */
fun setImageViewDrawable(context: Context, drawable: Int, color: Int, imageView: ImageView) {
    imageView.setImageDrawable(ContextCompat.getDrawable(context, drawable))
    imageView.setColorFilter(ContextCompat.getColor(context, color))
}

/**
 * Reads the whole file at path; a null path throws.
 */
fun getImageBytes(path: String?): ByteArray = File(path!!).readBytes()
