package com.velnovan.gentop.model

import com.google.gson.annotations.SerializedName

/**
 * idIm is a non-null String (empty when absent) because the delete call takes a String. umur is
 * the age in months, as text.
 */
data class ListImunisasiResponseItem(

    @SerializedName("id_im")
    val idIm: String = "",

    @SerializedName("id_an")
    val idAn: String? = null,

    @SerializedName("nama")
    val nama: String? = null,

    @SerializedName("umur")
    val umur: String? = null,

    @SerializedName("jumlah")
    val jumlah: String? = null,

    @SerializedName("logdate")
    val logdate: String? = null
)
