package com.velnovan.gentop.model

import com.google.gson.annotations.SerializedName

/**
 * One video as the list shows it, made from its details reply; the fields are mutable.
 */
data class YoutubeDetailsPlaceHolder(
	@SerializedName("videoId")
	var videoId : String? = null,
	@SerializedName("title")
	var title : String? = null,
	@SerializedName("description")
	var description : String? = null,
	@SerializedName("viewCount")
	var viewCount : String? = null,
	@SerializedName("thumbnailUrl")
	var thumbnailUrl : String? = null,
	@SerializedName("channelTitle")
	var channelTitle : String? = null
)
