package com.velnovan.gentop.model

import com.google.gson.annotations.SerializedName

/**
 * url is the medium thumbnail's address.
 */
data class Medium(

    @SerializedName("url")
    val url: String? = null

)
