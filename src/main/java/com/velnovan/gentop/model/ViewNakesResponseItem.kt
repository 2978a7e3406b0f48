/*
 * Describes one ViewNakesResponseItem record as Gson reads it; @SerializedName maps JSON keys
 * id_us and id_nk to idUs and idNk.
 */
package com.velnovan.gentop.model

import com.google.gson.annotations.SerializedName

/**
 * All thirteen properties are nullable Strings defaulting to null, so absent keys stay null, and
 * values such as status and logdate keep their raw text.
 */
data class ViewNakesResponseItem(

	@field:SerializedName("provinsi")
	val provinsi: String? = null,

	@field:SerializedName("telp")
	val telp: String? = null,

	@field:SerializedName("kota")
	val kota: String? = null,

	@field:SerializedName("cfoto")
	val cfoto: String? = null,

	@field:SerializedName("id_us")
	val idUs: String? = null,

	@field:SerializedName("nama")
	val nama: String? = null,

	@field:SerializedName("foto")
	val foto: String? = null,

	@field:SerializedName("id_nk")
	val idNk: String? = null,

	@field:SerializedName("logdate")
	val logdate: String? = null,

	@field:SerializedName("pword")
	val pword: String? = null,

	@field:SerializedName("imel")
	val imel: String? = null,

	@field:SerializedName("instansi")
	val instansi: String? = null,

	@field:SerializedName("status")
	val status: String? = null
)
