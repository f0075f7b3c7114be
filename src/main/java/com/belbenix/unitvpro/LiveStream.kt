package com.belbenix.unitvpro

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

/** Canal ao vivo da API Xtream (get_live_streams). */
data class LiveStream(
    @SerializedName("stream_id") val streamId: Int,
    @SerializedName("name") val name: String,
    @SerializedName("stream_icon") val streamIcon: String?,
    @JsonAdapter(LenientStringTypeAdapter::class)
    @SerializedName("category_id") val categoryId: String?
)
