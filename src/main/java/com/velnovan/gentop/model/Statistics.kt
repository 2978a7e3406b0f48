/*
 * Holds a view count read from JSON by Gson, kept as nullable text.
 */
package com.velnovan.gentop.model

import com.google.gson.annotations.SerializedName

data class Statistics(

    @SerializedName("viewCount")
    val viewCount: String? = null

)
