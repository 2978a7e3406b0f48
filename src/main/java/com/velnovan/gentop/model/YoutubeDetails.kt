package com.velnovan.gentop.model

import com.google.gson.annotations.SerializedName

/**
 * The list may be null; check it before reading an element.
 */
data class YoutubeDetails(

	@field:SerializedName("items")
	val items: List<ItemsItem>? = null
)
