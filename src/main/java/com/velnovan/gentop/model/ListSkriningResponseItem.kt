package com.velnovan.gentop.model

import com.google.gson.annotations.SerializedName

/**
 * idSk is a non-null String (empty when absent) because the adapter's delete takes a String.
 */
data class ListSkriningResponseItem(

    @SerializedName("id_sk")
    val idSk: String = "",

    @SerializedName("id_an")
    val idAn: String? = null,

    @SerializedName("nama")
    val nama: String? = null,

    @SerializedName("hasil")
    val hasil: String? = null,

    @SerializedName("tgl")
    val tgl: String? = null
)
