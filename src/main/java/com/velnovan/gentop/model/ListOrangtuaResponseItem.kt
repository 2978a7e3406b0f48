/*
 * Holds one ListOrangtuaResponse entry as Gson reads it from JSON. Every property is nullable and
 * defaults to null, so an absent key stays null.
 */
package com.velnovan.gentop.model

import com.google.gson.annotations.SerializedName

/**
 * cfoto and foto are typed Any?, so Gson fills them with whatever JSON type arrives: a string, a
 * Double, a LinkedTreeMap or null.
 */
data class ListOrangtuaResponseItem(

    @SerializedName("provinsi")
    val provinsi: String? = null,

    @SerializedName("telp")
    val telp: String? = null,

    @SerializedName("kota")
    val kota: String? = null,

    @SerializedName("cfoto")
    val cfoto: Any? = null,

    @SerializedName("id_us")
    val idUs: String? = null,

    @SerializedName("nama")
    val nama: String? = null,

    @SerializedName("foto")
    val foto: Any? = null,

    @SerializedName("id_nk")
    val idNk: String? = null,

    @SerializedName("logdate")
    val logdate: String? = null,

    @SerializedName("pword")
    val pword: String? = null,

    @SerializedName("imel")
    val imel: String? = null,

    @SerializedName("id_ot")
    val idOt: String? = null,

    @SerializedName("status")
    val status: String? = null
)
