/*
 * Shows one series' details and plays its episodes in an embedded ExoPlayer, with resume support.
 * The activity reads the Xtream server and login from shared preferences and fetches the series
 * info. It normalizes the episodes into a season-keyed map and drives the season tabs, the episode
 * list, the next-episode button and the fullscreen hand-off from that one map. Playback position
 * is read from and written to PlaybackProgressStore, per series and episode. A saved position
 * reaches the player as a pending seek, which is applied when the player first reports READY.
 * Picking a suggested series resets all of this state and reloads the same screen in place.
 */
package com.belbenix.unitvpro

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.gson.Gson
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SeriesDetailsActivity : AppCompatActivity() {
    private lateinit var playerView: PlayerView
    private lateinit var ivPlaceholder: ImageView
    private lateinit var ivPlayIcon: ImageView
    private lateinit var pbMiniLoading: ProgressBar
    private lateinit var tvTitle: TextView
    private lateinit var rvSeasons: RecyclerView
    private lateinit var rvEpisodes: RecyclerView
    private lateinit var rvSuggested: RecyclerView
    private lateinit var btnFavorite: TextView
    private lateinit var ivBg: ImageView
    private lateinit var tvSubtitle: TextView
    private lateinit var tvSynopsis: TextView
    private lateinit var tvGenresList: TextView
    private lateinit var tvSeasonCount: TextView
    private lateinit var tvRating: TextView
    private lateinit var tvDirector: TextView
    private lateinit var tvCast: TextView
    /**
     * The repository is taken from the application singleton when the activity instance is built,
     * so UnitVApp.instance must already exist at that point.
     */
    private val repository = UnitVApp.instance.repository
    private var player: ExoPlayer? = null
    /**
     * The value -1 marks "no series". Every path that loads or saves progress first requires a
     * value greater than 0.
     */
    private var currentSeriesId = -1
    /**
     * An empty value means no episode has been loaded into the player. The next-episode button and
     * the fullscreen action both check this.
     */
    private var currentStreamUrl = ""
    private var currentEpisodeId = ""
    /**
     * The server base and the credentials are used both as Xtream API parameters and as path
     * segments of each episode stream URL.
     */
    private var currentDns = ""
    private var currentUser = ""
    private var currentPass = ""
    private var currentCover: String? = null
    private var currentCategoryId: String? = null
    private var fullSynopsis = ""
    /**
     * Holds the season keys in sortedSeasonKeys order. Positions in this list are the indices that
     * SeasonsAdapter selects, and they are refilled after every series-info response.
     */
    private var seasons = mutableListOf<String>()
    /**
     * Holds the output of normalizeEpisodesMap: each season's episodes are already sorted, so
     * walking the sorted keys gives the playback order.
     */
    private var episodesMap: Map<String, List<Episode>> = emptyMap()
    /** Indica que a retomada já foi tratada para a mídia atual. */
    private var resumePromptConsumedForMedia: Boolean = false
    /** Episódio salvo no estado da instância; restaurado quando os episódios carregarem. */
    private var pendingRestoreEpisodeId: String? = null
    /** Se true, mantém o player pausado após aplicar o seek pendente. */
    private var resumePauseAfterSeek: Boolean = false
    /** Posição (ms) a aplicar quando o Exo chegar ao estado READY após um setMediaItem. */
    private var pendingSeekOnReadyMs: Long? = null
    private var isFavorite = false
    override fun onCreate(savedInstanceState: Bundle?) {
        // FLAG_KEEP_SCREEN_ON keeps the display awake while this screen is shown.
        super.onCreate(savedInstanceState); window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); setContentView(R.layout.activity_series_details)
        val prefs = getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE)
        // A missing preference becomes an empty string, so the isNotBlank checks below reject it.
        currentDns = prefs.getString("DNS", "") ?: ""; currentUser = prefs.getString("USER", "") ?: ""; currentPass = prefs.getString("PASS", "") ?: ""
        initUI()
        currentSeriesId = intent.getIntExtra("SERIES_ID", -1)
        currentCategoryId = intent.getStringExtra("CATEGORY_ID")
        val name = intent.getStringExtra("SERIES_NAME") ?: ""
        val cover = intent.getStringExtra("SERIES_COVER")
        currentCover = cover
        // This value comes only from a recreated instance. It waits until fetchSeriesInfo has
        // filled episodesMap, and resolveRestoreAfterMapReady consumes it there.
        pendingRestoreEpisodeId = savedInstanceState?.getString(STATE_SESS_EPISODE_ID)
        
        // A positive id and all three non-blank login values are required, because both the API
        // call and the stream URL are built from them. If any is missing, the screen closes right
        // after the toast.
        if (currentSeriesId > 0 && currentDns.isNotBlank() && currentUser.isNotBlank() && currentPass.isNotBlank()) {
            isFavorite = HistoryManager.isFavorite(this, currentSeriesId, ContentType.SERIES); updateFavoriteUI()
            // loadSeries shows the cover at once. fetchSeriesInfo and fetchSuggestedSeries run
            // asynchronously and fill in the rest later.
            loadSeries(name, cover); fetchSeriesInfo(); fetchSuggestedSeries()
            // Salva no histórico
            HistoryManager.addToHistory(this, HistoryItem(currentSeriesId, name, cover, ContentType.SERIES, categoryId = currentCategoryId))
        } else {
            Toast.makeText(this, "Série indisponível ou sessão inválida.", Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    /**
     * Binds every view and builds the player. onCreate calls this before loadSeries or favorite
     * handling, because those touch these lateinit views.
     */
    private fun initUI() {
        playerView = findViewById(R.id.mini_player_view); ivPlaceholder = findViewById(R.id.iv_player_placeholder); ivPlayIcon = findViewById(R.id.iv_play_icon_center); pbMiniLoading = findViewById(R.id.pb_mini_loading); ivBg = findViewById(R.id.iv_bg_wallpaper); tvTitle = findViewById(R.id.tv_title); tvRating = findViewById(R.id.tv_rating); tvSubtitle = findViewById(R.id.tv_subtitle)
        tvSeasonCount = findViewById(R.id.tv_season_count); tvGenresList = findViewById(R.id.tv_genres_list); tvDirector = findViewById(R.id.tv_director); tvCast = findViewById(R.id.tv_cast)
        tvSynopsis = findViewById(R.id.tv_synopsis); btnFavorite = findViewById(R.id.btn_favorite); rvSeasons = findViewById(R.id.rv_seasons); rvEpisodes = findViewById(R.id.rv_episodes); rvSuggested = findViewById(R.id.rv_suggested)
        rvSeasons.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false); rvEpisodes.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false); rvSuggested.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        findViewById<View>(R.id.card_player).setOnClickListener { togglePlayback() }
        findViewById<View>(R.id.btn_full_screen).setOnClickListener { openFullScreen() }
        findViewById<View>(R.id.btn_continue).setOnClickListener { continueSeriesFromSaved() }
        findViewById<View>(R.id.btn_next_episode).setOnClickListener { playNextEpisode() }
        tvSynopsis.setOnClickListener { startActivity(Intent(this, SynopsisFullActivity::class.java).putExtra("TITLE", tvTitle.text.toString()).putExtra("SYNOPSIS", fullSynopsis).putExtra("META", tvSubtitle.text.toString())) }
        // The pickers receive the current player reference, which is the one built below in this
        // method.
        findViewById<View>(R.id.btn_language).setOnClickListener { PlaybackTrackPicker.showAudioPicker(this, player) }
        findViewById<View>(R.id.btn_resolution).setOnClickListener { PlaybackTrackPicker.showVideoQualityPicker(this, player) }
        
        btnFavorite.setOnClickListener {
            // The local flag flips first, so the icon and the toast show the new state.
            // HistoryManager.toggleFavorite then persists it, using the title currently on screen.
            isFavorite = !isFavorite
            updateFavoriteUI()
            val name = tvTitle.text.toString()
            HistoryManager.toggleFavorite(this, HistoryItem(currentSeriesId, name, currentCover, ContentType.SERIES, categoryId = currentCategoryId))
            val msg = if (isFavorite) "Adicionado aos favoritos" else "Removido dos favoritos"
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
        }

        // Streams go through the app's shared streaming OkHttp client, with a fixed browser
        // User-Agent header.
        val okHttpClient = UnitVApp.instance.networkManager.streamingOkHttpClient
        val dataSourceFactory = OkHttpDataSource.Factory(okHttpClient).setUserAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/119.0.0.0 Safari/537.36")
        val mediaSourceFactory = DefaultMediaSourceFactory(this).setDataSourceFactory(dataSourceFactory)
        // One player per activity instance. A suggested-series click reuses it, and onDestroy
        // releases it.
        player = ExoPlayer.Builder(this).setMediaSourceFactory(mediaSourceFactory).build(); playerView.player = player
        player?.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) { ivPlayIcon.visibility = if (isPlaying) View.GONE else View.VISIBLE }
            // READY can be reported again after later seeks or rebuffering.
            // applyPendingSeekOrOfferEpisodeResume clears the pending seek before seeking, so the
            // seek runs only once per media item.
            override fun onPlaybackStateChanged(state: Int) { 
                pbMiniLoading.visibility = if (state == Player.STATE_BUFFERING) View.VISIBLE else View.GONE 
                if (state == Player.STATE_READY) {
                    applyPendingSeekOrOfferEpisodeResume()
                }
            }
        })
    }

    /** Após o Exo atingir estado READY: aplica resume tardio, senao oferta gaveta. */
    private fun applyPendingSeekOrOfferEpisodeResume() {
        // Example: a restored session sets pendingSeekOnReadyMs to 125000 with
        // resumePauseAfterSeek true, so on READY the player seeks to 125000 and stays paused. The
        // continue button sets the flag to false, so the same seek is followed by play().
        val seek = pendingSeekOnReadyMs
        // A null seek, or one under MIN_RESUME_MS, falls through to
        // maybeOfferResumeForCurrentEpisode.
        if (seek != null && seek >= MIN_RESUME_MS) {
            pendingSeekOnReadyMs = null
            player?.seekTo(seek)
            ivPlaceholder.visibility = View.GONE
            // The pause flag is reset once used, so a later seek by another path starts playing by
            // default.
            if (resumePauseAfterSeek) {
                player?.playWhenReady = false
                resumePauseAfterSeek = false
            } else {
                player?.playWhenReady = true
                player?.play()
            }
            return
        }
        maybeOfferResumeForCurrentEpisode()
    }

    private fun maybeOfferResumeForCurrentEpisode() {
        // Oferta de retomada desativada.
    }

    /** O botão só aparece se houver progresso salvo de pelo menos [MIN_RESUME_MS]. */
    private fun hasSeriesResumeProgress(): Boolean {
        // When an episode is loaded, only that episode's progress counts. Otherwise the last
        // episode id stored for the series is checked. Example: a stored position of 2500 ms is
        // under 3000, so the result is false.
        if (currentSeriesId <= 0) return false
        if (currentEpisodeId.isNotEmpty()) {
            val ms = PlaybackProgressStore.getMs(
                this,
                PlaybackProgressStore.seriesEpisodeKey(currentSeriesId, currentEpisodeId),
            )
            return ms >= MIN_RESUME_MS
        }
        val lastId = PlaybackProgressStore.getLastSeriesEpisodeId(this, currentSeriesId)
        if (lastId.isNullOrBlank()) return false
        return PlaybackProgressStore.getMs(
            this,
            PlaybackProgressStore.seriesEpisodeKey(currentSeriesId, lastId),
        ) >= MIN_RESUME_MS
    }

    /**
     * Called after each episode change, after map restoration and on every onResume, so the button
     * follows whatever progress the fullscreen player may have saved.
     */
    private fun refreshContinueButton() {
        if (currentSeriesId <= 0) {
            findViewById<View>(R.id.btn_continue).visibility = View.GONE
            return
        }
        val hasProgress = hasSeriesResumeProgress()
        findViewById<View>(R.id.btn_continue).visibility = if (hasProgress) View.VISIBLE else View.GONE
    }

    /**
     * Scans the seasons in sorted order and returns the first episode whose id matches. A blank id
     * never matches.
     */
    private fun findEpisodeById(episodeId: String): Episode? {
        if (episodeId.isBlank()) return null
        for (k in sortedSeasonKeys()) {
            episodesMap[k]?.find { it.id == episodeId }?.let { return it }
        }
        return null
    }

    /** Continue para episódio e posição (ms) persistidos para esta série. */
    private fun continueSeriesFromSaved() {
        // The loaded episode takes precedence. Only when none is loaded does the stored last
        // episode for the series apply, and that lookup can return null.
        val epId = currentEpisodeId.ifEmpty { PlaybackProgressStore.getLastSeriesEpisodeId(this, currentSeriesId) }
        if (epId == null) {
            Toast.makeText(this, "Nada salvo para continuar", Toast.LENGTH_SHORT).show()
            return
        }
        val savedMs = PlaybackProgressStore.getMs(
            this,
            PlaybackProgressStore.seriesEpisodeKey(currentSeriesId, epId),
        )
        if (savedMs < MIN_RESUME_MS) {
            Toast.makeText(this, "Nada salvo para continuar", Toast.LENGTH_SHORT).show()
            return
        }
        // If the same episode is already in the player, it just seeks in place. There is no reload
        // and no READY round trip.
        if (currentEpisodeId == epId && currentStreamUrl.isNotEmpty()) {
            player?.apply {
                seekTo(savedMs)
                playWhenReady = true
                play()
                ivPlaceholder.visibility = View.GONE
            }
            return
        }

        val ep = findEpisodeById(epId)
        if (ep == null) {
            Toast.makeText(this, "Episódio indisponível", Toast.LENGTH_SHORT).show()
            return
        }
        // The season lookup is needed to select that season's tab, so the episode list shows the
        // episode being resumed.
        val sKey = seasonKeyContainingEpisode(epId) ?: return
        val seasonIdx = seasons.indexOf(sKey).takeIf { it >= 0 } ?: 0
        updateSeasonsAdapter(seasonIdx)
        // The pending seek must be set before playEpisode. With skipResumeDecision true,
        // playEpisode keeps it, prepares with playWhenReady false, and the READY handler then
        // seeks and plays.
        resumePromptConsumedForMedia = true
        resumePauseAfterSeek = false
        pendingSeekOnReadyMs = savedMs
        playEpisode(ep, skipResumeDecision = true)
    }

    /** Após o mapa de episódios carregar: restaura o episódio salvo, se houver. */
    private fun resolveRestoreAfterMapReady() {
        // The id saved in the instance state wins over the store's last episode id. A blank saved
        // id falls back to the store.
        val restoreId = pendingRestoreEpisodeId?.takeIf { it.isNotBlank() }
            ?: PlaybackProgressStore.getLastSeriesEpisodeId(this, currentSeriesId)
        // Cleared at once, so a later series-info load, such as after a suggested-series click,
        // does not reuse it.
        pendingRestoreEpisodeId = null

        if (restoreId.isNullOrBlank()) {
            refreshContinueButton()
            return
        }
        val ms = PlaybackProgressStore.getMs(
            this,
            PlaybackProgressStore.seriesEpisodeKey(currentSeriesId, restoreId),
        )
        // Progress under MIN_RESUME_MS is not restored. The screen stays on the first season with
        // nothing loaded.
        if (ms < MIN_RESUME_MS) {
            refreshContinueButton()
            return
        }
        restoreEpisodeSessionUi(restoreId, ms)
    }

    /** Prepara a UI e o player para um episódio restaurado, pausado na posição salva. */
    private fun restoreEpisodeSessionUi(episodeId: String, savedMs: Long) {
        // This only runs from resolveRestoreAfterMapReady, after episodesMap is ready. An id that
        // is no longer in the map is silently ignored.
        val sKey = seasonKeyContainingEpisode(episodeId) ?: return
        val ep = episodesMap[sKey]?.find { it.id == episodeId } ?: return
        updateSeasonsAdapter(seasons.indexOf(sKey).takeIf { it >= 0 } ?: 0)
        currentEpisodeId = episodeId
        PlaybackProgressStore.saveLastSeriesEpisodeId(this, currentSeriesId, currentEpisodeId)
        // The URL format is server/series/user/pass/id.extension, with mp4 as the default.
        // Example: id 42 with extension mkv ends in "/42.mkv".
        currentStreamUrl =
            "$currentDns/series/$currentUser/$currentPass/${ep.id}.${ep.containerExtension ?: "mp4"}"
        
        resumePromptConsumedForMedia = true
        // With resumePauseAfterSeek set, the READY handler seeks to savedMs but leaves the player
        // paused. The user sees the restored episode and decides when to play.
        resumePauseAfterSeek = true
        pendingSeekOnReadyMs = savedMs
        player?.setMediaItem(MediaItem.fromUri(currentStreamUrl))
        player?.prepare()
        // The media is prepared and buffered but does not start. The placeholder stays over the
        // player until playback begins.
        player?.playWhenReady = false
        ivPlaceholder.visibility = View.VISIBLE
        updateNextEpisodeButtonVisibility()
        refreshContinueButton()
    }

    /**
     * Ordena os episódios de cada temporada; se vier uma só chave contendo várias
     * temporadas, separa os episódios por temporada.
     */
    private fun normalizeEpisodesMap(raw: Map<String, List<Episode>>): Map<String, List<Episode>> {
        // Example: a single key "1" holding episodes from seasons 1, 1 and 2 becomes keys "1" and
        // "2", each sorted. When the response already has more than one key, the keys are kept and
        // only the lists are sorted.
        if (raw.isEmpty()) return raw
        if (raw.size > 1) {
            return raw.mapValues { (_, list) -> sortEps(list) }
        }
        val onlyKey = raw.keys.first()
        val single = raw[onlyKey] ?: emptyList()
        if (single.isEmpty()) return raw
        // Only non-null season numbers count toward deciding whether the single list spans several
        // seasons.
        val seasonNumbers = single.mapNotNull { ep: Episode -> ep.season }
        val distinctSeasons = seasonNumbers.distinct().sorted()
        if (distinctSeasons.size > 1) {
            return distinctSeasons.associate { season ->
                season.toString() to sortEps(single.filter { ep ->
                    (ep.season ?: 0) == season
                })
            }
        }
        // A single-season list keeps its original key and is only sorted.
        return mapOf(onlyKey to sortEps(single))
    }

    /** Ordena por número do episódio e depois pelo id. */
    private fun sortEps(eps: List<Episode>): List<Episode> =
        eps.sortedWith(compareBy({ it.episodeNum ?: 0 }, { it.id ?: "" }))

    /** "3", "1-1", "Temp. 2": usa o inteiro da chave ou o primeiro número encontrado nela. */
    private fun parseSeasonSortKey(key: String): Int {
        // Examples: "3" gives 3. "1-1" fails the whole-number parse, and its first digit run gives
        // 1. "Temp. 2" gives 2. A key with no digits gives 0.
        val t = key.trim()
        t.toIntOrNull()?.let { return it }
        Regex("\\d+").find(t)?.value?.toIntOrNull()?.let { return it }
        return 0
    }

    /**
     * sortedBy is stable, so keys that parse to the same number keep the map's own order.
     */
    private fun sortedSeasonKeys(): List<String> =
        episodesMap.keys.sortedBy { parseSeasonSortKey(it) }

    /** Rótulo exibido na aba da temporada. */
    private fun seasonTabLabel(seasonKey: String): String {
        // A key that parses to 0 or less is shown as it stands instead of as "Temp. n".
        val n = parseSeasonSortKey(seasonKey)
        return if (n > 0) "Temp. $n" else seasonKey
    }

    /** Localiza em qual temporada o episódio existe (compare string). */
    private fun seasonKeyContainingEpisode(episodeId: String?): String? {
        // Season keys are checked in sorted order, so if an id were in two seasons, the earlier
        // one wins.
        if (episodeId.isNullOrBlank()) return null
        for (k in sortedSeasonKeys()) {
            if (episodesMap[k]?.any { it.id == episodeId } == true) return k
        }
        return null
    }

    /** Rótulo curto do episódio, como T1 · E2. */
    private fun formatEpisodeShortLabel(ep: Episode, seasonKey: String): String {
        val seasonN = parseSeasonSortKey(seasonKey).takeIf { it > 0 }
        val e = ep.episodeNum
        return when {
            seasonN != null && e != null -> "T$seasonN · E$e"
            e != null -> e.toString()
            else -> "—"
        }
    }

    /**
     * This flattens all seasons into one list: seasons in sortedSeasonKeys order, episodes in the
     * per-season order from normalizeEpisodesMap. Next-episode logic and the fullscreen player's
     * list both rely on this order.
     */
    private fun episodesInPlaybackOrder(): List<Episode> {
        if (episodesMap.isEmpty()) return emptyList()
        val out = ArrayList<Episode>()
        for (k in sortedSeasonKeys()) {
            out.addAll(episodesMap[k] ?: emptyList())
        }
        return out
    }

    /**
     * Episodes with a null or blank id are dropped. A blank or missing extension becomes mp4,
     * matching the default used in the stream URLs here.
     */
    private fun episodeRefsForPlayer(): List<SeriesEpisodeRef> =
        episodesInPlaybackOrder().mapNotNull { ep ->
            ep.id?.takeIf { it.isNotBlank() }?.let { sid ->
                SeriesEpisodeRef(sid, ep.containerExtension?.trim().orEmpty().ifEmpty { "mp4" })
            }
        }

    private fun updateNextEpisodeButtonVisibility() {
        val btn = findViewById<View>(R.id.btn_next_episode)
        if (currentStreamUrl.isEmpty() || currentEpisodeId.isEmpty()) {
            btn.visibility = View.GONE
            return
        }
        val flat = episodesInPlaybackOrder()
        val idx = flat.indexOfFirst { it.id == currentEpisodeId }
        // Example: with 10 episodes in total, indices 0 through 8 show the button, and index 9
        // (the last) hides it. An episode not found gives -1, which hides it too.
        btn.visibility = if (idx >= 0 && idx < flat.lastIndex) View.VISIBLE else View.GONE
    }

    private fun playNextEpisode() {
        val flat = episodesInPlaybackOrder()
        val idx = flat.indexOfFirst { it.id == currentEpisodeId }
        if (idx >= 0 && idx < flat.lastIndex) {
            // The next episode may be in the following season, since the list spans all seasons.
            // The episode adapter is refreshed only to move the highlight.
            playEpisode(flat[idx + 1])
            rvEpisodes.adapter?.notifyDataSetChanged()
        } else Toast.makeText(this, "Não há próximo episódio", Toast.LENGTH_SHORT).show()
    }

    /**
     * The name is checked for the keywords as a case-insensitive substring. Then, if a category id
     * is given, that category's name is looked up in DataHolder.seriesCategories and checked with
     * CategoryNameUtils.
     */
    private fun isAdultContent(name: String, categoryId: String?): Boolean {
        val adultKeywords = listOf("Adulto", "Adultos", "XXX", "Onlyfans", "Erotico")
        if (adultKeywords.any { name.contains(it, ignoreCase = true) }) return true
        if (categoryId != null) {
            val category = DataHolder.seriesCategories.find { it.categoryId == categoryId }
            if (category != null && CategoryNameUtils.isAdultCategoryName(category.categoryName)) return true
        }
        return false
    }

    private fun updateFavoriteUI() {
        btnFavorite.setCompoundDrawablesWithIntrinsicBounds(if (isFavorite) android.R.drawable.btn_star_big_on else android.R.drawable.btn_star_big_off, 0, 0, 0)
    }

    /**
     * The same cover is loaded into both the player placeholder and the background. Both overlays
     * are shown until an episode plays.
     */
    private fun loadSeries(name: String?, cover: String?) {
        tvTitle.text = name
        Glide.with(this).load(cover).centerCrop().into(ivPlaceholder)
        Glide.with(this).load(cover).centerCrop().into(ivBg)
        ivPlaceholder.visibility = View.VISIBLE
        ivPlayIcon.visibility = View.VISIBLE
    }

    private fun fetchSeriesInfo() {
        // Retrofit's enqueue delivers this callback on the Android main thread, so the views are
        // updated directly. Only a successful HTTP response changes anything.
        repository.getXtreamApi(currentDns).getSeriesInfo(currentUser, currentPass, "get_series_info", currentSeriesId).enqueue(object : Callback<SeriesInfoResponse> {
            override fun onResponse(call: Call<SeriesInfoResponse>, response: Response<SeriesInfoResponse>) {
                if (response.isSuccessful) {
                    val info = response.body()?.info
                    tvRating.text = info?.rating ?: "0.0"; tvSubtitle.text = "Brazil | ${info?.releaseDate ?: "N/A"} | Series"
                    tvGenresList.text = info?.genre ?: "N/A"; tvDirector.text = "Director : ${info?.director ?: "N/A"}"; tvCast.text = "Cast : ${info?.cast ?: "N/A"}"
                    fullSynopsis = info?.plot ?: "Sem sinopse disponível."
                    tvSynopsis.text = "Synopsis : $fullSynopsis"
                    
                    // An absent episodes object becomes an empty map, so the season list stays
                    // empty and updateSeasonsAdapter returns early.
                    val rawMap = response.body()?.episodes ?: emptyMap()
                    episodesMap = normalizeEpisodesMap(rawMap)
                    // seasons must be refilled before updateSeasonsAdapter, which reads it by
                    // index.
                    seasons.clear(); seasons.addAll(sortedSeasonKeys())
                    val flatCount = episodesInPlaybackOrder().size
                    // Example: two seasons with 8 and 10 episodes show "2 temp. · 18 ep.".
                    tvSeasonCount.text = "${episodesMap.size} temp. · $flatCount ep."
                    updateSeasonsAdapter(0)
                    updateNextEpisodeButtonVisibility()
                    // Restoration runs last, because it needs both the normalized map and the
                    // seasons list to find and select the episode.
                    resolveRestoreAfterMapReady()
                }
            }
            override fun onFailure(call: Call<SeriesInfoResponse>, t: Throwable) {}
        })
    }

    /**
     * The index is clamped to the valid range. Example: index 5 with three seasons selects index
     * 2. A new SeasonsAdapter is built on every call, and the selected season's episodes are shown
     * at once.
     */
    private fun updateSeasonsAdapter(initialSeasonIndex: Int = 0) {
        if (seasons.isEmpty()) return
        val sel = initialSeasonIndex.coerceIn(0, seasons.lastIndex)
        rvSeasons.adapter = SeasonsAdapter(seasons, sel) { updateEpisodesAdapter(it) }
        updateEpisodesAdapter(seasons[sel])
    }

    private fun updateEpisodesAdapter(seasonKey: String) {
        val list = episodesMap[seasonKey] ?: emptyList()
        // Each call replaces the episode adapter with one for the given season. A tap plays the
        // episode and resets any pending resume state.
        rvEpisodes.adapter = EpisodesAdapter(seasonKey, list) { playEpisode(it, skipResumeDecision = false) }
    }

    /**
     * A normal tap (skipResumeDecision false) drops any pending seek. A continue request passes
     * true, so the seek it set survives until READY.
     */
    private fun playEpisode(episode: Episode, skipResumeDecision: Boolean = false) {
        if (!skipResumeDecision) {
            resumePromptConsumedForMedia = false
            pendingSeekOnReadyMs = null
        }
        
        currentEpisodeId = episode.id ?: ""
        // The episode is recorded as the series' last one as soon as it is chosen, before any
        // position is saved.
        PlaybackProgressStore.saveLastSeriesEpisodeId(this, currentSeriesId, currentEpisodeId)
        currentStreamUrl = "$currentDns/series/$currentUser/$currentPass/${episode.id}.${episode.containerExtension ?: "mp4"}"
        
        val saveKey = PlaybackProgressStore.seriesEpisodeKey(currentSeriesId, currentEpisodeId)
        val savedMs = PlaybackProgressStore.getMs(this, saveKey)
        // Example: tapping an episode with 60000 ms saved makes this true. The media is prepared
        // paused under the placeholder, and togglePlayback later seeks to 60000 before playing.
        val holdForResume = !skipResumeDecision &&
            savedMs >= MIN_RESUME_MS
        
        player?.setMediaItem(MediaItem.fromUri(currentStreamUrl))
        player?.prepare()
        // The player starts on its own only when there is no saved progress to honor and no
        // pending seek for the READY handler.
        player?.playWhenReady = !holdForResume && pendingSeekOnReadyMs == null
        
        ivPlaceholder.visibility = if (holdForResume) View.VISIBLE else View.GONE
        updateNextEpisodeButtonVisibility()
        refreshContinueButton()
    }

    /** Evitar perder o ID ao recriar Activity (config change). */
    override fun onSaveInstanceState(outState: Bundle) {
        // Only a non-empty episode id is written. onCreate reads it back into
        // pendingRestoreEpisodeId.
        super.onSaveInstanceState(outState)
        if (currentEpisodeId.isNotEmpty()) {
            outState.putString(STATE_SESS_EPISODE_ID, currentEpisodeId)
        }
    }

    override fun onResume() {
        super.onResume()
        refreshContinueButton()
    }

    /**
     * When starting playback near the beginning (under 2000 ms), it jumps to the saved position of
     * at least 3000 ms first. Example: at position 0 with 90000 saved, it seeks to 90000 and
     * plays.
     */
    private fun togglePlayback() {
        player?.let { if (it.isPlaying) it.pause() else {
            // Se estivermos iniciando reprodução e houver progresso, garante o seek
            if (currentEpisodeId.isNotEmpty()) {
                val key = PlaybackProgressStore.seriesEpisodeKey(currentSeriesId, currentEpisodeId)
                val savedMs = PlaybackProgressStore.getMs(this, key)
                if (savedMs >= MIN_RESUME_MS && it.currentPosition < 2000) {
                    it.seekTo(savedMs)
                }
            }
            it.play()
            ivPlaceholder.visibility = View.GONE
        } }
    }

    private fun openFullScreen() {
        // The fullscreen player needs a loaded episode, so without one only the toast is shown.
        if (currentStreamUrl.isEmpty() || currentEpisodeId.isEmpty()) {
            Toast.makeText(this, "Selecione um episódio primeiro", Toast.LENGTH_SHORT).show()
            return
        }
        val refs = episodeRefsForPlayer()
        // The whole series' episode list goes along as JSON in playback order, so the fullscreen
        // player can move between episodes.
        val seriesExtra = Gson().toJson(refs)
        val saveKey = PlaybackProgressStore.seriesEpisodeKey(currentSeriesId, currentEpisodeId)
        val saved = PlaybackProgressStore.getMs(this, saveKey)
        val live = player?.currentPosition ?: 0L
        // The live position wins when it is already past MIN_RESUME_MS, or when nothing useful is
        // saved. Examples: live 0 with 90000 saved gives 90000. Live 45000 gives 45000.
        val startPos =
            if (live >= MIN_RESUME_MS || saved < MIN_RESUME_MS) {
                live
            } else {
                saved
            }
        startActivity(
            Intent(this, PlayerActivity::class.java).apply {
                putExtra(PlayerActivity.EXTRA_VIDEO_URL, currentStreamUrl)
                putExtra(PlayerActivity.EXTRA_START_POSITION, startPos)
                putExtra(PlayerActivity.EXTRA_SERIES_ID, currentSeriesId)
                putExtra(PlayerActivity.EXTRA_EPISODE_ID, currentEpisodeId)
                putExtra(PlayerActivity.EXTRA_SERIES_EPISODES_JSON, seriesExtra)
            },
        )
    }

    private fun fetchSuggestedSeries() {
        // Categories are loaded first, because the anime category ids decide the filter. The
        // series list is then loaded for the current category, or for "0" when there is none.
        repository.loadSeriesCategories(currentDns, currentUser, currentPass) { categories ->
            val animeCategoryIds = CategoryNameUtils.animeSeriesCategoryIds(categories)
            val isAnimeContext = currentCategoryId?.let { animeCategoryIds.contains(it) } == true

            repository.loadSeries(currentDns, currentUser, currentPass, currentCategoryId ?: "0") { allSeries ->
                val filtered = if (isAnimeContext) {
                    allSeries.filter { stream ->
                        val catId = stream.categoryId
                        catId != null && animeCategoryIds.contains(catId)
                    }
                } else {
                    allSeries.filter { !isAdultContent(it.name ?: "", it.categoryId) }
                }
                // Up to 15 series are picked at random, so each load can show a different set.
                val suggested = filtered.shuffled().take(15)
                // The adapter is set through runOnUiThread, because this callback's thread is not
                // fixed here.
                runOnUiThread { rvSuggested.adapter = SuggestedSeriesAdapter(suggested) }
            }
        }
    }

    /**
     * A tap on a suggestion reloads this activity in place with the picked series, instead of
     * starting a new screen.
     */
    inner class SuggestedSeriesAdapter(private val list: List<SeriesStream>) : RecyclerView.Adapter<SuggestedSeriesAdapter.VH>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH { return VH(LayoutInflater.from(parent.context).inflate(R.layout.item_suggested_movie, parent, false)) }
        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = list[position]
            holder.tv.text = item.name
            Glide.with(holder.itemView.context).load(item.cover).into(holder.iv)
            holder.itemView.setOnClickListener {
                // The episode playing now keeps its progress before the series changes.
                saveSeriesEpisodeProgress()
                currentSeriesId = item.seriesId
                currentCategoryId = item.categoryId
                currentCover = item.cover
                // Episode and pending-resume state are cleared before loading, so nothing from the
                // previous series carries over into the new series' progress keys.
                currentEpisodeId = ""
                currentStreamUrl = ""
                pendingSeekOnReadyMs = null
                pendingRestoreEpisodeId = null
                // Stopping the player and clearing its items leaves it empty until an episode of
                // the new series is chosen.
                player?.stop(); player?.clearMediaItems()
                ivPlaceholder.visibility = View.VISIBLE
                ivPlayIcon.visibility = View.VISIBLE
                findViewById<View>(R.id.btn_next_episode).visibility = View.GONE
                isFavorite = HistoryManager.isFavorite(this@SeriesDetailsActivity, currentSeriesId, ContentType.SERIES)
                updateFavoriteUI()
                loadSeries(item.name, item.cover)
                fetchSeriesInfo()
                fetchSuggestedSeries()
                // The new series goes into history, just as onCreate records the first one.
                HistoryManager.addToHistory(this@SeriesDetailsActivity, HistoryItem(currentSeriesId, item.name, currentCover, ContentType.SERIES, categoryId = currentCategoryId))
            }
        }
        override fun getItemCount() = list.size
        inner class VH(v: View) : RecyclerView.ViewHolder(v) { val iv: ImageView = v.findViewById(R.id.iv_poster); val tv: TextView = v.findViewById(R.id.tv_name) }
    }
    
    inner class EpisodesAdapter(
        private val seasonKey: String,
        private val list: List<Episode>,
        val onClick: (Episode) -> Unit,
    ) : RecyclerView.Adapter<EpisodesAdapter.VH>() {
        /**
         * The season number is parsed once per adapter. It appears in labels only when it is
         * positive.
         */
        private val seasonNum = parseSeasonSortKey(seasonKey).takeIf { it > 0 }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH { return VH(LayoutInflater.from(parent.context).inflate(R.layout.item_episode, parent, false)) }
        override fun onBindViewHolder(holder: VH, position: Int) {
            val ep = list[position]
            val e = ep.episodeNum
            holder.tv.text =
                when {
                    seasonNum != null && e != null -> "T$seasonNum · E$e"
                    e != null -> e.toString()
                    else -> "—"
                }
            // Destaca o episódio atual
            if (ep.id == currentEpisodeId) {
                holder.btn.setBackgroundResource(R.drawable.bg_episode_selected_selector)
            } else {
                holder.btn.setBackgroundResource(R.drawable.bg_episode_normal_selector)
            }
            holder.btn.setOnClickListener { 
                onClick(ep)
                // Runs after onClick has updated currentEpisodeId, so rebinding moves the
                // highlight to the tapped row.
                notifyDataSetChanged() // Refresh to update selection
            }
        }
        override fun getItemCount() = list.size
        inner class VH(v: View) : RecyclerView.ViewHolder(v) { 
            val tv: TextView = v.findViewById(R.id.tv_episode_num)
            val btn: View = v.findViewById(R.id.layout_episode_item)
        }
    }

    inner class SeasonsAdapter(
        private val list: List<String>,
        selectedPosition: Int,
        val onClick: (String) -> Unit,
    ) : RecyclerView.Adapter<SeasonsAdapter.VH>() {
        /**
         * The starting selection is clamped, so an out-of-range index cannot be selected.
         */
        private var selectedPos = selectedPosition.coerceIn(0, (list.size - 1).coerceAtLeast(0))

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH { return VH(LayoutInflater.from(parent.context).inflate(R.layout.item_season, parent, false)) }
        override fun onBindViewHolder(holder: VH, position: Int) {
            val key = list[position]
            holder.tv.text = seasonTabLabel(key)
            holder.tv.setTextColor(if (selectedPos == position) 0xFFD32F2F.toInt() else Color.WHITE)
            holder.itemView.setOnClickListener {
                // The holder's live position is read at click time, because the bound position can
                // be stale after changes. A row that is no longer bound is ignored.
                val pos = holder.adapterPosition
                if (pos == RecyclerView.NO_POSITION) return@setOnClickListener
                val old = selectedPos
                selectedPos = pos
                // Only the old and the new rows are rebound, to swap their text colors.
                notifyItemChanged(old)
                notifyItemChanged(selectedPos)
                onClick(list[pos])
            }
        }
        override fun getItemCount() = list.size
        inner class VH(v: View) : RecyclerView.ViewHolder(v) { val tv: TextView = v.findViewById(R.id.tv_season_name) }
    }
    /**
     * The player is paused before its position is read, so the saved value matches where playback
     * stopped.
     */
    override fun onPause() { super.onPause(); player?.pause(); saveSeriesEpisodeProgress() }
    /**
     * The progress is saved again in onStop and onDestroy. Each save overwrites the same episode
     * key, so repeated calls are harmless.
     */
    override fun onStop() { saveSeriesEpisodeProgress(); super.onStop() }
    
    /**
     * Nothing is saved without a valid series and a loaded episode. The position and duration go
     * to PlaybackProgressStore, while the last episode id is updated only past MIN_RESUME_MS.
     */
    private fun saveSeriesEpisodeProgress() {
        if (currentSeriesId > 0 && currentEpisodeId.isNotEmpty()) {
            val p = player ?: return
            val key = PlaybackProgressStore.seriesEpisodeKey(currentSeriesId, currentEpisodeId)
            PlaybackProgressStore.saveMs(this, key, p.currentPosition, p.duration)
            if (p.currentPosition >= MIN_RESUME_MS) {
                PlaybackProgressStore.saveLastSeriesEpisodeId(this, currentSeriesId, currentEpisodeId)
            }
        }
    }
    override fun onDestroy() { saveSeriesEpisodeProgress(); player?.release(); super.onDestroy() }
    companion object {
        /**
         * Bundle key for the episode id kept across activity recreation.
         */
        private const val STATE_SESS_EPISODE_ID = "sess_episode_id"
        /**
         * Minimum position, in milliseconds, that counts as resumable progress everywhere in this
         * activity.
         */
        private const val MIN_RESUME_MS = 3000L
    }
}
