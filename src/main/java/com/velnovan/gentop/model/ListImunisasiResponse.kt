package com.velnovan.gentop.model

import com.google.gson.annotations.SerializedName

/**
 * data is an ArrayList because the adapter takes one; it is null when its key is absent.
 */
data class ListImunisasiResponse(

    @SerializedName("data")
    val data: ArrayList<ListImunisasiResponseItem>? = null,

    @SerializedName("status")
    val status: Boolean? = null,

    @SerializedName("message")
    val message: String? = null
)
