/*
 * Gson model for one JSON record, where each property is a nullable String bound to its JSON key
 * through the @field:SerializedName annotation placed on the backing field that Gson reads.
 */
package com.velnovan.gentop.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter defaults to null, so Kotlin also emits a no-argument constructor. Gson can use
 * it, which leaves any key absent from the JSON as null. Identifiers such as id_us and ages such
 * as usia are typed as String, not numbers.
 */
data class ViewOrangtuaResponseItem(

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

	@field:SerializedName("id_ot")
	val idOt: String? = null,

	@field:SerializedName("status")
	val status: String? = null,

	@field:SerializedName("usia")
	val usia: String? = null,

	@field:SerializedName("pekerjaan")
	val pekerjaan: String? = null,

	@field:SerializedName("nama1")
	val nama1: String? = null,

	@field:SerializedName("usia1")
	val usia1: String? = null,

	@field:SerializedName("pekerjaan1")
	val pekerjaan1: String? = null,

	@field:SerializedName("alamat")
	val alamat: String? = null
)
