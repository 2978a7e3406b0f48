package com.velnovan.gentop.model

import com.google.gson.annotations.SerializedName

/**
 * data is an ArrayList because the adapters take one; it is null when its key is absent.
 */
data class ListAnakNakesResponse(

    @SerializedName("data")
    val data: ArrayList<ListAnakNakesResponseItem>? = null,

    @SerializedName("status")
    val status: Boolean? = null,

    @SerializedName("message")
    val message: String? = null
)
