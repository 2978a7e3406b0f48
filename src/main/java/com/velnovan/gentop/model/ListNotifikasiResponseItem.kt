/*
 * Holds one entry of a notification list as Gson reads it from JSON; each property is a nullable
 * String defaulting to null.
 */
package com.velnovan.gentop.model

import com.google.gson.annotations.SerializedName

data class ListNotifikasiResponseItem(

    @SerializedName("id_us")
    val idUs: String? = null,

    @SerializedName("id_jw")
    val idJw: String? = null,

    @SerializedName("id_an")
    val idAn: String? = null,

    @SerializedName("logdate")
    val logdate: String? = null,

    @SerializedName("jenis")
    val jenis: String? = null,

    @SerializedName("tgl")
    val tgl: String? = null,

    @SerializedName("ket")
    val ket: String? = null,

    @SerializedName("status")
    val status: String? = null
)
