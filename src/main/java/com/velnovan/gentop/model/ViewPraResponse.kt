package com.velnovan.gentop.model

import com.google.gson.annotations.SerializedName

/**
 * data may be null when its key is absent; its items are not.
 */
data class ViewPraResponse(

	@field:SerializedName("data")
	val data: List<ViewPraResponseItem>? = null,

	@field:SerializedName("status")
	val status: Boolean? = null,

	@field:SerializedName("message")
	val message: String? = null
)
