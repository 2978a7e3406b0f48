package com.velnovan.gentop.model

import com.google.gson.annotations.SerializedName

/**
 * data is an ArrayList because ListSkriningAdapter takes one; it is null when its key is absent.
 */
data class ListSkriningResponse(

    @SerializedName("data")
    val data: ArrayList<ListSkriningResponseItem>? = null,

    @SerializedName("status")
    val status: Boolean? = null,

    @SerializedName("message")
    val message: String? = null
)
