/*
 * Models one record inside a ViewAnakResponse list, filled by Gson from JSON keys named in each
 * annotation.
 */
package com.velnovan.gentop.model

import com.google.gson.annotations.SerializedName

/**
 * Every property is a nullable String defaulting to null, so a key absent from the JSON leaves
 * that property null rather than failing. Callers must parse any value they need as a number or
 * date. Each annotation fixes the JSON key, which lets snake_case keys such as tgl_lhr map to
 * camelCase names like tglLhr. A property can be renamed freely, but editing an annotation string
 * breaks that field's mapping.
 */
data class ViewAnakResponseItem(

    @SerializedName("panjang")
    val panjang: String? = null,

    @SerializedName("nama")
    val nama: String? = null,

    @SerializedName("tgl_lhr")
    val tglLhr: String? = null,

    @SerializedName("foto")
    val foto: String? = null,

    @SerializedName("cfoto")
    val cfoto: String? = null,

    @SerializedName("berat")
    val berat: String? = null,

    @SerializedName("id_an")
    val idAn: String? = null,

    @SerializedName("id_nk")
    val idNk: String? = null,

    @SerializedName("sex")
    val sex: String? = null,

    @SerializedName("kehamilan")
    val kehamilan: String? = null,

    @SerializedName("kepala")
    val kepala: String? = null,

    @SerializedName("id_ot")
    val idOt: String? = null,

    @SerializedName("tgl")
    val tgl: String? = null,

    @SerializedName("puskesmas")
    val puskesmas: String? = null,

    @SerializedName("ichc")
    val ichc: String? = null,

    @SerializedName("ktp")
    val ktp: String? = null,

    @SerializedName("kohort")
    val kohort: String? = null,

    @SerializedName("dokter")
    val dokter: String? = null,

    @SerializedName("nakes1")
    val nakes1: String? = null,

    @SerializedName("nakes2")
    val nakes2: String? = null,

    @SerializedName("kader")
    val kader: String? = null

)
