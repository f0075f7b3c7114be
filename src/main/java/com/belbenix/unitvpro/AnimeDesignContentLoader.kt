package com.belbenix.unitvpro

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Carrega a vitrine da tela Anime em segundo plano, guarda em cache e preenche a grade.
 */
internal class AnimeDesignContentLoader(private val activity: MainActivity) {
    suspend fun load() {
        try {
            val showcase = withContext(Dispatchers.Default) { activity.buildAnimeShowcaseList() }
            if (!activity.isFinishing) {
                activity.cachedAnimeShowcase = showcase
                activity.animeShowcaseCacheKey = activity.computeAnimeShowcaseCacheKey()
                activity.populateAnimeGrid(showcase)
            }
        } finally {
            activity.hideTabLoading()
        }
    }
}
