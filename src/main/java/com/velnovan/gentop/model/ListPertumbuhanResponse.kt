/*
 * Gson reply envelope like ListOrangtuaResponse, but its data list is declared as a mutable
 * ArrayList.
 */
package com.velnovan.gentop.model

import com.google.gson.annotations.SerializedName

data class ListPertumbuhanResponse(

    @SerializedName("data")
    val data: ArrayList<ListPertumbuhanResponseItem>? = null,

    @SerializedName("status")
    val status: Boolean? = null,

    @SerializedName("message")
    val message: String? = null
)
