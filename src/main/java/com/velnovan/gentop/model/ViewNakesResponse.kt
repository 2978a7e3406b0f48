/*
 * Wraps a Gson-parsed reply: a list of ViewNakesResponseItem records, a status flag and a message.
 */
package com.velnovan.gentop.model

import com.google.gson.annotations.SerializedName

data class ViewNakesResponse(

	@field:SerializedName("data")
	val data: List<ViewNakesResponseItem>? = null,

	@field:SerializedName("status")
	val status: Boolean? = null,

	@field:SerializedName("message")
	val message: String? = null
)
