package com.velnovan.gentop.model

import com.google.gson.annotations.SerializedName

/**
 * detail is null, not empty, when its key is absent, so check it before reading detail[0].
 */
data class LoginResponse(

    @SerializedName("detail")
    val detail: List<DetailItem>? = null,

    @SerializedName("status")
    val status: Boolean? = null,

    @SerializedName("message")
    val message: String? = null
)
