package com.velnovan.gentop.model

import com.google.gson.annotations.SerializedName

/**
 * data stays null when its key is absent from the JSON.
 */
data class ViewPhbsResponse(

	@field:SerializedName("data")
	val data: List<ViewPhbsResponseItem>? = null,

	@field:SerializedName("status")
	val status: Boolean? = null,

	@field:SerializedName("message")
	val message: String? = null
)
