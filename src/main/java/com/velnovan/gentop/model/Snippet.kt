package com.velnovan.gentop.model

import com.google.gson.annotations.SerializedName

/**
 * Only the fields the video list reads are mapped.
 */
data class Snippet(

    @SerializedName("title")
    val title: String? = null,

    @SerializedName("description")
    val description: String? = null,

    @SerializedName("thumbnails")
    val thumbnails: Thumbnails? = null,

    @SerializedName("channelTitle")
    val channelTitle: String? = null

)
