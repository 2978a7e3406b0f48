/*
 * Maps one item of a JSON reply to a Gson record, in which each property takes the value of the
 * JSON key named in its annotation, always as a nullable string.
 */
package com.velnovan.gentop.model

import com.google.gson.annotations.SerializedName

data class ViewPraResponseItem(

	@field:SerializedName("mpasi")
	val mpasi: String? = null,

	@field:SerializedName("kontaklain")
	val kontaklain: String? = null,

	@field:SerializedName("bentuk")
	val bentuk: String? = null,

	@field:SerializedName("airbersih")
	val airbersih: String? = null,

	@field:SerializedName("kontakbapak")
	val kontakbapak: String? = null,

	@field:SerializedName("id_an")
	val idAn: String? = null,

	@field:SerializedName("rokokbapak")
	val rokokbapak: String? = null,

	@field:SerializedName("pkh")
	val pkh: String? = null,

	@field:SerializedName("rokokibu")
	val rokokibu: String? = null,

	@field:SerializedName("kontakibu")
	val kontakibu: String? = null,

	@field:SerializedName("vitamin")
	val vitamin: String? = null,

	@field:SerializedName("id_pr")
	val idPr: String? = null,

	@field:SerializedName("anakke")
	val anakke: String? = null,

	@field:SerializedName("rokoklain")
	val rokoklain: String? = null,

	@field:SerializedName("jamban")
	val jamban: String? = null,

	@field:SerializedName("pengasuh")
	val pengasuh: String? = null,

	@field:SerializedName("asi")
	val asi: String? = null,

	@field:SerializedName("nutrisi")
	val nutrisi: String? = null,

	@field:SerializedName("logdate")
	val logdate: String? = null,

	@field:SerializedName("jenis")
	val jenis: String? = null,

	@field:SerializedName("bpjs")
	val bpjs: String? = null,

	@field:SerializedName("sanitasi")
	val sanitasi: String? = null,

	@field:SerializedName("evaluasi")
	val evaluasi: String? = null,

	@field:SerializedName("bulan")
	val bulan: String? = null
)
