package com.velnovan.gentop.model

import com.google.gson.annotations.SerializedName

/**
 * Both data and each item within it may be null.
 */
data class ViewPraResponse(

	@field:SerializedName("data")
	val data: List<ViewPraResponseItem?>? = null,

	@field:SerializedName("status")
	val status: Boolean? = null,

	@field:SerializedName("message")
	val message: String? = null
)
