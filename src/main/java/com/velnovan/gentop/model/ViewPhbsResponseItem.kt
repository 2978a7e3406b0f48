/*
 * Holds one record read from JSON, with Gson binding each property to the key named in its
 * SerializedName annotation.
 */
package com.velnovan.gentop.model

import com.google.gson.annotations.SerializedName

/**
 * Every property is a nullable String that defaults to null, so a key missing from the JSON leaves
 * that property null and callers must null-check each value.
 */
data class ViewPhbsResponseItem(

	@field:SerializedName("id_ph")
	val id_ph: String? = null,

	@field:SerializedName("id_an")
	val id_an: String? = null,

	@field:SerializedName("nakes")
	val nakes: String? = null,

	@field:SerializedName("asi")
	val asi: String? = null,

	@field:SerializedName("nimbang")
	val nimbang: String? = null,

	@field:SerializedName("cuci")
	val cuci: String? = null,

	@field:SerializedName("air")
	val air: String? = null,

	@field:SerializedName("jamban")
	val jamban: String? = null,

	@field:SerializedName("nyamuk")
	val nyamuk: String? = null,

	@field:SerializedName("buah")
	val buah: String? = null,

	@field:SerializedName("fisik")
	val fisik: String? = null,

	@field:SerializedName("rokok")
	val rokok: String? = null,

	@field:SerializedName("logdate")
	val logdate: String? = null
)
