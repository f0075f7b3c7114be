/*
 * Declares the Retrofit calls to one Xtream server. Every endpoint is player_api.php, told apart
 * by the action query parameter, with username and password sent as query parameters on each call.
 * The Call methods serve callback or blocking use, while the suspend methods return Response so
 * coroutine callers can see the HTTP status. Methods with a default action need only credentials;
 * getVodStreams, getSeries, getSeriesInfo and getVodInfo require the caller to pass the action
 * string.
 */
package com.belbenix.unitvpro

import retrofit2.Call
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

/** API Xtream Codes: todas as ações passam por player_api.php. */
interface XtreamApiService {
    /**
     * Sends no action parameter, and the answer is read as LoginResponse with its user_info block.
     */
    @GET("player_api.php")
    fun login(@Query("username") username: String, @Query("password") password: String): Call<LoginResponse>

    @GET("player_api.php")
    fun getLiveCategories(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("action") action: String = "get_live_categories"
    ): Call<List<Category>>

    @GET("player_api.php")
    fun getLiveStreams(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("action") action: String = "get_live_streams"
    ): Call<List<LiveStream>>

    @GET("player_api.php")
    fun getSeriesCategories(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("action") action: String = "get_series_categories"
    ): Call<List<Category>>

    @GET("player_api.php")
    fun getVodStreams(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("action") action: String,
        @Query("category_id") categoryId: String?
    ): Call<List<VodStream>>

    /**
     * Like getVodStreams, a null categoryId omits the parameter.
     */
    @GET("player_api.php")
    fun getSeries(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("action") action: String,
        @Query("category_id") categoryId: String?
    ): Call<List<SeriesStream>>

    @GET("player_api.php")
    fun getSeriesInfo(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("action") action: String,
        @Query("series_id") seriesId: Int
    ): Call<SeriesInfoResponse>

    @GET("player_api.php")
    fun getVodInfo(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("action") action: String,
        @Query("vod_id") vodId: Int
    ): Call<VodInfoResponse>

    /**
     * Here stream_id comes before action, so a positional caller passes the id third and can leave
     * the action to its default.
     */
    @GET("player_api.php")
    fun getShortEpg(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("stream_id") streamId: Int,
        @Query("action") action: String = "get_short_epg"
    ): Call<ShortEpgResponse>

    /**
     * With a Response return type, a non-2xx status does not throw. Callers must check
     * isSuccessful and allow for a null body, while network failures still throw.
     */
    @GET("player_api.php")
    suspend fun getLiveCategoriesSuspend(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("action") action: String = "get_live_categories"
    ): Response<List<Category>>

    @GET("player_api.php")
    suspend fun getVodCategoriesSuspend(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("action") action: String = "get_vod_categories"
    ): Response<List<Category>>

    @GET("player_api.php")
    suspend fun getSeriesCategoriesSuspend(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("action") action: String = "get_series_categories"
    ): Response<List<Category>>

    @GET("player_api.php")
    suspend fun getLiveStreamsSuspend(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("action") action: String = "get_live_streams"
    ): Response<List<LiveStream>>

    /**
     * This variant has no category_id, so it always asks for every VOD stream.
     */
    @GET("player_api.php")
    suspend fun getVodStreamsSuspend(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("action") action: String = "get_vod_streams"
    ): Response<List<VodStream>>

    /**
     * Unlike getSeries, both action and category_id have defaults, so a call with credentials only
     * requests every series.
     */
    @GET("player_api.php")
    suspend fun getSeriesSuspend(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("action") action: String = "get_series",
        @Query("category_id") seriesCategoryId: String? = null
    ): Response<List<SeriesStream>>
}
