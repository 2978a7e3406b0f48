package com.velnovan.gentop.model

import com.google.gson.annotations.SerializedName

/**
 * idPt is a non-null String (empty when absent) because the adapter's delete takes a String.
 * Measurements arrive as text.
 */
data class ListPertumbuhanResponseItem(

    @SerializedName("id_pt")
    val idPt: String = "",

    @SerializedName("id_an")
    val idAn: String? = null,

    @SerializedName("tgl")
    val tgl: String? = null,

    @SerializedName("berat")
    val berat: String? = null,

    @SerializedName("panjang")
    val panjang: String? = null,

    @SerializedName("kepala")
    val kepala: String? = null
)
