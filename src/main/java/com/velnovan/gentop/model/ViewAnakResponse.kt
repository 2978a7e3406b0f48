/*
 * Carries one Gson-parsed reply: a nullable list of ViewAnakResponseItem entries, a status flag
 * and a message.
 */
package com.velnovan.gentop.model

import com.google.gson.annotations.SerializedName

data class ViewAnakResponse(

    @SerializedName("data")
    val data: List<ViewAnakResponseItem>? = null,

    @SerializedName("status")
    val status: Boolean? = null,

    @SerializedName("message")
    val message: String? = null

)
