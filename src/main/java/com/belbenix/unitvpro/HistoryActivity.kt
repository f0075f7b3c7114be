/*
 * Shows a five-column grid of either the watch history or the favourites that HistoryManager
 * stores, and two sidebar buttons switch between them. showHistory and showFavorites each set
 * isShowingHistory, mark the sidebar, read a fresh list and replace the adapter, so the grid
 * reflects storage at the moment of each switch. The clear button acts on history only and reloads
 * it afterwards. Tapping a poster opens the details or playback screen that matches the item's
 * ContentType.
 */
package com.belbenix.unitvpro

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide

class HistoryActivity : AppCompatActivity() {

    private lateinit var rvContent: RecyclerView
    private lateinit var tvTitle: TextView
    private lateinit var tvTotal: TextView
    private lateinit var btnHistory: TextView
    private lateinit var btnFavorites: TextView

    /**
     * Tells the clear button which list is on screen; it starts true because onCreate opens on
     * history.
     */
    private var isShowingHistory = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history)

        rvContent = findViewById(R.id.rv_history_content)
        tvTitle = findViewById(R.id.tv_page_title)
        tvTotal = findViewById(R.id.tv_total_count)
        btnHistory = findViewById(R.id.btn_side_history)
        btnFavorites = findViewById(R.id.btn_side_favorites)

        rvContent.layoutManager = GridLayoutManager(this, 5)

        btnHistory.setOnClickListener { showHistory() }
        btnFavorites.setOnClickListener { showFavorites() }

        // Clearing stores an empty list, then showHistory reloads it, so the grid empties and the
        // total reads Total 0.
        findViewById<View>(R.id.btn_clear).setOnClickListener {
            if (isShowingHistory) {
                HistoryManager.clearHistory(this)
                showHistory()
            }
            // Nos favoritos o botão limpar não faz nada
        }

        showHistory()
        // Gives initial focus to the sidebar entry that matches the list just shown.
        btnHistory.requestFocus()
    }

    private fun showHistory() {
        isShowingHistory = true
        updateSideBar(btnHistory, btnFavorites)
        tvTitle.text = "Histórico"
        // A new adapter is built on every call instead of updating the old one, so the list is
        // read from storage each time the tab is chosen; an empty list gives an empty grid and
        // Total 0.
        val list = HistoryManager.getHistory(this)
        tvTotal.text = "Total ${list.size}"
        rvContent.adapter = HistoryAdapter(list)
    }

    private fun showFavorites() {
        isShowingHistory = false
        updateSideBar(btnFavorites, btnHistory)
        tvTitle.text = "Meus Favoritos"
        val list = HistoryManager.getFavorites(this)
        tvTotal.text = "Total ${list.size}"
        rvContent.adapter = HistoryAdapter(list)
    }

    private fun updateSideBar(activeBtn: TextView, inactiveBtn: TextView) {
        // Marca o botão ativo da barra lateral como selecionado
        activeBtn.isSelected = true
        // Clearing the other button keeps exactly one sidebar entry selected at a time.
        inactiveBtn.isSelected = false
    }

    /**
     * Binds HistoryItem entries to poster cells. The list is fixed for the adapter's lifetime,
     * because a refresh replaces the whole adapter.
     */
    inner class HistoryAdapter(private val list: List<HistoryItem>) :
        RecyclerView.Adapter<HistoryAdapter.VH>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_poster_grid, parent, false)
            return VH(v)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = list[position]
            // tv is nullable, so the name is set only when the inflated layout contains tv_name.
            holder.tv?.text = item.name

            Glide.with(holder.itemView.context)
                .load(item.coverUrl)
                .placeholder(android.R.drawable.ic_menu_gallery)
                .into(holder.iv)

            // The listener captures this item, so a recycled holder gets a new listener with its
            // new item on every bind.
            holder.itemView.setOnClickListener {
                when (item.type) {
                    ContentType.VOD -> {
                        val intent = Intent(this@HistoryActivity, MovieDetailsActivity::class.java).apply {
                            putExtra("STREAM_ID", item.id)
                            putExtra("MOVIE_NAME", item.name)
                            putExtra("STREAM_ICON", item.coverUrl)
                            // A missing container extension falls back to mp4, so the details
                            // screen always receives a non-null value.
                            putExtra("CONTAINER", item.containerExtension ?: "mp4")
                            putExtra("CATEGORY_ID", item.categoryId)
                        }
                        startActivity(intent)
                    }
                    ContentType.SERIES -> {
                        val intent = Intent(this@HistoryActivity, SeriesDetailsActivity::class.java).apply {
                            putExtra("SERIES_ID", item.id)
                            putExtra("SERIES_NAME", item.name)
                            putExtra("SERIES_COVER", item.coverUrl)
                            putExtra("CATEGORY_ID", item.categoryId)
                        }
                        startActivity(intent)
                    }
                    ContentType.LIVE -> {
                        val intent = Intent(this@HistoryActivity, MainActivity::class.java).apply {
                            // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity in the
                            // back stack and finishes the screens above it. It then hands that
                            // instance the channel id instead of starting a second copy.
                            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                            putExtra("PLAY_CHANNEL_ID", item.id)
                        }
                        startActivity(intent)
                    }
                }
            }
        }

        override fun getItemCount() = list.size
        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val iv: ImageView = v.findViewById(R.id.poster_image)
            /**
             * Nullable because findViewById returns null when the layout has no tv_name view.
             */
            val tv: TextView? = v.findViewById(R.id.tv_name)
        }
    }
}
