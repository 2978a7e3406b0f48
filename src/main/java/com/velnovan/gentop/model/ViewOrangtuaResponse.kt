/*
 * Wraps a Gson-parsed reply: a list of ViewOrangtuaResponseItem records, a status flag and a
 * message.
 */
package com.velnovan.gentop.model

import com.google.gson.annotations.SerializedName

data class ViewOrangtuaResponse(

	@field:SerializedName("data")
	val data: List<ViewOrangtuaResponseItem>? = null,

	@field:SerializedName("status")
	val status: Boolean? = null,

	@field:SerializedName("message")
	val message: String? = null
)
