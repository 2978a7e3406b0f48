package com.velnovan.gentop.model

import com.google.gson.annotations.SerializedName

/**
 * Only the fields the list rows use are mapped; tgl_lhr is a yyyy-MM-dd string.
 */
data class ListAnakNakesResponseItem(

    @SerializedName("id_an")
    val idAn: String? = null,

    @SerializedName("nama")
    val nama: String? = null,

    @SerializedName("tgl_lhr")
    val tglLhr: String? = null,

    @SerializedName("cfoto")
    val cfoto: String? = null
)
