/*
 * Gson reply envelope: a nullable list of ListOrangtuaResponseItem, a Boolean status and a
 * message.
 */
package com.velnovan.gentop.model

import com.google.gson.annotations.SerializedName

data class ListOrangtuaResponse(

    @SerializedName("data")
    val data: List<ListOrangtuaResponseItem>? = null,

    @SerializedName("status")
    val status: Boolean? = null,

    @SerializedName("message")
    val message: String? = null
)
