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

/**
 * The photo address url, or where the system property gentop.foto.url is set (README), the same
 * path under that property's scheme and host.
 */
fun fotoUrl(url: String): String =
    System.getProperty("gentop.foto.url")?.let { it.trimEnd('/') + "/" + url.substringAfter("://").substringAfter('/') } ?: url
