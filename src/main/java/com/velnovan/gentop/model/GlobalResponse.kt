package com.velnovan.gentop.model

import com.google.gson.annotations.SerializedName

/**
 * Reply of every insert, update and delete call; both fields stay null when their key is absent.
 */
data class GlobalResponse(

    @SerializedName("status")
    val status: Boolean? = null,

    @SerializedName("message")
    val message: String? = null
)
