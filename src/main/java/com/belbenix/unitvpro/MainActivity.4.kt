package com.belbenix.unitvpro

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

class MainActivity : AppCompatActivity() {

    private val handler = Handler(Looper.getMainLooper())

    private lateinit var tvLayout: ConstraintLayout
    private lateinit var mainGrid: LinearLayout
    private lateinit var moviesGrid: View
    private lateinit var seriesGrid: View
    private lateinit var animeGrid: View
    private lateinit var kidsGrid: View
    private lateinit var rvCategories: RecyclerView
    private lateinit var rvChannels: RecyclerView
    private lateinit var tvSelectedCategory: TextView

    private var categories: MutableList<Category> = mutableListOf()
    private var allChannels: MutableList<LiveStream> = mutableListOf()

    internal var dns: String = ""
    internal var user: String = ""

    private var lastPlayedChannel: LiveStream? = null

    private lateinit var tabLoadingOverlay: View
    private lateinit var tvTabLoadingMessage: TextView
    private var tabLoadingShowRunnable: Runnable? = null

    /** Showcase de anime em cache e a chave com que foi montado. */
    internal var cachedAnimeShowcase: List<SeriesStream>? = null
    internal var animeShowcaseCacheKey: String? = null
    private var cachedExploreMovies: List<VodStream>? = null
    private var exploreMoviesCacheKey: String? = null

    private fun openFirstAdultCategory() {
        val cat = DataHolder.vodCategories.firstOrNull { isAdultCategory(it.categoryName) }
        startActivity(Intent(this, MovieCategoryActivity::class.java).apply {
            putExtra("CATEGORY_ID", cat?.categoryId ?: "0")
            putExtra("CATEGORY_NAME", cat?.categoryName ?: "Adultos")
        })
    }

    private fun openKidsCategory(view: View) {
        val intent = Intent(this, KidsCategoryActivity::class.java)
        startActivity(intent)
    }

    private fun openAllSeriesCategories(view: View) {
        val intent = Intent(this, SeriesCategoryActivity::class.java).apply {
            putExtra("CATEGORY_ID", "0")
            putExtra("CATEGORY_NAME", "Categorias")
        }
        startActivity(intent)
    }

    private fun openNovelasCategory(view: View) {
        val cat = DataHolder.seriesCategories.firstOrNull {
            CategoryNameUtils.categoryContainsKeyword(
                it.categoryName,
                "Novela"
            )
        }
        startActivity(Intent(this, SeriesCategoryActivity::class.java).apply {
            putExtra("CATEGORY_ID", cat?.categoryId ?: "0")
            putExtra("CATEGORY_NAME", cat?.categoryName ?: "Novelas")
        })
    }

    private fun openNetflixCategory(view: View) {
        val cat = DataHolder.seriesCategories.firstOrNull {
            CategoryNameUtils.categoryContainsKeyword(
                it.categoryName,
                "Netflix"
            )
        }
        startActivity(Intent(this, SeriesCategoryActivity::class.java).apply {
            putExtra("CATEGORY_ID", cat?.categoryId ?: "0")
            putExtra("CATEGORY_NAME", cat?.categoryName ?: "Netflix")
        })
    }

    private fun openDoramasCategory(view: View) {
        val cat = DataHolder.seriesCategories.firstOrNull {
            CategoryNameUtils.categoryContainsAnyKeyword(
                it.categoryName,
                listOf("Dorama", "Coreano")
            )
        }
        startActivity(Intent(this, SeriesCategoryActivity::class.java).apply {
            putExtra("CATEGORY_ID", cat?.categoryId ?: "0")
            putExtra("CATEGORY_NAME", cat?.categoryName ?: "Doramas")
        })
    }

    private fun toggleCategoryPicker(view: View) {
        if (rvCategories.visibility == View.VISIBLE) {
            setCategoryPickerOpen(false)
        } else {
            setCategoryPickerOpen(true)
        }
    }

    private fun openLastPlayedChannel(view: View) {
        lastPlayedChannel?.let { channel ->
            openTvPlayer(channel)
        }
    }

    private fun isAdultCategory(name: String?): Boolean {
        return CategoryNameUtils.isAdultCategoryName(name)
    }

    private fun setCategoryPickerOpen(open: Boolean) {
        val playerContainer = findViewById<View>(R.id.player_container)
        if (open) {
            rvCategories.visibility = View.VISIBLE
            rvChannels.visibility = View.GONE
            playerContainer.isFocusable = false
            rvCategories.post {
                rvCategories.findViewHolderForAdapterPosition(0)?.itemView?.requestFocus()
            }
        } else {
            rvCategories.visibility = View.GONE
            rvChannels.visibility = View.VISIBLE
            playerContainer.isFocusable = true
            rvChannels.post { rvChannels.requestFocus() }
        }
    }

    private fun bindCategoryRecyclerAdapter() {
        rvCategories.adapter = CategoryAdapter(categories) { category ->
            if (isAdultCategory(category.categoryName)) {
                showParentalLockDialog {
                    tvSelectedCategory.text = category.categoryName
                    setCategoryPickerOpen(false)
                    updateChannelList(category.categoryId)
                }
            } else {
                tvSelectedCategory.text = category.categoryName
                setCategoryPickerOpen(false)
                updateChannelList(category.categoryId)
            }
        }
    }

    private fun usePreloadedData() {
        categories.clear()
        categories.add(Category("-1", "Favoritos ⭐"))
        categories.add(Category("0", "Todos os Canais"))
        categories.addAll(DataHolder.liveCategories)

        bindCategoryRecyclerAdapter()

        allChannels.clear()
        allChannels.addAll(DataHolder.liveStreams)

        // Find Globo category if it exists
        val nonAdultCategories = categories.filter { !isAdultCategory(it.categoryName) }
        val globoCategory = nonAdultCategories.find {
            CategoryNameUtils.categoryContainsKeyword(it.categoryName, "Globo")
        }

        if (globoCategory != null) {
            tvSelectedCategory.text = globoCategory.categoryName
            updateChannelList(globoCategory.categoryId)

            // Auto-play first channel of Globo category
            allChannels.firstOrNull { it.categoryId == globoCategory.categoryId }?.let { channel ->
                playChannel(channel)
            }
        } else {
            tvSelectedCategory.text = "Todos os Canais"
            updateChannelList("0")

            // Fallback: play first channel from any non-adult category
            allChannels.find { channel ->
                val catName = categories.find { it.categoryId == channel.categoryId }?.categoryName
                    ?: ""
                !isAdultCategory(catName)
            }?.let { channel ->
                playChannel(channel)
            }
        }
    }

    private fun hideAllGrids() {
        mainGrid.visibility = View.GONE
        moviesGrid.visibility = View.GONE
        seriesGrid.visibility = View.GONE
        animeGrid.visibility = View.GONE
        kidsGrid.visibility = View.GONE
        tvLayout.visibility = View.GONE
    }

    private fun scheduleTabLoading(message: String) {
        cancelTabLoadingSchedule()
        tabLoadingShowRunnable = Runnable {
            tabLoadingShowRunnable = null
            tvTabLoadingMessage.text = message
            tabLoadingOverlay.visibility = View.VISIBLE
        }.also {
            handler.postDelayed(it, 320L)
        }
    }

    private fun cancelTabLoadingSchedule() {
        tabLoadingShowRunnable?.let { handler.removeCallbacks(it) }
        tabLoadingShowRunnable = null
    }

    internal fun hideTabLoading() {
        cancelTabLoadingSchedule()
        tabLoadingOverlay.visibility = View.GONE
    }

    private fun showCatalogRefreshLoading() {
        cancelTabLoadingSchedule()
        tvTabLoadingMessage.text = "Atualizando biblioteca…"
        tabLoadingOverlay.visibility = View.VISIBLE
    }

    private fun invalidateAnimeAndExploreCaches() {
        cachedAnimeShowcase = null
        animeShowcaseCacheKey = null
        cachedExploreMovies = null
        exploreMoviesCacheKey = null
    }

    internal fun computeAnimeShowcaseCacheKey(): String {
        val base = dns.trimEnd(*charArrayOf())
        return "$base|$user|${DataHolder.allSeries.size}|${DataHolder.seriesCategories.size}"
    }

    private fun computeExploreMoviesCacheKey(): String {
        val base = dns.trimEnd(*charArrayOf())
        return "$base|$user|${DataHolder.allMovies.size}|${DataHolder.vodCategories.size}"
    }

}
