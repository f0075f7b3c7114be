package com.belbenix.unitvpro

// Singleton para armazenar os dados em memória RAM
object DataHolder {
    // Flag de prontidão COMPARTILHADA entre todas as Activities
    var isDataLoaded: Boolean = false

    // Configuração Remota Global (Logo, Background e Mensagens Globais)
    var appLogoUrl: String? = null
    /**
     * Remote config values, null until loaded; they hold across clears of streaming data.
     */
    var appBackgroundUrl: String? = null
    var globalMessage: String? = null
    var supportWhatsapp: String? = null
    var eventsUrl: String? = null
    var newsBannerUrl: String? = null

    // Live TV
    var liveCategories: List<Category> = emptyList()
    var liveStreams: List<LiveStream> = emptyList()
    
    // VOD (Movies)
    var vodCategories: List<Category> = emptyList()
    var allMovies: List<VodStream> = emptyList()
    
    // Series
    var seriesCategories: List<Category> = emptyList()
    var allSeries: List<SeriesStream> = emptyList()

    /**
     * Limpa todas as listas de Live, filmes e séries e marca os dados como não carregados.
     */
    fun clearStreamingData() {
        liveCategories = emptyList()
        liveStreams = emptyList()
        vodCategories = emptyList()
        allMovies = emptyList()
        seriesCategories = emptyList()
        allSeries = emptyList()
        // Clears the flag so the next screen reloads; remote config fields stay as they were.
        isDataLoaded = false
    }
}
