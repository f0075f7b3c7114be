/*
 * Main screen of a live stream player: it switches between content tabs, filters live channels by
 * category into a list, and plays a chosen channel in an ExoPlayer while showing its current
 * program. A click from the adapter built in updateChannelList goes to playChannel. That method
 * builds the stream URL from dns, user and pass, starts playback, requests the short EPG and
 * records the channel in history. Tab listeners set activeTabId, swap layouts and mark the chosen
 * tab. Highlights and explore read movies from DataHolder, and explore keeps a cached list tied to
 * computeExploreMoviesCacheKey. Two repeating main-thread handler tasks refresh a clock and a
 * download speed readout.
 */
package com.belbenix.unitvpro

import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity() {

    /**
     * Main-looper handler shared by the clock and speed loops, so their repeated runnables update
     * views on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * While this is null, playChannel returns at once and ignores channel clicks.
     */
    private var player: ExoPlayer? = null

    private lateinit var categoryContainer:     LinearLayout
    private lateinit var rvChannels:            RecyclerView
    private lateinit var tvChannelNameEPG:      TextView
    private lateinit var tvLoadingSpeed:        TextView

    /**
     * Server base and credentials; they form the path of every live stream URL and are passed to
     * each EPG request.
     */
    internal var dns = ""; internal var user = ""; internal var pass = ""
    private var allChannels:                List<LiveStream> = emptyList()
    /**
     * Remembered so the favorite-change callback can tell whether the favorites view is the one
     * showing.
     */
    private var currentCategoryId:          String? = null
    private var activeTabId = R.id.tab_live

    /**
     * The last explore result, reused only while exploreMoviesCacheKey equals a freshly computed
     * key.
     */
    private var cachedExploreMovies:   List<VodStream>? = null
    private var exploreMoviesCacheKey: String? = null

    /**
     * Previous byte count and time sample; the speed loop subtracts these to get a rate.
     */
    private var lastTotalRxBytes = 0L
    private var lastTime         = 0L
    private var lastPlayedChannel: LiveStream? = null

    internal val repository: DataRepository = UnitVApp.getInstance().repository

    /**
     * A new adapter is built on every call instead of updating the old one, so the list always
     * matches the chosen filter.
     */
    private fun updateChannelList(categoryId: String) {
        currentCategoryId = categoryId
        // "-1" selects the favorites, "0" selects every channel
        val filtered: List<LiveStream> = when (categoryId) {
            "-1" -> FavoriteManager.getFavoriteChannels(this, allChannels)
            "0"  -> allChannels
            else -> allChannels.filter { it.categoryId == categoryId }
        }
        // Toggling a favorite rebuilds the list only in the favorites view ("-1"), so an
        // unfavorited channel drops out at once; other views keep their list.
        rvChannels.adapter = ChannelAdapter(
            filtered,
            onItemClick    = { playChannel(it) },
            onFavoriteChange = { if (currentCategoryId == "-1") updateChannelList("-1") },
            nextFocusRightId = R.id.player_container
        )
    }

    private fun playChannel(channel: LiveStream) {
        if (player == null) return
        lastPlayedChannel = channel
        // For a stream id of 42 the URL is "{dns}/live/{user}/{pass}/42.ts".
        player?.setMediaItem(MediaItem.fromUri("$dns/live/$user/$pass/${channel.streamId}.ts"))
        player?.prepare()
        player?.play()
        tvChannelNameEPG.text = channel.name
        fetchEpg(channel.streamId)
        HistoryManager.addToHistory(
            this,
            HistoryItem(
                id = channel.streamId, name = channel.name, coverUrl = channel.streamIcon,
                type = ContentType.LIVE, categoryId = channel.categoryId
            )
        )
    }

    private fun fetchEpg(streamId: Int) {
        val tvCurrent = findViewById<TextView>(R.id.tv_current_program)
        val tvTime    = findViewById<TextView>(R.id.tv_program_time)
        tvCurrent.text = "Buscando programação..."
        // The callback switches to runOnUiThread so the views are always changed on the main
        // thread, whatever thread the repository answers on.
        repository.getShortEpg(dns, user, pass, streamId) { response ->
            runOnUiThread {
                // Only the first listing is shown. A null response, a null list or an empty list
                // all lead to the unavailable text.
                val program = response?.epgListings?.getOrNull(0)
                if (program != null) {
                    tvCurrent.text = try {
                        // Titles are decoded as Base64 into UTF-8 text. If decoding throws, the
                        // raw title is shown, or "Sem título" when it is null.
                        String(Base64.decode(program.title, Base64.DEFAULT), Charsets.UTF_8)
                    } catch (e: Exception) { program.title ?: "Sem título" }
                    val sdf   = java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault())
                    // Timestamps are in seconds and are multiplied by 1000 for Date, so 3600
                    // becomes 3,600,000 ms; they are shown as local HH:mm.
                    val start = program.startTimestamp?.let { sdf.format(java.util.Date(it * 1000L)) } ?: ""
                    val end   = program.stopTimestamp?.let  { sdf.format(java.util.Date(it * 1000L)) } ?: ""
                    // A missing start clears the time line even when an end exists. A missing end
                    // alone leaves "start - ".
                    tvTime.text = if (start.isNotEmpty()) "$start - $end" else ""
                } else {
                    tvCurrent.text = "Programação indisponível"
                    tvTime.text    = ""
                }
            }
        }
    }

    private fun setupCategoryClickListeners() {
        val tabLive       = findViewById<TextView>(R.id.tab_live)
        val tabMovies     = findViewById<TextView>(R.id.tab_movies)
        val tabSeries     = findViewById<TextView>(R.id.tab_series)
        val tabAnime      = findViewById<TextView>(R.id.tab_anime)
        val tabHighlights = findViewById<TextView>(R.id.tab_highlights)
        // The kids tab is a container View rather than a TextView, so selectTab takes any View.
        val tabKids       = findViewById<View>(R.id.tab_kids_container)
        val tabExplore    = findViewById<TextView>(R.id.tab_explore)

        tabLive.setOnClickListener {
            activeTabId = R.id.tab_live
            scheduleTabLoading("Carregando TV ao vivo…")
            // The loading text is hidden in finally within the same click, so it clears even if
            // the layout switch throws.
            try {
                showTvLayout()
                selectTab(tabLive)
            } finally {
                hideTabLoading()
            }
        }
        tabMovies.setOnClickListener {
            activeTabId = R.id.tab_movies
            showMoviesLayout()
            selectTab(tabMovies)
        }
        tabSeries.setOnClickListener {
            activeTabId = R.id.tab_series
            showSeriesLayout()
            selectTab(tabSeries)
        }
        tabAnime.setOnClickListener {
            activeTabId = R.id.tab_anime
            showAnimeLayout()
            selectTab(tabAnime)
        }
        tabHighlights.setOnClickListener {
            activeTabId = R.id.tab_highlights
            showGridLayout()
            selectTab(tabHighlights)
            scheduleTabLoading("Carregando destaques…")
            try {
                fetchHighlightsContent()
            } finally {
                hideTabLoading()
            }
        }
        tabKids.setOnClickListener {
            activeTabId = R.id.tab_kids_container
            showKidsLayout()
            selectTab(tabKids)
        }
        tabExplore.setOnClickListener {
            activeTabId = R.id.tab_explore
            showGridLayout()
            selectTab(tabExplore)
            // Explore does not hide the loading text here; fetchExploreSpecialContent hides it on
            // each of its exit paths, including after its background load.
            scheduleTabLoading("Carregando explorar…")
            fetchExploreSpecialContent()
        }
    }

    private fun startClockUpdates() {
        // Sets the clock at once and then every 10 seconds; the safe call skips the update when
        // the view is absent.
        val runnable = object : Runnable {
            override fun run() {
                findViewById<TextView>(R.id.tv_clock)?.text =
                    java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault()).format(java.util.Date())
                handler.postDelayed(this, 10_000)
            }
        }
        handler.post(runnable)
    }

    /**
     * Takes the first sample now and shows the first rate after 2 seconds. For example, 2,097,152
     * bytes over 2000 ms gives 2,097,152*1000/(2000*1024) = 1024 KB, which is not below 1024, so
     * it shows "1.0 MB/S".
     */
    private fun startSpeedUpdates() {
        lastTotalRxBytes = android.net.TrafficStats.getTotalRxBytes()
        lastTime         = System.currentTimeMillis()
        handler.postDelayed(object : Runnable {
            override fun run() {
                val currentRx   = android.net.TrafficStats.getTotalRxBytes()
                val currentTime = System.currentTimeMillis()
                val diffBytes   = currentRx - lastTotalRxBytes
                val diffTime    = currentTime - lastTime
                // The check skips a division by zero, or a negative rate, when no time has passed
                // or the clock went back.
                if (diffTime > 0) {
                    val speedKB = (diffBytes * 1000.0) / (diffTime * 1024.0)
                    tvLoadingSpeed.text = when {
                        speedKB < 1024 -> String.format(java.util.Locale.getDefault(), "%.0f KB/S", speedKB)
                        else           -> String.format(java.util.Locale.getDefault(), "%.1f MB/S", speedKB / 1024.0)
                    }
                }
                // The baseline moves on every tick, even a skipped one, so each rate covers only
                // the last interval.
                lastTotalRxBytes = currentRx
                lastTime         = currentTime
                handler.postDelayed(this, 2_000)
            }
        }, 2_000)
    }

    /**
     * Clears the selection on every tab and on each tab's direct children, then marks the chosen
     * tab and its parent. A tab inside a container therefore lights up together with its
     * container.
     */
    private fun selectTab(selectedTab: View) {
        for (i in 0 until categoryContainer.childCount) {
            val child = categoryContainer.getChildAt(i)
            child.isSelected = false
            if (child is ViewGroup) {
                for (j in 0 until child.childCount) child.getChildAt(j).isSelected = false
            }
        }
        selectedTab.isSelected = true
        (selectedTab.parent as? View)?.isSelected = true
    }

    /**
     * Shows up to five movies and leaves out every category judged adult. It prefers the first
     * category whose name contains "2026" and otherwise takes any non-adult movies. If DataHolder
     * is not loaded, nothing is filled.
     */
    private fun fetchHighlightsContent() {
        if (!DataHolder.isDataLoaded) return
        val vodCats = DataHolder.vodCategories
        val adultCatIds = vodCats
            .filter { isAdultCategory(it.categoryName) }
            .map { it.categoryId }
        val category2026 = vodCats.firstOrNull { cat ->
            CategoryNameUtils.categoryContainsKeyword(cat.categoryName, "2026")
        }
        val items = if (category2026 != null) {
            DataHolder.allMovies
                .filter { it.categoryId == category2026.categoryId && it.categoryId !in adultCatIds }
                .take(5)
        } else {
            DataHolder.allMovies.filter { it.categoryId !in adultCatIds }.take(5)
        }
        populateFromVod(items)
    }

    private fun fetchExploreSpecialContent() {
        if (!DataHolder.isDataLoaded) {
            hideTabLoading()
            return
        }
        val cacheKey = computeExploreMoviesCacheKey()
        val cached = cachedExploreMovies
        if (cached != null && exploreMoviesCacheKey == cacheKey) {
            applyExploreGridUi(cached)
            hideTabLoading()
            return
        }
        // On a cache miss, the items load on the Default dispatcher, off the main thread. They are
        // cached and shown only if the activity is not finishing, and the key is recomputed after
        // the load.
        lifecycleScope.launch {
            try {
                val randomMovies = withContext(Dispatchers.Default) {
                    loadExploreItems(this@MainActivity)
                }
                if (!isFinishing) {
                    cachedExploreMovies = randomMovies
                    exploreMoviesCacheKey = computeExploreMoviesCacheKey()
                    applyExploreGridUi(randomMovies)
                }
            } finally {
                // The loading text is hidden here even when the load throws or the coroutine is
                // cancelled.
                hideTabLoading()
            }
        }
    }
}
