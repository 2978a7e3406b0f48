package com.velnovan.gentop.model

import com.google.gson.annotations.SerializedName

/**
 * One video; snippet and statistics stay null when the reply leaves them out.
 */
data class ItemsItem(

    @SerializedName("id")
    val id: String? = null,

    @SerializedName("snippet")
    val snippet: Snippet? = null,

    @SerializedName("statistics")
    val statistics: Statistics? = null

)
