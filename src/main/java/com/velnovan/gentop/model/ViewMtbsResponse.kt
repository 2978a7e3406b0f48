/*
 * Carries one Gson-parsed reply: a nullable list of ViewMtbsResponseItem entries, a status flag
 * and a message.
 */
package com.velnovan.gentop.model

import com.google.gson.annotations.SerializedName

data class ViewMtbsResponse(

    @SerializedName("data")
    val data: List<ViewMtbsResponseItem>? = null,

    @SerializedName("status")
    val status: Boolean? = null,

    @SerializedName("message")
    val message: String? = null

)
