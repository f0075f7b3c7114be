package com.belbenix.unitvpro

enum class ContentType { VOD, SERIES, LIVE }

/** Entrada do histórico ou dos favoritos de uma conta. */
data class HistoryItem(
    val id: Int,
    val name: String,
    val coverUrl: String?,
    val type: ContentType,
    val containerExtension: String? = null,
    val categoryId: String? = null
)
