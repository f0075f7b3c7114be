package com.belbenix.unitvpro

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

// Interface para o endpoint "Em Cartaz" da API do TMDB
interface TmdbApiService {
    /**
     * Resolved against the Retrofit base URL; page is 1-based and defaults to the first page.
     */
    @GET("movie/now_playing")
    fun getNowPlaying(
        @Query("api_key") apiKey: String,
        @Query("language") language: String = "pt-BR",
        @Query("page") page: Int = 1
    ): Call<TmdbResponse>
}
