/*
 * Drives the home screen: it loads live categories and channels, builds a five-card anime showcase
 * and shows a rotating movie banner. Live data arrives through two independent repository
 * callbacks that share the `categories` and `allChannels` lists. The stream callback reads
 * `categories` to find the first channel outside an adult category and play it, so if streams
 * arrive before categories every lookup falls back to an empty name. The showcase list is built on
 * `Dispatchers.Default` and kept in a cache keyed by `computeAnimeShowcaseCacheKey`. Cards and the
 * banner open detail activities, passing ids through intent extras.
 */
package com.belbenix.unitvpro

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import java.util.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity() {

    /**
     * Resolved once at construction from the application singleton, so `UnitVApp.instance` must
     * already be set when the activity is created.
     */
    private val repository: DataRepository = UnitVApp.instance.repository

    // Variáveis de Controle
    private var dns = ""
    private var user = ""
    private var pass = ""

    // Listas de Dados
    private var allChannels = mutableListOf<LiveStream>()

    // Views
    private lateinit var ivAnime1: ImageView
    private lateinit var ivAnime2: ImageView
    private lateinit var ivAnime3: ImageView
    private lateinit var ivAnime4: ImageView
    private lateinit var ivAnime5: ImageView
    private lateinit var tvAnime1Title: TextView
    private lateinit var tvAnime2Title: TextView
    private lateinit var tvAnime3Title: TextView
    private lateinit var tvAnime4Title: TextView
    private lateinit var tvAnime5Title: TextView
    // Banner Rotativo
    private lateinit var ivBanner: ImageView
    private lateinit var tvBannerTitle: TextView
    private lateinit var bannerDots: LinearLayout

    /**
     * Both loads start together with the credentials copied into locals, so later changes to the
     * fields do not affect requests already in flight. All view work is posted through
     * `runOnUiThread`.
     */
    private fun loadCategoriesAndChannels() {
        val d = dns
        val u = user
        val p = pass
        repository.loadLiveCategories(d, u, p) { list ->
            categories.clear()
            categories.add(Category("-1", "Favoritos ⭐"))
            categories.add(Category("0", "Todos os Canais"))
            categories.addAll(list)
            runOnUiThread { bindCategoryRecyclerAdapter() }
        }
        repository.loadLiveStreams(d, u, p) { list ->
            allChannels.clear()
            allChannels.addAll(list)
            runOnUiThread {
                updateChannelList("0")
                // Channel order decides what autoplays. For example, if channel 1 belongs to an
                // adult category and channel 2 does not, channel 2 plays. If every channel is
                // adult, nothing plays.
                val firstNonAdult = allChannels.firstOrNull { ch ->
                    val catName = categories.find { it.categoryId == ch.categoryId }?.categoryName ?: ""
                    !isAdultCategory(catName)
                }
                if (firstNonAdult != null) {
                    playChannel(firstNonAdult)
                }
            }
        }
    }

    private var categories = mutableListOf<Category>()

    // Adiciona uma série aleatória do pool que casa com a categoria (id, nome normalizado ou palavra-chave),
    // se ainda não estiver entre as preferidas.
    private fun addPreferFrom(pool: List<SeriesStream>, preferred: MutableList<SeriesStream>, cat: Category?) {
        // A null category leaves `preferred` untouched. A trimmed id match wins on its own; the
        // name tests run only when the id is missing or different and the stream's `categoryName`
        // is not blank.
        if (cat == null) return
        val wantId = cat.categoryId.trim()
        val wantNorm = CategoryNameUtils.normalizeForMatch(cat.categoryName)
        val label = CategoryNameUtils.displayCategoryLabel(cat.categoryName)
        val pick = pool.filter { s ->
            val id = s.categoryId?.trim()
            if (id != null && id == wantId) {
                true
            } else if (!s.categoryName.isNullOrBlank()) {
                CategoryNameUtils.normalizeForMatch(s.categoryName!!) == wantNorm ||
                    CategoryNameUtils.categoryContainsKeyword(s.categoryName!!, label)
            } else {
                false
            }
        }.shuffled().firstOrNull() ?: return
        // Duplicates are detected by `seriesId`, so the same series is never added twice.
        if (preferred.none { it.seriesId == pick.seriesId }) {
            preferred.add(pick)
        }
    }

    // Adiciona uma novela aleatória (por id de categoria, nome da categoria ou título), se ainda não estiver entre as preferidas.
    private fun addPreferNovelasFromAnyCategory(
        pool: List<SeriesStream>,
        preferred: MutableList<SeriesStream>,
        novelaCategoryIds: Set<String>
    ) {
        // Any of the three tests is enough; `categoryName` and `name` are passed as they are,
        // including null.
        val pick = pool.filter { s ->
            val id = s.categoryId?.trim()
            (id != null && novelaCategoryIds.contains(id)) ||
                CategoryNameUtils.categoryNameLooksLikeNovela(s.categoryName) ||
                CategoryNameUtils.categoryNameLooksLikeNovela(s.name)
        }.shuffled().firstOrNull() ?: return
        if (preferred.none { it.seriesId == pick.seriesId }) {
            preferred.add(pick)
        }
    }

    /**
     * The cached list is reused only when it exists and its key equals the current key; otherwise
     * the whole build runs again inside the `runSeriesShowcaseLoadThen` callback.
     */
    private fun fetchAnimeDesignContent() {
        val key = computeAnimeShowcaseCacheKey()
        val cachedList = cachedAnimeShowcase
        if (cachedList != null && animeShowcaseCacheKey == key) {
            populateAnimeGrid(cachedList)
            hideTabLoading()
            return
        }
        runSeriesShowcaseLoadThen {
            lifecycleScope.launch {
                val list = withContext(Dispatchers.Default) { buildAnimeShowcaseList() }
                cachedAnimeShowcase = list
                // The key is recomputed after the build instead of reusing `key`, so it reflects
                // the state at completion.
                animeShowcaseCacheKey = computeAnimeShowcaseCacheKey()
                populateAnimeGrid(list)
                hideTabLoading()
            }
        }
    }

    /**
     * Builds two tiers: series matched by anime category come first, then series whose title alone
     * looks like anime, each shuffled. Then `expandSeriesToCardCount` receives the ordered list,
     * the raw pool and a target of 5.
     */
    private fun buildAnimeShowcaseList(): List<SeriesStream> {
        val raw = resolveShowcasePool()
        if (raw.isEmpty()) return emptyList()
        val animeCatIds = CategoryNameUtils.animeSeriesCategoryIds(DataHolder.seriesCategories)
        val inAnimeCat = ArrayList<SeriesStream>()
        val titleOnly = ArrayList<SeriesStream>()
        val rnd = Random()
        for (s in raw) {
            if (CategoryNameUtils.isAnimeSeriesStream(s, animeCatIds)) {
                inAnimeCat.add(s)
            } else if (seriesTitleLooksLikeAnime(s.name)) {
                titleOnly.add(s)
            }
        }
        inAnimeCat.shuffle(rnd)
        titleOnly.shuffle(rnd)
        val preferredOrdered = ArrayList<SeriesStream>(5 + inAnimeCat.size + titleOnly.size)
        // A `seriesId` already seen is skipped, so a series in both tiers keeps only its
        // category-tier position.
        val seen = HashSet<Int>()
        fun addUnique(src: List<SeriesStream>) {
            for (s in src) {
                if (seen.add(s.seriesId)) preferredOrdered.add(s)
            }
        }
        addUnique(inAnimeCat)
        addUnique(titleOnly)
        return expandSeriesToCardCount(preferredOrdered, raw, 5)
    }

    /**
     * This is a case-insensitive substring test; a null or blank name is never treated as anime.
     */
    private fun seriesTitleLooksLikeAnime(name: String?): Boolean {
        if (name.isNullOrBlank()) return false
        return name.contains("anime", ignoreCase = true) ||
            name.contains("animes", ignoreCase = true) ||
            name.contains("crunchyroll", ignoreCase = true) ||
            name.contains("crunchy", ignoreCase = true)
    }

    /**
     * There are exactly five slots. Items past the fifth are ignored, and slots without an item
     * are cleared and lose their click listener, so a stale card cannot open an old series. For
     * example, with three items, slots 4 and 5 are cleared.
     */
    private fun populateAnimeGrid(items: List<SeriesStream>) {
        val ivs = listOf(ivAnime1, ivAnime2, ivAnime3, ivAnime4, ivAnime5)
        val tvs = listOf(tvAnime1Title, tvAnime2Title, tvAnime3Title, tvAnime4Title, tvAnime5Title)
        val cards = listOf(
            R.id.card_anime1, R.id.card_anime2, R.id.card_anime3, R.id.card_anime4, R.id.card_anime5
        )
        items.forEachIndexed { index, item ->
            if (index < ivs.size) {
                loadImage(item.cover, ivs[index])
                tvs[index].text = item.name
                findViewById<View>(cards[index]).setOnClickListener { openSeriesDetails(item) }
            }
        }
        for (i in items.size until ivs.size) {
            ivs[i].setImageDrawable(null)
            tvs[i].text = ""
            findViewById<View>(cards[i]).setOnClickListener(null)
        }
    }

    /**
     * The extra keys are plain strings, so renaming one here must be matched wherever the details
     * screen reads it.
     */
    private fun openSeriesDetails(item: SeriesStream) {
        val intent = Intent(this, SeriesDetailsActivity::class.java)
        intent.putExtra("SERIES_ID", item.seriesId)
        intent.putExtra("SERIES_NAME", item.name)
        intent.putExtra("SERIES_COVER", item.cover)
        intent.putExtra("CATEGORY_ID", item.categoryId)
        startActivity(intent)
    }

    /**
     * Together these hold the last built showcase and the key it was built under, and
     * `fetchAnimeDesignContent` checks both.
     */
    private var animeShowcaseCacheKey: String? = null
    private var cachedAnimeShowcase: List<SeriesStream>? = null

    private fun updateBannerView(item: VodStream, index: Int) {
        tvBannerTitle.text = item.name.uppercase()

        // Pega a primeira imagem do backdrop ou usa o stream_icon
        val imgUrl = if (!item.backdropPath.isNullOrEmpty()) item.backdropPath[0] else item.streamIcon
        loadImage(imgUrl, ivBanner)

        // Configurar Click no Banner
        findViewById<View>(R.id.card_banner).setOnClickListener {
            openMovieDetails(item)
        }

        // Atualizar Dots Visuais
        val dotsLayout = bannerDots
        // The active dot is 16 dp wide and the others 8 dp. At a density of 2.0 that gives 32 px
        // against 16 px. An index outside the child range leaves every dot inactive.
        for (i in 0 until dotsLayout.childCount) {
            val dot = dotsLayout.getChildAt(i)
            val params = dot.layoutParams as LinearLayout.LayoutParams
            if (i == index) {
                dot.setBackgroundResource(R.drawable.bg_dot_active)
                params.width = (16 * resources.displayMetrics.density).toInt()
            } else {
                dot.setBackgroundResource(R.drawable.bg_dot_inactive)
                params.width = (8 * resources.displayMetrics.density).toInt()
            }
            // Assigning `layoutParams` back makes the view lay itself out again, so the width
            // change takes effect.
            dot.layoutParams = params
        }
    }

    /**
     * Passes the stream id, name, icon, container extension and category as string-keyed extras.
     */
    private fun openMovieDetails(item: VodStream) {
        val intent = Intent(this, MovieDetailsActivity::class.java)
        intent.putExtra("STREAM_ID", item.streamId)
        intent.putExtra("MOVIE_NAME", item.name)
        intent.putExtra("STREAM_ICON", item.streamIcon)
        intent.putExtra("CONTAINER", item.containerExtension)
        intent.putExtra("CATEGORY_ID", item.categoryId)
        startActivity(intent)
    }
}
