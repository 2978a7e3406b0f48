package com.velnovan.gentop.model

import com.google.gson.annotations.SerializedName

/**
 * Both the list and each element may be null; check both.
 */
data class YoutubeDetails(

	@field:SerializedName("items")
	val items: List<ItemsItem?>? = null
)
