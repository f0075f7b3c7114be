/*
 * Builds a searchable list of live channels, movies and series from DataHolder, skips adult
 * entries, and filters it by name from a text field or an on-screen key grid. onCreate builds the
 * list once on a background dispatcher and stores it in searchItems. Every text change, key press
 * or refresh goes through applySearchQueryDebounced. That method cancels the previous filter job,
 * filters the current list off the main thread and gives at most MAX_SEARCH_RESULTS matches to
 * SearchAdapter. A tapped result opens a details screen or returns to MainActivity to play a
 * channel, depending on its ContentType.
 */
package com.belbenix.unitvpro

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SearchActivity : AppCompatActivity() {

    companion object {
        /**
         * Read in buildSearchItems: FILTER_MOVIES keeps only movies and FILTER_SERIES keeps only
         * series. Any other value, or no extra at all, keeps all three kinds, live channels
         * included.
         */
        const val EXTRA_FILTER = "search_filter"
        const val FILTER_MOVIES = "movies"
        const val FILTER_SERIES = "series"

        /** Limita itens renderizados na busca. */
        private const val MAX_SEARCH_RESULTS = 50
    }

    /**
     * One row of the flat list. id holds a stream id or a series id depending on type, and
     * container is set only for VOD.
     */
    data class SearchItem(
        val id: Int,
        val name: String,
        val icon: String?,
        val type: ContentType,
        val container: String? = null,
        val categoryId: String? = null
    )

    private lateinit var etSearch: EditText
    private lateinit var rvResults: RecyclerView
    private lateinit var tvTotal: TextView
    private lateinit var keyboardGrid: GridLayout

    private var searchAdapter: SearchAdapter? = null
    /**
     * Empty until the background build in onCreate finishes, so queries made before then match
     * nothing. The field is replaced as a whole, so a running filter job keeps reading the list it
     * captured.
     */
    private var searchItems: List<SearchItem> = emptyList()

    // debounce do filtro (job anterior é cancelado a cada nova busca)
    private var filterJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)

        etSearch = findViewById(R.id.et_search)
        rvResults = findViewById(R.id.rv_search_results)
        tvTotal = findViewById(R.id.tv_total_results)
        keyboardGrid = findViewById(R.id.keyboard_grid)

        // Five columns. With the item animator off, the full redraws from submitList happen
        // without animations.
        rvResults.layoutManager = GridLayoutManager(this, 5)
        rvResults.setHasFixedSize(true)
        rvResults.itemAnimator = null

        searchAdapter = SearchAdapter(this, emptyList()) { item ->
            onSearchItemClick(item)
        }
        rvResults.adapter = searchAdapter

        // monta lista em corrotina
        lifecycleScope.launch {
            // Walking the whole list runs on Dispatchers.Default. The assignment on the next line
            // runs back on the main thread after withContext returns.
            val built = withContext(Dispatchers.Default) { buildSearchItems() }
            searchItems = built

            // Total fica zerado até digitar
            tvTotal.text = "Total: 0"

            // se já tiver algo digitado, aplica
            applySearchQueryDebounced(etSearch.text.toString(), immediate = true)
        }

        setupKeyboard()

        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Every change waits 320 ms, including changes made by the key grid's append and
                // setText. If several changes come in quick succession, only the last one runs the
                // filter.
                applySearchQueryDebounced(s?.toString().orEmpty(), immediate = false)
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        // clear() fires the watcher, which schedules a delayed empty query. The immediate call on
        // the next line cancels that job and clears the results at once.
        findViewById<View>(R.id.btn_refresh).setOnClickListener {
            etSearch.text.clear()
            applySearchQueryDebounced("", immediate = true)
        }
    }

    /**
     * VOD and SERIES open their detail screens with the item's fields as extras; a missing
     * container becomes "mp4". LIVE uses CLEAR_TOP plus SINGLE_TOP, so a MainActivity already in
     * the task is reused and gets the channel id to play.
     */
    private fun onSearchItemClick(item: SearchItem) {
        when (item.type) {
            ContentType.VOD -> {
                val intent = Intent(this, MovieDetailsActivity::class.java)
                intent.putExtra("STREAM_ID", item.id)
                intent.putExtra("MOVIE_NAME", item.name)
                intent.putExtra("STREAM_ICON", item.icon)
                intent.putExtra("CONTAINER", item.container ?: "mp4")
                intent.putExtra("CATEGORY_ID", item.categoryId)
                startActivity(intent)
            }
            ContentType.SERIES -> {
                val intent = Intent(this, SeriesDetailsActivity::class.java)
                intent.putExtra("SERIES_ID", item.id)
                intent.putExtra("SERIES_NAME", item.name)
                intent.putExtra("SERIES_COVER", item.icon)
                intent.putExtra("CATEGORY_ID", item.categoryId)
                startActivity(intent)
            }
            ContentType.LIVE -> {
                val intent = Intent(this, MainActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                intent.putExtra("PLAY_CHANNEL_ID", item.id)
                startActivity(intent)
            }
        }
    }

    /**
     * An entry is skipped if its name contains any keyword, ignoring case, or if its categoryId is
     * in the adult set. Live channels are added first, then movies, then series, and matches
     * appear in that same order. A null name gets a placeholder label.
     */
    private fun buildSearchItems(): List<SearchItem> {
        val adultCategoryIds = buildAdultCategoryIdSet()
        val adultKeywords = listOf("Adulto", "Adultos", "XXX", "Onlyfans", "Erotico")

        val filter = intent.getStringExtra(EXTRA_FILTER)
        // The capacity only presizes the list; larger lists simply grow.
        val list = ArrayList<SearchItem>(8192)

        if (filter != FILTER_MOVIES && filter != FILTER_SERIES) {
            for (s in DataHolder.liveStreams) {
                val name = s.name ?: "Unknown Channel"
                if (isAdultName(adultKeywords, name) || isAdultCategory(adultCategoryIds, s.categoryId)) continue
                list.add(SearchItem(s.streamId, name, s.streamIcon, ContentType.LIVE, null, s.categoryId))
            }
        }

        if (filter != FILTER_SERIES) {
            for (m in DataHolder.allMovies) {
                val name = m.name ?: "Unknown Movie"
                if (isAdultName(adultKeywords, name) || isAdultCategory(adultCategoryIds, m.categoryId)) continue
                list.add(SearchItem(m.streamId, name, m.streamIcon, ContentType.VOD, m.containerExtension, m.categoryId))
            }
        }

        if (filter != FILTER_MOVIES) {
            for (s in DataHolder.allSeries) {
                val name = s.name ?: "Unknown Series"
                if (isAdultName(adultKeywords, name) || isAdultCategory(adultCategoryIds, s.categoryId)) continue
                list.add(SearchItem(s.seriesId, name, s.cover, ContentType.SERIES, null, s.categoryId))
            }
        }

        return list
    }

    private fun isAdultName(adultKeywords: List<String>, name: String): Boolean {
        return adultKeywords.any { name.contains(it, ignoreCase = true) }
    }

    private fun isAdultCategory(adultCategoryIds: Set<String>, categoryId: String?): Boolean {
        return categoryId != null && adultCategoryIds.contains(categoryId)
    }

    /**
     * Category ids from all three kinds go into one set. So an id flagged as adult in one kind
     * also excludes items of other kinds that share the same id.
     */
    private fun buildAdultCategoryIdSet(): Set<String> {
        val ids = HashSet<String>()
        for (c in DataHolder.liveCategories) if (CategoryNameUtils.isAdultCategoryName(c.categoryName)) ids.add(c.categoryId)
        for (c in DataHolder.vodCategories) if (CategoryNameUtils.isAdultCategoryName(c.categoryName)) ids.add(c.categoryId)
        for (c in DataHolder.seriesCategories) if (CategoryNameUtils.isAdultCategoryName(c.categoryName)) ids.add(c.categoryId)
        return ids
    }

    private fun setupKeyboard() {
        // Listeners are attached to the grid's current children.
        for (i in 0 until keyboardGrid.childCount) {
            val view = keyboardGrid.getChildAt(i)
            view.setOnClickListener {
                // TextView keys: "___" adds a space, "123" does nothing, "Search" filters at once,
                // and any other label is appended as typed. Any ImageView child acts as backspace.
                if (view is TextView) {
                    val key = view.text.toString()
                    when (key) {
                        "___" -> etSearch.append(" ")
                        "123" -> { }
                        "Search" -> applySearchQueryDebounced(etSearch.text.toString(), immediate = true)
                        else -> etSearch.append(key)
                    }
                } else if (view is ImageView) { // Backspace
                    // Removes the last character and puts the cursor back at the end. setText
                    // fires the watcher, so the shorter query is filtered after the delay.
                    val text = etSearch.text.toString()
                    if (text.isNotEmpty()) {
                        etSearch.setText(text.substring(0, text.length - 1))
                        etSearch.setSelection(etSearch.text.length)
                    }
                }
            }
        }
    }

    /**
     * Aplica debounce e limita o total renderizado.
     * - Sem [immediate], espera antes de filtrar
     * - Filtra no máximo [MAX_SEARCH_RESULTS] itens
     */
    private fun applySearchQueryDebounced(raw: String, immediate: Boolean) {
        // Cancelling the previous job means only the latest call can update the screen. A
        // cancelled job stops at delay or when withContext returns.
        filterJob?.cancel()
        filterJob = lifecycleScope.launch {
            if (!immediate) delay(320L)

            val query = raw.trim()
            // The list is read after the delay, so a build that finished during the wait is used.
            val items = searchItems

            val filtered = withContext(Dispatchers.Default) {
                filterSearchItemsCapped(items, query, MAX_SEARCH_RESULTS)
            }

            // Views are not touched if the activity closed while the filter was running.
            if (isFinishing || isDestroyed) return@launch

            val list = filtered.items
            // When the cap is hit the label reads "50+ resultados…". Otherwise it reads, for
            // example, "Total: 12".
            tvTotal.text = if (filtered.truncated) {
                "${list.size}+ resultados (refine a busca; máx. $MAX_SEARCH_RESULTS na tela)"
            } else {
                "Total: ${list.size}"
            }
            searchAdapter?.submitList(list)
        }
    }

    private data class CappedFilterResult(val items: List<SearchItem>, val truncated: Boolean)

    /**
     * An empty query returns no results rather than the whole list. The scan stops at the cap-th
     * match and marks the result as truncated. So exactly 50 matches with a cap of 50 still shows
     * "50+", even if there is no 51st match.
     */
    private fun filterSearchItemsCapped(source: List<SearchItem>, query: String, cap: Int): CappedFilterResult {
        if (query.isEmpty()) {
            return CappedFilterResult(emptyList(), truncated = false)
        }
        val out = ArrayList<SearchItem>(cap.coerceAtMost(64))
        for (item in source) {
            if (item.name.contains(query, ignoreCase = true)) {
                out.add(item)
                if (out.size >= cap) {
                    return CappedFilterResult(out, truncated = true)
                }
            }
        }
        return CappedFilterResult(out, truncated = false)
    }

    // --- Adapter ---
    private class SearchAdapter(
        private val activity: SearchActivity,
        private var list: List<SearchItem>,
        private val onClick: (SearchItem) -> Unit
    ) : RecyclerView.Adapter<SearchAdapter.VH>() {

        /**
         * Swaps in the whole new list and redraws every row.
         */
        fun submitList(newList: List<SearchItem>) {
            list = newList
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_poster_grid, parent, false)
            return VH(v)
        }

        /**
         * Glide loads each poster at 280x420 and tied to the activity. The click listener is set
         * again on each bind, so it always holds this row's item.
         */
        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = list[position]
            holder.tv?.text = item.name

            Glide.with(activity)
                .load(item.icon)
                .override(280, 420)
                .placeholder(android.R.drawable.ic_menu_gallery)
                .transition(DrawableTransitionOptions.withCrossFade(120))
                .centerCrop()
                .into(holder.iv)

            holder.itemView.setOnClickListener { onClick(item) }
        }

        /**
         * Clearing the request stops an old poster from showing in, or loading into, a recycled
         * row.
         */
        override fun onViewRecycled(holder: VH) {
            Glide.with(activity).clear(holder.iv)
            super.onViewRecycled(holder)
        }

        override fun getItemCount() = list.size

        class VH(v: View) : RecyclerView.ViewHolder(v) {
            val iv: ImageView = v.findViewById(R.id.poster_image)
            /**
             * tv can be null, and onBindViewHolder uses ?., so a row with no tv_name view still
             * binds.
             */
            val tv: TextView? = v.findViewById(R.id.tv_name)
        }
    }
}
