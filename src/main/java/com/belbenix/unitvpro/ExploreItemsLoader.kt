package com.belbenix.unitvpro

/**
 * Seleção de itens da aba Explorar (três filmes aleatórios).
 */
internal class ExploreItemsLoader(private val activity: MainActivity) {
    suspend operator fun invoke(): List<VodStream> = activity.buildExploreRandomMovies(3)
}
