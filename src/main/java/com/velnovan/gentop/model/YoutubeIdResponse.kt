/*
 * Holds the JSON reply of json-youtube; Kotlin gives it a no-arg constructor, so a missing key
 * leaves its property null.
 */
package com.velnovan.gentop.model

import com.google.gson.annotations.SerializedName

data class YoutubeIdResponse(
    @SerializedName("status")
    val status: Boolean? = null,
    @SerializedName("message")
    val message: String? = null,
    @SerializedName("data")
    val data: List<String>? = null
)
