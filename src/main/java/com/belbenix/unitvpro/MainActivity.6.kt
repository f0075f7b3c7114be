/*
 * Fills the home screen's movie banner, cinema cards, kids grid and three series cards from the
 * lists held in DataHolder, leaving out adult categories. The banner keeps up to four movies and
 * shows the next one every five seconds. It does this through a runnable posted on a main-looper
 * handler, which shares bannerMovies and bannerIndex with the method that fills the banner. The
 * series showcase first makes sure the series list is loaded through the repository, passing dns,
 * user and pass. It then builds a pool, ranks preferred categories first and expands the result to
 * exactly three cards.
 */
package com.belbenix.unitvpro

import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.util.Random

class MainActivity : AppCompatActivity() {

    private val handler = Handler(Looper.getMainLooper())
    private var bannerMovies: List<VodStream> = emptyList()
    private var bannerIndex = 0

    // Avança o banner para o próximo filme e se reagenda.
    private val bannerRotationRunnable = object : Runnable {
        // The modulo wraps the index, so with four movies it cycles 0, 1, 2, 3, 0. An empty list
        // returns before postDelayed, which ends the rotation until it is posted again.
        override fun run() {
            if (bannerMovies.isEmpty()) return
            bannerIndex = (bannerIndex + 1) % bannerMovies.size
            updateBannerView(bannerMovies[bannerIndex], bannerIndex)
            handler.postDelayed(this, 5000L)
        }
    }

    // Cinema
    private lateinit var ivCinema1: ImageView
    private lateinit var tvCinema1Title: TextView
    private lateinit var ivCinema2: ImageView
    private lateinit var tvCinema2Title: TextView

    // Séries
    private lateinit var ivSeriesBanner: ImageView
    private lateinit var tvSeriesBannerTitle: TextView
    private lateinit var ivSeriesNovelas: ImageView
    private lateinit var tvSeriesNovelasTitle: TextView
    private lateinit var ivSeriesGloboplay: ImageView
    private lateinit var tvSeriesGloboplayTitle: TextView

    private var dns = ""
    private var user = ""
    private var pass = ""
    private val repository = UnitVApp.getInstance().repository

    /**
     * Returns without touching any view until DataHolder reports its data loaded. Adult filtering
     * compares categoryId exactly, without the trimming used for series.
     */
    private fun fetchMoviesDesignContent() {
        if (!DataHolder.isDataLoaded()) return

        val adultCategoryIds = DataHolder.vodCategories
            .filter { isAdultCategory(it.categoryName) }
            .map { it.categoryId }

        val movies2026Cat = DataHolder.vodCategories.find { CategoryNameUtils.categoryContainsKeyword(it.categoryName, "2026") }
        val cinemaCat = DataHolder.vodCategories.find { CategoryNameUtils.categoryContainsKeyword(it.categoryName, "Cinema") }

        val allMoviesSafe = DataHolder.allMovies
            .filter { it.categoryId !in adultCategoryIds }

        // Uses movies from the first category whose name contains "2026". If no such category
        // exists, it uses every non-adult movie, so the banner still gets up to four titles.
        val source2026 = movies2026Cat?.let { cat -> allMoviesSafe.filter { it.categoryId == cat.categoryId } } ?: allMoviesSafe
        bannerMovies = source2026.take(4)
        if (bannerMovies.isNotEmpty()) {
            // Resetting the index keeps the runnable in step with the view. After five seconds it
            // shows index 1, never skipping from a stale position left by an earlier call.
            bannerIndex = 0
            updateBannerView(bannerMovies[0], 0)
            // Une única mensagem na fila: removeCallbacks evita acumular vários postDelayed.
            handler.removeCallbacks(bannerRotationRunnable)
            handler.postDelayed(bannerRotationRunnable, 5000L)
        }

        val cinemaMovies = cinemaCat?.let { cat -> allMoviesSafe.filter { it.categoryId == cat.categoryId } } ?: allMoviesSafe
        // Each cinema card is filled only when a movie exists for it. With one movie the second
        // card keeps its previous content and click listener.
        if (cinemaMovies.size >= 1) {
            val movie0 = cinemaMovies[0]
            tvCinema1Title.text = movie0.name
            loadImage(movie0.streamIcon, ivCinema1)
            findViewById<View>(R.id.card_cinema1).setOnClickListener { openMovieDetails(movie0) }
        }
        if (cinemaMovies.size >= 2) {
            val movie1 = cinemaMovies[1]
            tvCinema2Title.text = movie1.name
            loadImage(movie1.streamIcon, ivCinema2)
            findViewById<View>(R.id.card_cinema2).setOnClickListener { openMovieDetails(cinemaMovies[1]) }
        }
    }

    private fun fetchKidsDesignContent() {
        if (!DataHolder.isDataLoaded()) return
        val recent = CategoryNameUtils.selectKidsVodMovies(
            DataHolder.allMovies,
            DataHolder.vodCategories
        )
        val kidsImages = listOf(R.id.iv_kids_main, R.id.iv_kids_small2, R.id.iv_kids_small3, R.id.iv_kids_small4, R.id.iv_kids_small5, R.id.iv_kids_rect1, R.id.iv_kids_rect2)
        val kidsTitles = listOf(R.id.tv_kids_main_title, R.id.tv_kids_small2_title, R.id.tv_kids_small3_title, R.id.tv_kids_small4_title, R.id.tv_kids_small5_title, R.id.tv_kids_rect1_title, R.id.tv_kids_rect2_title)
        val kidsCards = listOf(R.id.card_kids_main, R.id.card_kids_small2, R.id.card_kids_small3, R.id.card_kids_small4, R.id.card_kids_small5, R.id.card_kids_rect1, R.id.card_kids_rect2)

        // The three id lists are parallel by position: index 0 is the main card and index 6 is
        // rect2. Movies past the seventh are ignored, and cards with no movie are left as they
        // were.
        recent.forEachIndexed { idx, movie ->
            if (idx < kidsImages.size) {
                findViewById<TextView>(kidsTitles[idx]).text = movie.name
                loadImage(movie.streamIcon, findViewById(kidsImages[idx]))
                findViewById<View>(kidsCards[idx]).setOnClickListener { openMovieDetails(movie) }
            }
        }
    }

    /**
     * Séries fora das categorias adultas (IDs comparados sem espaços); série sem categoria é permitida.
     * Se o filtro esvaziar a lista, usa todas as séries.
     */
    private fun seriesPoolForShowcase(): List<SeriesStream> {
        if (DataHolder.allSeries.isEmpty()) return emptyList()
        // Category ids are trimmed on both sides. For example, an adult category " 12 " excludes a
        // series whose categoryId is "12 ". A series with a null or blank categoryId always passes
        // the filter.
        val adultIds = DataHolder.seriesCategories
            .filter { isAdultCategory(it.categoryName) }
            .map { it.categoryId.trim() }
            .toSet()
        val notAdult = DataHolder.allSeries.filter { s ->
            val cid = s.categoryId?.trim()
            cid.isNullOrEmpty() || cid !in adultIds
        }
        return notAdult.ifEmpty { DataHolder.allSeries.toList() }
    }

    /**
     * Último recurso: lista completa embaralhada, sem filtro de categoria — só remove `seriesId` duplicado na expansão.
     */
    private fun allSeriesForShowcaseFallback(): List<SeriesStream> {
        if (DataHolder.allSeries.isEmpty()) return emptyList()
        return DataHolder.allSeries.shuffled()
    }

    /**
     * Pool da vitrine: séries sem adultos → séries de temas amplos (embaralhadas) → lista completa embaralhada.
     */
    private fun resolveShowcasePool(): List<SeriesStream> {
        // Each stage runs only if the one before produced nothing. Broad-topic matches are checked
        // against either the series name or its category name, and shuffled so the cards vary
        // between loads.
        var pool = seriesPoolForShowcase()
        if (pool.isEmpty()) {
            val broad = DataHolder.allSeries.filter { s ->
                CategoryNameUtils.matchesBroadShowcaseTopic(s.name) ||
                    CategoryNameUtils.matchesBroadShowcaseTopic(s.categoryName)
            }
            pool = broad.shuffled()
        }
        if (pool.isEmpty()) {
            pool = allSeriesForShowcaseFallback()
        }
        return pool
    }

    /**
     * Garante `allSeries` carregado antes de montar a vitrine.
     */
    private fun runSeriesShowcaseLoadThen(action: () -> Unit) {
        // When the series list is empty, the action is handed to the repository instead of running
        // now. The showcase is built only after that load calls it back.
        if (DataHolder.allSeries.isEmpty()) {
            repository.ensureSeriesShowcaseLoaded(dns, user, pass, action)
        } else {
            action()
        }
    }

    /**
     * Preenche até [count] cards com séries **distintas** (`seriesId`), priorizando [preferredOrder].
     * Com poucas séries no pool, ainda repete entradas só como último recurso para não deixar cards vazios.
     */
    private fun expandSeriesToCardCount(
        preferredOrder: List<SeriesStream>,
        fullPool: List<SeriesStream>,
        count: Int
    ): List<SeriesStream> {
        // The first pass keeps preferredOrder's order and drops repeated seriesId values through
        // the used set. The second pass adds unused pool entries in random order. The last pass
        // repeats pool entries by position without checking used. Example: preferred [A, A, B] and
        // pool [A, B, C, D] with count 3 give A, B, then C or D. A pool of only [A] with nothing
        // preferred gives [A, A, A]. If fullPool is empty, fewer than count entries come back.
        val out = ArrayList<SeriesStream>(count)
        val used = HashSet<String>(count * 2)
        for (s in preferredOrder) {
            if (used.add(s.seriesId)) out.add(s)
            if (out.size >= count) return out
        }
        if (out.size >= count) return out.take(count)

        val rnd = Random()
        for (idx in fullPool.indices.shuffled(rnd)) {
            if (out.size >= count) break
            val s = fullPool[idx]
            if (used.add(s.seriesId)) out.add(s)
        }
        if (out.size < count && fullPool.isNotEmpty()) {
            var i = 0
            while (out.size < count) {
                out.add(fullPool[i % fullPool.size])
                i++
            }
        }
        return out.take(count)
    }

    /**
     * Reservoir sampling: the first k items fill the buffer, and item i then replaces slot j when
     * a random j in 0..i falls below k. Each item ends up kept with probability k/size. Example:
     * with k = 2, the third item (i = 2) enters with probability 2/3. A list no larger than k is
     * returned as the receiver itself.
     */
    private fun <T> List<T>.randomSample(k: Int, rnd: Random = Random()): List<T> {
        if (k <= 0 || isEmpty()) return emptyList()
        if (size <= k) return this
        val buf = ArrayList<T>(k)
        for (i in indices) {
            val x = this[i]
            if (i < k) {
                buf.add(x)
            } else {
                val j = rnd.nextInt(i + 1)
                if (j < k) buf[j] = x
            }
        }
        return buf
    }

    /**
     * Exibe sempre 3 cards: prioridade por nome/categoria → preenchimento com outras séries → repetição
     * só se o painel tiver menos de 3 `seriesId` distintos.
     */
    private fun fetchSeriesDesignContent() {
        runSeriesShowcaseLoadThen {
            // The finally block makes hideTabLoading run on both early returns and on any
            // exception while building the cards.
            try {
                val pool = resolveShowcasePool()
                // Returning from the lambda label skips card setup but still reaches the finally
                // block.
                if (pool.isEmpty()) return@runSeriesShowcaseLoadThen

                val cats = DataHolder.seriesCategories
                val catBanner = CategoryNameUtils.findSeriesCategoryByKeywords(
                    cats,
                    listOf("Netflix", "Disney", "Prime", "HBO", "Apple", "Star", "Paramount", "Max", "Discovery", "Series", "Séries", "Série"),
                )
                val novelaIds = CategoryNameUtils.novelaSeriesCategoryIds(cats)
                val catGlobo = CategoryNameUtils.findSeriesCategoryByKeywords(
                    cats,
                    listOf("Globo", "Globoplay", "Brasil", "Nacional"),
                )

                // Preference order is the streaming-brand category, then novelas from any
                // category, then the national or Globo category. Duplicates across these lists are
                // removed later by seriesId.
                val preferred = ArrayList<SeriesStream>()
                addPreferFrom(pool, preferred, catBanner)
                addPreferNovelasFromAnyCategory(pool, preferred, novelaIds)
                addPreferFrom(pool, preferred, catGlobo)

                // The three cards are filled by position only. The series on the novelas or
                // Globoplay card need not come from that category when earlier preferences or the
                // random fill supply it.
                val three = expandSeriesToCardCount(preferred, pool, 3)
                if (three.isEmpty()) return@runSeriesShowcaseLoadThen

                if (three.size >= 1) {
                    tvSeriesBannerTitle.text = three[0].name.uppercase()
                    loadImage(three[0].cover, ivSeriesBanner)
                    // Each listener receives the whole three-item list and the clicked view, not
                    // just its own series.
                    findViewById<View>(R.id.card_series_banner).setOnClickListener { onSeriesBannerClicked(three, it) }
                }
                if (three.size >= 2) {
                    tvSeriesNovelasTitle.text = three[1].name
                    loadImage(three[1].cover, ivSeriesNovelas)
                    findViewById<View>(R.id.card_series_novelas).setOnClickListener { onSeriesNovelasClicked(three, it) }
                }
                if (three.size >= 3) {
                    tvSeriesGloboplayTitle.text = three[2].name
                    loadImage(three[2].cover, ivSeriesGloboplay)
                    findViewById<View>(R.id.card_series_globoplay).setOnClickListener { onSeriesGloboplayClicked(three, it) }
                }
            } finally {
                hideTabLoading()
            }
        }
    }

}
