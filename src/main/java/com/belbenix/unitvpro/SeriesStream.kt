/*
 * Holds one series entry as Gson reads it from JSON, with series_id, backdrop_path and category_id
 * each parsed through the adapter class named on its annotation.
 */
package com.belbenix.unitvpro

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

/**
 * Only name, seriesId and cover lack Kotlin defaults, so building one in code needs just those
 * three.
 */
data class SeriesStream(
    @SerializedName("name") val name: String,
    @SerializedName("series_id") @JsonAdapter(LenientIntTypeAdapter::class) val seriesId: Int,
    @SerializedName("cover") val cover: String?,
    @SerializedName("backdrop_path") @JsonAdapter(LenientBackdropPathListAdapter::class) val backdropPath: List<String>? = null,
    @SerializedName("category_id") @JsonAdapter(LenientStringTypeAdapter::class) val categoryId: String? = null,
    @SerializedName("category_name") val categoryName: String? = null
)
