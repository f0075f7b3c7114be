/*
 * Maps one VOD entry from JSON with Gson, tying each field to its key. name, streamId and
 * streamIcon have no defaults, and the other fields default to null.
 */
package com.belbenix.unitvpro

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

data class VodStream(
    @SerializedName("name")            val name: String,
    @SerializedName("stream_id")       val streamId: Int,
    @SerializedName("stream_icon")     val streamIcon: String?,
    @SerializedName("backdrop_path")   val backdropPath: List<String>? = null,
    @SerializedName("container_extension") val containerExtension: String? = null,
    @JsonAdapter(LenientStringTypeAdapter::class)
    @SerializedName("category_id")     val categoryId: String? = null,
    @SerializedName("category_name")   val categoryName: String? = null
)
