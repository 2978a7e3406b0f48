package com.velnovan.gentop.model

import com.google.gson.annotations.SerializedName

/**
 * title is serialized under the key "vidtitleeoId", not "title"; fields are mutable.
 */
data class YoutubeDetailsPlaceHolder(
	@SerializedName("videoId")
	var videoId : String? = null,
	@SerializedName("vidtitleeoId")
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
