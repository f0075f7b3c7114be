/*
 * Refreshes the whole catalog from the network, rebuilds the live-TV category and channel lists
 * from DataHolder, and switches between the TV, main grid and content-tab layouts.
 * triggerFullCatalogRefresh blocks overlapping runs and writes progress into the tab loading
 * message. Whether the refresh succeeds or fails, it then re-enables the reload button and calls
 * applyRefreshedCatalogToUi, which keeps the current category if it still exists and re-fetches
 * the active tab. Each show*Layout method calls hideAllGrids first so only one view is visible,
 * pauses the player unless the TV layout is shown, and moves focus to a card.
 */
package com.belbenix.unitvpro

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.Player
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.launch

// This file shows part 5 of 9 of the MainActivity class. It holds the catalog refresh flow,
// the category and channel list updates, and the layout switching for the TV, grid and tab views.
// Members used here but declared in other parts:
//   private fun checkNotifications()
//   private fun applyBranding()
//   private fun bindCategoryRecyclerAdapter()
//   private fun hideAllGrids()
//   private fun scheduleTabLoading(message: String)
//   internal fun hideTabLoading()
//   private fun showCatalogRefreshLoading()
//   private fun invalidateAnimeAndExploreCaches()
//   private fun fetchMoviesDesignContent()
//   private fun fetchKidsDesignContent()
//   private fun fetchSeriesDesignContent()
//   private fun fetchAnimeDesignContent()
//   private fun updateChannelList(categoryId: String)
//   private fun playChannel(channel: LiveStream)
//   private fun fetchHighlightsContent()
//   private fun fetchExploreSpecialContent()
class MainActivity : AppCompatActivity() {
    /**
     * Holds every live stream from DataHolder; it is cleared and refilled in place on each catalog
     * apply, never replaced.
     */
    private var allChannels: MutableList<LiveStream> = mutableListOf()

    private lateinit var mainGrid: LinearLayout
    private lateinit var moviesGrid: View
    private lateinit var seriesGrid: View
    private lateinit var kidsGrid: View
    private lateinit var animeGrid: View
    private lateinit var tvLayout: ConstraintLayout

    private lateinit var playerView: PlayerView
    private lateinit var rvChannels: RecyclerView
    private lateinit var tvSelectedCategory: TextView
    private lateinit var playerLoading: View
    private lateinit var tvTabLoadingMessage: TextView

    /**
     * Created lazily the first time showTvLayout runs and reused after that; the other layouts
     * only toggle playWhenReady.
     */
    private var player: ExoPlayer? = null
    /**
     * Credentials passed to the repository; a refresh is skipped while dns or user is blank.
     */
    internal var dns = ""; internal var user = ""; internal var pass = ""

    internal val repository = UnitVApp.getInstance().repository
    private var lastPlayedChannel: LiveStream? = null

    /**
     * Set before the coroutine starts and cleared in its finally block, so a second request during
     * a refresh returns at once.
     */
    private var catalogRefreshInProgress = false

    private fun triggerFullCatalogRefresh() {
        if (catalogRefreshInProgress || dns.isBlank() || user.isBlank()) return
        // Clears the anime and explore caches before the network refresh;
        // applyRefreshedCatalogToUi clears them again once the new data is applied.
        invalidateAnimeAndExploreCaches()
        catalogRefreshInProgress = true
        findViewById<View>(R.id.iv_reload).isEnabled = false
        showCatalogRefreshLoading()
        lifecycleScope.launch {
            try {
                // The callback reports done and total, so after 3 of 8 steps the label reads
                // "(3/8)"; it is posted with runOnUiThread so the TextView is always touched on
                // the main thread.
                repository.forceRefreshAllDataFromNetwork(dns, user, pass) { done, total ->
                    runOnUiThread {
                        tvTabLoadingMessage.text = "Atualizando biblioteca… ($done/$total)"
                    }
                }
            } catch (e: Exception) {
                // Any Exception only shows a short toast; the finally block still rebuilds the UI
                // from whatever DataHolder holds.
                runOnUiThread {
                    Toast.makeText(
                        this@MainActivity,
                        "Erro ao atualizar. Verifique a conexão.",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            } finally {
                // Runs on success and failure alike, so the flag and the reload button are always
                // reset; branding and notifications wait for the getPanelConfig callback and are
                // posted back to the main thread.
                runOnUiThread {
                    catalogRefreshInProgress = false
                    findViewById<View>(R.id.iv_reload).isEnabled = true
                    hideTabLoading()
                    applyRefreshedCatalogToUi()
                    repository.getPanelConfig {
                        runOnUiThread {
                            applyBranding()
                            checkNotifications()
                        }
                    }
                }
            }
        }
    }

    private fun applyRefreshedCatalogToUi() {
        // With no data loaded it returns before clearing anything, so the current lists stay as
        // they are.
        if (!DataHolder.isDataLoaded) return
        invalidateAnimeAndExploreCaches()
        // The selection is read before the lists are rebuilt so it can be restored afterwards.
        val keepCategoryId = currentCategoryId
        categories.clear()
        // The fixed entries "-1" and "0" are always placed first, so they always pass keepIdValid.
        categories.add(Category("-1", "Favoritos ⭐"))
        categories.add(Category("0", "Todos os Canais"))
        categories.addAll(DataHolder.liveCategories)
        bindCategoryRecyclerAdapter()

        allChannels.clear()
        allChannels.addAll(DataHolder.liveStreams)

        // If "12" was selected and still exists, its name is shown and its channels listed; if it
        // vanished, or the id is empty, the list falls back to "0".
        val restored = keepIdValid(keepCategoryId)
        if (restored) {
            tvSelectedCategory.text =
                categories.find { it.categoryId == keepCategoryId }?.categoryName ?: "Todos os Canais"
            updateChannelList(keepCategoryId)
        } else {
            tvSelectedCategory.text = "Todos os Canais"
            currentCategoryId = "0"
            updateChannelList("0")
        }

        // Only the active tab is re-fetched; the TV and grid tabs match no branch and fetch
        // nothing.
        when (activeTabId) {
            R.id.tab_movies -> fetchMoviesDesignContent()
            R.id.tab_series -> fetchSeriesDesignContent()
            R.id.tab_anime -> fetchAnimeDesignContent()
            R.id.tab_kids_container -> fetchKidsDesignContent()
            R.id.tab_highlights -> fetchHighlightsContent()
            R.id.tab_explore -> fetchExploreSpecialContent()
        }
    }

    // True when the id is non-empty and still matches one of the loaded categories.
    private fun keepIdValid(keepId: String): Boolean =
        keepId.isNotEmpty() && categories.any { it.categoryId == keepId }

    /**
     * Shows the loading message, runs work synchronously and hides the message in finally, even if
     * work throws.
     */
    private fun runWithTabLoading(message: String, work: () -> Unit) {
        scheduleTabLoading(message)
        try {
            work()
        } finally {
            hideTabLoading()
        }
    }
    
    /**
     * Empty until a category is chosen; keepIdValid treats empty as invalid.
     */
    private var currentCategoryId = ""

    private fun showTvLayout() {
        hideAllGrids()
        tvLayout.visibility = View.VISIBLE
        if (player == null) {
            // Media requests go through the streaming OkHttp client via an OkHttpDataSource
            // factory.
            val okHttpClient = UnitVApp.getInstance().networkManager.getStreamingOkHttpClient()
            val dataSourceFactory = OkHttpDataSource.Factory(okHttpClient)
            val mediaSourceFactory = androidx.media3.exoplayer.source.DefaultMediaSourceFactory(this)
                .setDataSourceFactory(dataSourceFactory)
            player = ExoPlayer.Builder(this).setMediaSourceFactory(mediaSourceFactory).build()
            playerView.player = player
            // Shows playerLoading while buffering and hides it on ready or ended; other states
            // leave it unchanged.
            player?.addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(playbackState: Int) {
                    when (playbackState) {
                        Player.STATE_BUFFERING -> playerLoading.visibility = View.VISIBLE
                        Player.STATE_READY -> playerLoading.visibility = View.GONE
                        Player.STATE_ENDED -> playerLoading.visibility = View.GONE
                    }
                }
            })
        }
        player?.playWhenReady = true
        // Each time the TV layout appears, it resumes the last played channel, if there is one.
        lastPlayedChannel?.let { playChannel(it) }
        handler.removeCallbacks(bannerRotationRunnable)
        rvChannels.requestFocus()
    }

    private fun showGridLayout() {
        hideAllGrids()
        mainGrid.visibility = View.VISIBLE
        // The player is paused, not released, so returning to TV reuses the same instance.
        player?.playWhenReady = false
        handler.removeCallbacks(bannerRotationRunnable)
        findViewById<View>(R.id.card1).requestFocus()
    }

    private fun showMoviesLayout() {
        hideAllGrids()
        moviesGrid.visibility = View.VISIBLE
        player?.playWhenReady = false
        scheduleTabLoading("Carregando filmes…")
        // The loading message is hidden as soon as the fetch returns or throws.
        try { fetchMoviesDesignContent() } finally { hideTabLoading() }
        findViewById<View>(R.id.card_banner)?.requestFocus()
    }

    private fun showKidsLayout() {
        hideAllGrids()
        kidsGrid.visibility = View.VISIBLE
        player?.playWhenReady = false
        scheduleTabLoading("Carregando infantil…")
        try { fetchKidsDesignContent() } finally { hideTabLoading() }
        findViewById<View>(R.id.card_kids_main)?.requestFocus()
    }

    private fun showSeriesLayout() {
        hideAllGrids()
        seriesGrid.visibility = View.VISIBLE
        player?.playWhenReady = false
        
        scheduleTabLoading("Carregando séries…")
        fetchSeriesDesignContent()
        findViewById<View>(R.id.card_series_banner)?.requestFocus()
    }

    private fun showAnimeLayout() {
        hideAllGrids()
        animeGrid.visibility = View.VISIBLE
        player?.playWhenReady = false
        
        scheduleTabLoading("Carregando anime…")
        fetchAnimeDesignContent()
        // Focus moves only if the card exists; the safe call skips it otherwise.
        findViewById<View>(R.id.card_anime1)?.requestFocus()
    }
}
