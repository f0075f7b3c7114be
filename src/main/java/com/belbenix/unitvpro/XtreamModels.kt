/*
 * Gson models for Xtream responses. The lenient string adapter lets rating and ids arrive as
 * either text or number, and releaseDate accepts three key spellings. Nullable fields take in keys
 * that a response leaves out.
 */
package com.belbenix.unitvpro

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

/** Resposta do login (player_api.php sem action). */
data class LoginResponse(@SerializedName("user_info") val userInfo: UserInfo?)

/** Bloco `info` de get_vod_info e get_series_info. */
data class MediaInfo(
    @JsonAdapter(LenientStringTypeAdapter::class) @SerializedName("rating") val rating: String?,
    @SerializedName("releasedate", alternate = ["releaseDate", "release_date"]) val releaseDate: String?,
    @SerializedName("genre") val genre: String?,
    @SerializedName("director") val director: String?,
    @SerializedName("cast") val cast: String?,
    @SerializedName("plot") val plot: String?
)

/**
 * Only the info block of get_vod_info is mapped; any other keys are ignored.
 */
data class VodInfoResponse(@SerializedName("info") val info: MediaInfo?)

/**
 * The id goes through the lenient adapter, so a numeric id such as 30111 is read as the string
 * "30111".
 */
data class Episode(
    @JsonAdapter(LenientStringTypeAdapter::class) @SerializedName("id") val id: String?,
    @SerializedName("season") val season: Int?,
    @SerializedName("episode_num") val episodeNum: Int?,
    @SerializedName("container_extension") val containerExtension: String?
)

/** get_series_info: `episodes` chega como mapa temporada → episódios. */
data class SeriesInfoResponse(
    @SerializedName("info") val info: MediaInfo?,
    @SerializedName("episodes") val episodes: Map<String, List<Episode>>?
)

/** get_short_epg: títulos em Base64, horários em segundos. */
data class ShortEpgResponse(@SerializedName("epg_listings") val epgListings: List<EpgListing>?)

data class EpgListing(
    @SerializedName("title") val title: String?,
    @SerializedName("start_timestamp") val startTimestamp: Long?,
    @SerializedName("stop_timestamp") val stopTimestamp: Long?
)

/** TMDB movie/now_playing. */
data class TmdbResponse(val results: List<TmdbMovie>?)

data class TmdbMovie(
    val title: String?,
    val overview: String?,
    val backdrop_path: String?,
    val poster_path: String?
)
