/*
 * Gson-mapped holder for an optional medium thumbnail entry; a missing key stays null.
 */
package com.velnovan.gentop.model

import com.google.gson.annotations.SerializedName

data class Thumbnails(

    @SerializedName("medium")
    val medium: Medium? = null

)
