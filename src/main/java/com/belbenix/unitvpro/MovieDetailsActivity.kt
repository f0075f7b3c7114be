/*
 * Shows one video-on-demand movie with an inline ExoPlayer preview, its metadata and a row of
 * suggested movies, and lets the user play, resume, go full screen, favorite the movie or switch
 * to a suggestion in place. onCreate reads the server address and credentials from shared
 * preferences and the movie from intent extras, then loadMovie builds the stream URL and prepares
 * the player paused while metadata arrives through Retrofit and suggestions are built on a
 * background thread. Playback progress is kept per stream id in PlaybackProgressStore, and
 * positions below 3000 ms are treated as nothing to resume. A resume requested before the player
 * is ready is parked in pendingSeekOnReadyMs and applied by the player listener on STATE_READY.
 * initUI must run before loadMovie, because loadMovie uses the views and the player that initUI
 * creates.
 */
package com.belbenix.unitvpro

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.Callback
import retrofit2.Response

class MovieDetailsActivity : AppCompatActivity() {

    private lateinit var playerView: PlayerView
    private lateinit var ivPlaceholder: ImageView
    private lateinit var ivPlayIcon: ImageView
    private lateinit var ivBg: ImageView
    private lateinit var tvTitle: TextView
    
    private lateinit var tvRating: TextView
    private lateinit var tvSubtitle: TextView
    private lateinit var tvGenresList: TextView
    private lateinit var tvDirector: TextView
    private lateinit var tvCast: TextView
    private lateinit var tvSynopsis: TextView
    private lateinit var btnLanguage: TextView
    private lateinit var btnResolution: TextView
    private lateinit var btnFavorite: TextView

    /**
     * Built in initUI and released in onDestroy; every access goes through a null check, so
     * callbacks that run with no player do nothing.
     */
    private var player: ExoPlayer? = null
    /** Reiniciado a cada filme carregado. */
    private var resumePromptConsumedForMedia = false
    /** Posição do botão "Continuar" a aplicar quando o player chegar a [Player.STATE_READY]. */
    private var pendingSeekOnReadyMs: Long? = null
    /**
     * -1 means no valid movie; the guards below test for values <= 0, so 0 is rejected as well.
     */
    private var currentStreamId = -1
    /**
     * Set only by loadMovie; the same URL goes to the full-screen player.
     */
    private var currentStreamUrl = ""
    private var currentIcon: String? = null
    /**
     * Appended to the stream URL as the file extension; "mp4" is used when the intent extra or the
     * suggestion has none.
     */
    private var currentContainer: String = "mp4"
    private var isFavorite = false
    
    /**
     * These three values come from XTREAM_PREFS in onCreate and must all be non-blank before any
     * movie is loaded.
     */
    private var currentDns = ""
    private var currentUser = ""
    private var currentPass = ""
    /**
     * Holds the plot without the "Synopsis : " prefix that tvSynopsis shows, so the full synopsis
     * screen gets the bare text.
     */
    private var fullSynopsis = ""
    /**
     * Set once in onCreate from the starting category; it chooses the pool that suggestions are
     * drawn from.
     */
    private var isKidsContent = false

    private var currentCategoryId: String = ""

    private val repository = UnitVApp.instance.repository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the display awake while this screen is visible, including during preview playback.
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_movie_details)

        val prefs = getSharedPreferences("XTREAM_PREFS", MODE_PRIVATE)
        currentDns = prefs.getString("DNS", "") ?: ""
        currentUser = prefs.getString("USER", "") ?: ""
        currentPass = prefs.getString("PASS", "") ?: ""

        // Must run before loadMovie and updateFavoriteUI, which touch the lateinit views and the
        // player.
        initUI()

        currentStreamId = intent.getIntExtra("STREAM_ID", -1)
        val movieName = intent.getStringExtra("MOVIE_NAME") ?: ""
        currentIcon = intent.getStringExtra("STREAM_ICON")
        currentContainer = intent.getStringExtra("CONTAINER") ?: "mp4"
        currentCategoryId = intent.getStringExtra("CATEGORY_ID") ?: ""
        
        // For example, a missing STREAM_ID extra gives -1, so a toast is shown and the activity
        // finishes without loading anything.
        if (currentStreamId > 0 && currentDns.isNotBlank() && currentUser.isNotBlank() && currentPass.isNotBlank()) {
            isKidsContent = isKidsCategory(currentCategoryId)
            isFavorite = HistoryManager.isFavorite(this, currentStreamId, ContentType.VOD)
            updateFavoriteUI()
            loadMovie(currentStreamId, movieName, currentIcon, currentContainer)
            fetchSuggestedMovies()
            
            // The movie is recorded in history once its load has started, with its container and
            // category kept for reopening it later.
            HistoryManager.addToHistory(this, HistoryItem(currentStreamId, movieName, currentIcon, ContentType.VOD, containerExtension = currentContainer, categoryId = currentCategoryId))
        } else {
            Toast.makeText(this, "Filme indisponível ou sessão inválida.", Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    /**
     * Returns false for an empty id or a category not present in DataHolder.vodCategories; a
     * category that is both kids and adult by name also counts as not kids.
     */
    private fun isKidsCategory(categoryId: String): Boolean {
        if (categoryId.isEmpty()) return false
        val cat = DataHolder.vodCategories.find { it.categoryId == categoryId } ?: return false
        return CategoryNameUtils.isKidsVodCategoryName(cat.categoryName) && !CategoryNameUtils.isAdultCategoryName(cat.categoryName)
    }

    /**
     * Case-insensitive substring match on the title, so "xxx" anywhere in a name matches;
     * otherwise the category name is checked, and a null category leaves only the title check.
     */
    private fun isAdultContent(name: String, categoryId: String?): Boolean {
        val adultKeywords = listOf("Adulto", "Adultos", "XXX", "Onlyfans", "Erotico")
        if (adultKeywords.any { name.contains(it, ignoreCase = true) }) return true
        
        if (categoryId != null) {
            val cat = DataHolder.vodCategories.find { it.categoryId == categoryId }
            if (cat != null && CategoryNameUtils.isAdultCategoryName(cat.categoryName)) return true
        }
        return false
    }

    private fun initUI() {
        playerView = findViewById(R.id.mini_player_view)
        ivPlaceholder = findViewById(R.id.iv_player_placeholder)
        ivPlayIcon = findViewById(R.id.iv_play_icon_center)
        ivBg = findViewById(R.id.iv_bg_wallpaper)
        tvTitle = findViewById(R.id.tv_title)
        
        tvRating = findViewById(R.id.tv_rating)
        tvSubtitle = findViewById(R.id.tv_subtitle)
        tvGenresList = findViewById(R.id.tv_genres_list)
        tvDirector = findViewById(R.id.tv_director)
        tvCast = findViewById(R.id.tv_cast)
        tvSynopsis = findViewById(R.id.tv_synopsis)
        btnLanguage = findViewById(R.id.btn_language)
        btnResolution = findViewById(R.id.btn_resolution)
        btnFavorite = findViewById(R.id.btn_favorite)
        
        findViewById<View>(R.id.card_player).setOnClickListener { togglePlayback() }
        
        findViewById<View>(R.id.btn_full_screen).setOnClickListener { openFullScreen() }
        findViewById<View>(R.id.btn_continue).setOnClickListener { continueMovieFromSaved() }
        tvSynopsis.setOnClickListener { openFullSynopsis() }

        // PICKER CUSTOMIZADO DE ÁUDIO
        btnLanguage.setOnClickListener {
            PlaybackTrackPicker.showAudioPicker(this, player)
        }

        // PICKER CUSTOMIZADO DE QUALIDADE
        btnResolution.setOnClickListener {
            PlaybackTrackPicker.showVideoQualityPicker(this, player)
        }

        btnFavorite.setOnClickListener {
            isFavorite = !isFavorite
            updateFavoriteUI()
            HistoryManager.toggleFavorite(this, HistoryItem(currentStreamId, tvTitle.text.toString(), currentIcon, ContentType.VOD, containerExtension = currentContainer, categoryId = currentCategoryId))
        }

        // Media requests use the app's shared streaming OkHttp client with a browser-style
        // User-Agent on every request.
        val okHttpClient = UnitVApp.instance.networkManager.streamingOkHttpClient
        
        val dataSourceFactory = OkHttpDataSource.Factory(okHttpClient)
            .setUserAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/119.0.0.0 Safari/537.36")

        val mediaSourceFactory = DefaultMediaSourceFactory(this)
            .setDataSourceFactory(dataSourceFactory)

        player = ExoPlayer.Builder(this)
            .setMediaSourceFactory(mediaSourceFactory)
            .build()
            
        playerView.player = player

        // The play icon shows whenever the player is not playing, whether paused, buffering or not
        // yet started.
        player?.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) { 
                ivPlayIcon.visibility = if (isPlaying) View.GONE else View.VISIBLE 
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                // STATE_READY can fire again after each seek or rebuffer, which is why the pending
                // seek is cleared once it is used.
                if (playbackState == Player.STATE_READY) {
                    applyPendingSeekOrOfferResume()
                }
            }
        })
    }

    /**
     * A parked jump from the Continue button is consumed once: it is cleared before seeking, so
     * the READY that follows the seek's own buffering does not seek again. Jumps under 3000 ms are
     * ignored, and control falls through to the resume-prompt hook.
     */
    private fun applyPendingSeekOrOfferResume() {
        val jump = pendingSeekOnReadyMs
        if (jump != null && jump >= 3000L) {
            pendingSeekOnReadyMs = null
            player?.seekTo(jump)
            player?.playWhenReady = true
            player?.play()
            ivPlaceholder.visibility = View.GONE
            return
        }
        maybeOfferResumeForCurrentMovie()
    }

    /**
     * Sem prompt de retomada; a retomada é feita pelo botão "Continuar".
     */
    private fun maybeOfferResumeForCurrentMovie() {
    }

    /**
     * Shows Continue only when at least 3000 ms is saved; for example, 2500 ms hides it. It runs
     * from loadMovie and onResume, so a position saved while the user was away is picked up on
     * return.
     */
    private fun refreshContinueButton() {
        if (currentStreamId <= 0) {
            findViewById<View>(R.id.btn_continue).visibility = View.GONE
            return
        }
        val key = PlaybackProgressStore.vodKey(currentStreamId)
        val ok = PlaybackProgressStore.getMs(this, key) >= 3000L
        findViewById<View>(R.id.btn_continue).visibility = if (ok) View.VISIBLE else View.GONE
    }

    /**
     * Works in two ways: if the player is already READY it seeks right away; otherwise the
     * position waits in pendingSeekOnReadyMs and the listener applies it.
     */
    private fun continueMovieFromSaved() {
        if (currentStreamId <= 0) return
        val key = PlaybackProgressStore.vodKey(currentStreamId)
        val saved = PlaybackProgressStore.getMs(this, key)
        if (saved < 3000L) {
            Toast.makeText(this, "Nada salvo para continuar", Toast.LENGTH_SHORT).show()
            return
        }
        resumePromptConsumedForMedia = true
        val p = player
        if (p != null && p.playbackState == Player.STATE_READY) {
            p.seekTo(saved)
            p.playWhenReady = true
            p.play()
            ivPlaceholder.visibility = View.GONE
        } else {
            // Playback is requested now as well, so the player moves toward READY, where
            // applyPendingSeekOrOfferResume performs the seek.
            pendingSeekOnReadyMs = saved
            p?.playWhenReady = true
            p?.play()
            ivPlaceholder.visibility = View.GONE
        }
    }

    private fun updateFavoriteUI() {
        btnFavorite.setCompoundDrawablesWithIntrinsicBounds(
            if (isFavorite) android.R.drawable.btn_star_big_on else android.R.drawable.btn_star_big_off, 0, 0, 0
        )
    }

    /**
     * Resets the per-movie resume state first, so a jump parked for the previous movie is not
     * applied to the new one.
     */
    private fun loadMovie(streamId: Int, name: String?, icon: String?, container: String) {
        resumePromptConsumedForMedia = false
        pendingSeekOnReadyMs = null
        currentStreamId = streamId
        // Example: stream 42 with container mp4 gives "<dns>/movie/<user>/<pass>/42.mp4".
        currentStreamUrl = "$currentDns/movie/$currentUser/$currentPass/$streamId.$container"
        tvTitle.text = name
        
        Glide.with(this).load(icon).centerCrop().into(ivPlaceholder)
        Glide.with(this).load(icon).centerCrop().into(ivBg)
        
        ivPlaceholder.visibility = View.VISIBLE
        ivPlayIcon.visibility = View.VISIBLE
        
        fetchMovieDetails()
        // Run after currentStreamId is updated, because the Continue button reads progress for the
        // new id.
        refreshContinueButton()
        
        // The media item is set on a later pass of the UI queue; the isDestroyed check skips it if
        // the activity was torn down first. playWhenReady false buffers the stream without
        // starting it.
        playerView.post {
            if (isDestroyed) return@post
            val mediaItem = MediaItem.fromUri(currentStreamUrl)
            player?.setMediaItem(mediaItem)
            player?.prepare()
            player?.volume = 1f
            player?.playWhenReady = false
        }
    }

    /**
     * Tapping the card resumes saved progress only near the start. For example, with 600000 ms
     * saved, a position of 0 jumps to 600000, while a position of 5000 simply plays on from 5000.
     */
    private fun togglePlayback() {
        player?.let {
            if (it.isPlaying) {
                it.pause()
            } else {
                val key = PlaybackProgressStore.vodKey(currentStreamId)
                val saved = PlaybackProgressStore.getMs(this, key)
                if (saved >= 3000L && it.currentPosition < 2000L) {
                    it.seekTo(saved)
                }
                it.play()
                ivPlaceholder.visibility = View.GONE
            }
        }
    }

    /**
     * Prefers the live position, then the saved one. For example, live 1000 with saved 90000 opens
     * at 90000; live 45000 opens at 45000; if both are under 3000, the live position is used.
     */
    private fun openFullScreen() {
        val key = PlaybackProgressStore.vodKey(currentStreamId)
        val saved = PlaybackProgressStore.getMs(this, key)
        val cur = player?.currentPosition ?: 0L
        val pos = when {
            cur >= 3000L -> cur
            saved >= 3000L -> saved
            else -> cur
        }
        val intent = Intent(this, PlayerActivity::class.java)
        intent.putExtra(PlayerActivity.EXTRA_VIDEO_URL, currentStreamUrl)
        intent.putExtra(PlayerActivity.EXTRA_START_POSITION, pos)
        intent.putExtra(PlayerActivity.EXTRA_VOD_STREAM_ID, currentStreamId)
        startActivity(intent)
    }

    private fun openFullSynopsis() {
        startActivity(Intent(this, SynopsisFullActivity::class.java)
            .putExtra("TITLE", tvTitle.text.toString())
            .putExtra("SYNOPSIS", fullSynopsis)
            .putExtra("META", tvSubtitle.text.toString()))
    }

    /**
     * Retrofit delivers the callback on the main thread, so views are set directly. A
     * non-successful response leaves the fields as they were, and null fields get placeholder
     * texts.
     */
    private fun fetchMovieDetails() {
        repository.getXtreamApi(currentDns).getVodInfo(
            currentUser,
            currentPass,
            "get_vod_info",
            currentStreamId
        ).enqueue(object : Callback<VodInfoResponse> {
            override fun onResponse(call: retrofit2.Call<VodInfoResponse>, response: Response<VodInfoResponse>) {
                if (response.isSuccessful) {
                    val info = response.body()?.info
                    tvRating.text = info?.rating ?: "0.0"
                    val releaseDate = info?.releaseDate ?: "N/A"
                    tvSubtitle.text = "United States | $releaseDate | Movie"
                    tvGenresList.text = info?.genre ?: "N/A"
                    tvDirector.text = "Director : ${info?.director ?: "N/A"}"
                    tvCast.text = "Cast : ${info?.cast ?: "N/A"}"
                    fullSynopsis = info?.plot ?: "Sem sinopse disponível."
                    tvSynopsis.text = "Synopsis : $fullSynopsis"
                }
            }
            override fun onFailure(call: retrofit2.Call<VodInfoResponse>, t: Throwable) {}
        })
    }

    private fun fetchSuggestedMovies() {
        // The layout manager is set before the data check, so the list is set up even when it
        // stays without an adapter.
        val rv = findViewById<RecyclerView>(R.id.rv_suggested)
        rv.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        
        if (!DataHolder.isDataLoaded) return
        
        val forKids = isKidsContent
        // Filtering and shuffling the whole catalogue run on Dispatchers.Default; the adapter is
        // only attached back on the main thread if the activity still exists.
        lifecycleScope.launch {
            val suggested = withContext(Dispatchers.Default) {
                buildSuggestedMoviesList(forKids)
            }
            if (isDestroyed) return@launch
            rv.adapter = SuggestedAdapter(suggested)
        }
    }

    /** Monta a lista de sugestões; chamado em thread de fundo. */
    private fun buildSuggestedMoviesList(forKids: Boolean): List<VodStream> {
        // Picks up to 15 random movies: for kids content, only those whose category is a non-adult
        // kids category; otherwise every movie not flagged adult by title or category. Fewer
        // matches give a shorter list.
        val allMovies = DataHolder.allMovies

        return if (forKids) {
            val kidsCategories = DataHolder.vodCategories.filter {
                CategoryNameUtils.isKidsVodCategoryName(it.categoryName) &&
                    !CategoryNameUtils.isAdultCategoryName(it.categoryName)
            }
            val catKidsIds = kidsCategories.map { it.categoryId }
            allMovies
                .filter { catKidsIds.contains(it.categoryId) }
                .shuffled()
                .take(15)
        } else {
            allMovies
                .filter { !isAdultContent(it.name ?: "", it.categoryId) }
                .shuffled()
                .take(15)
        }
    }

    override fun onResume() {
        super.onResume()
        refreshContinueButton()
    }

    override fun onPause() {
        super.onPause()
        // Pausing first stops playback when the screen leaves, and the position saved next is
        // where it stopped.
        player?.pause()
        saveMovieProgressIfNeeded()
    }

    override fun onStop() {
        saveMovieProgressIfNeeded()
        super.onStop()
    }

    /**
     * Saves nothing without a valid stream id or a player; the position is stored together with
     * the duration.
     */
    private fun saveMovieProgressIfNeeded() {
        if (currentStreamId <= 0) return
        val p = player ?: return
        PlaybackProgressStore.saveMs(this, PlaybackProgressStore.vodKey(currentStreamId), p.currentPosition, p.duration)
    }

    override fun onDestroy() { 
        saveMovieProgressIfNeeded()
        // Release comes after the save, since saving reads the position and duration from the
        // player.
        player?.release()
        super.onDestroy() 
    }

    /**
     * Each item swaps this activity's movie in place instead of starting a new activity.
     */
    inner class SuggestedAdapter(private val list: List<VodStream>) : RecyclerView.Adapter<SuggestedAdapter.VH>() {
        override fun onCreateViewHolder(p: ViewGroup, t: Int) = VH(LayoutInflater.from(p.context).inflate(R.layout.item_suggested_movie, p, false))
        override fun onBindViewHolder(h: VH, pos: Int) {
            val item = list[pos]
            h.tv.text = item.name
            // Glide is tied to the item view's context, so the poster load follows that view.
            Glide.with(h.itemView.context).load(item.streamIcon).into(h.iv)
            h.itemView.setOnClickListener {
                // A suggestion reloads this same activity and player in place rather than opening
                // a new screen, so the current movie's progress is saved before its fields are
                // overwritten.
                saveMovieProgressIfNeeded()
                // Fields are replaced before loadMovie runs, because the favorite lookup, the
                // history entry and the URL all read them.
                currentStreamId = item.streamId
                currentIcon = item.streamIcon
                currentContainer = item.containerExtension ?: "mp4"
                currentCategoryId = item.categoryId ?: ""
                // The favorite state is re-read for the new stream id, because isFavorite still
                // holds the previous movie's value.
                isFavorite = HistoryManager.isFavorite(this@MovieDetailsActivity, currentStreamId, ContentType.VOD)
                updateFavoriteUI()
                loadMovie(item.streamId, item.name, item.streamIcon, currentContainer)
                HistoryManager.addToHistory(this@MovieDetailsActivity, HistoryItem(currentStreamId, item.name, currentIcon, ContentType.VOD, containerExtension = currentContainer, categoryId = currentCategoryId))
            }
        }
        override fun getItemCount() = list.size
        /**
         * Holds the poster and the name views that are looked up once per inflated item.
         */
        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val iv: ImageView = v.findViewById(R.id.iv_poster)
            val tv: TextView = v.findViewById(R.id.tv_name)
        }
    }
}
