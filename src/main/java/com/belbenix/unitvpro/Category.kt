package com.belbenix.unitvpro

import com.google.gson.annotations.SerializedName

/** Categoria Xtream (ao vivo, filmes ou séries). */
data class Category(
    @SerializedName("category_id") val categoryId: String,
    @SerializedName("category_name") val categoryName: String
)
