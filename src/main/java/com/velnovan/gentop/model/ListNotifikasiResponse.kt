package com.velnovan.gentop.model

import com.google.gson.annotations.SerializedName

/**
 * data is an ArrayList because ListNotifikasiAdapter takes one; it is null when its key is absent.
 */
data class ListNotifikasiResponse(

    @SerializedName("data")
    val data: ArrayList<ListNotifikasiResponseItem>? = null,

    @SerializedName("status")
    val status: Boolean? = null,

    @SerializedName("message")
    val message: String? = null
)
