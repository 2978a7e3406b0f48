package com.velnovan.gentop.model

import com.google.gson.annotations.SerializedName

/**
 * A null entry inside data arrives as a null list item.
 */
data class ViewPhbsResponse(

	@field:SerializedName("data")
	val data: List<ViewPhbsResponseItem?>? = null,

	@field:SerializedName("status")
	val status: Boolean? = null,

	@field:SerializedName("message")
	val message: String? = null
)
