package com.velnovan.gentop.model

import com.google.gson.annotations.SerializedName

/**
 * One logged-in account; id_ot is only sent for a parent. status is "1" active, "0" deactivated.
 */
data class DetailItem(

    @SerializedName("id_ot")
    val idOt: String? = null,

    @SerializedName("id_nk")
    val idNk: String? = null,

    @SerializedName("status")
    val status: String? = null
)
