/*
 * Holds one record read by Gson from a JSON object, with each property bound by @SerializedName to
 * the key of the same name.
 */
package com.velnovan.gentop.model

import com.google.gson.annotations.SerializedName

/**
 * Every property is a nullable String defaulting to null, so a key absent from the JSON leaves it
 * null.
 */
data class ViewMtbsResponseItem(

	@field:SerializedName("id_mt")
	val id_mt: String? = null,

	@field:SerializedName("id_an")
	val id_an: String? = null,

	@field:SerializedName("ditanya")
	val ditanya: String? = null,

	@field:SerializedName("dilihat")
	val dilihat: String? = null,

	@field:SerializedName("didengar")
	val didengar: String? = null,

	@field:SerializedName("diraba")
	val diraba: String? = null,

	@field:SerializedName("pemeriksaan")
	val pemeriksaan: String? = null,

	@field:SerializedName("pengobatan")
	val pengobatan: String? = null,

	@field:SerializedName("konseling")
	val konseling: String? = null,

	@field:SerializedName("dokter")
	val dokter: String? = null,

	@field:SerializedName("logdate")
	val logdate: String? = null
)
