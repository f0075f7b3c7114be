/*
 * Shows live categories on one side and the channels of the chosen category on the other, reading
 * both from DataHolder. Two extra entries come before the server's categories: favourites ("-1")
 * and all channels ("0"). onCreate picks the starting category from the intent extras, and each
 * category tap rebuilds the channel adapter through showCategory. Tapping a channel returns to
 * MainActivity with that channel's stream id.
 */
package com.belbenix.unitvpro

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/** Navegador de canais: categorias ao vivo e seus canais; um canal abre no Home. */
class ChannelCategoryActivity : AppCompatActivity() {

    private lateinit var rvChannels: RecyclerView
    private lateinit var tvTitle: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_channel_category)
        tvTitle = findViewById(R.id.tv_category_title)
        rvChannels = findViewById(R.id.rv_full_channels)
        rvChannels.layoutManager = LinearLayoutManager(this)

        val rvCategories = findViewById<RecyclerView>(R.id.rv_full_categories)
        rvCategories.layoutManager = LinearLayoutManager(this)
        val categories = listOf(Category("-1", "Favoritos ⭐"), Category("0", "TODOS")) + DataHolder.liveCategories
        rvCategories.adapter = CategoryAdapter(categories) { showCategory(it.categoryId, it.categoryName) }

        showCategory(intent.getStringExtra(EXTRA_CATEGORY_ID) ?: "0", intent.getStringExtra(EXTRA_CATEGORY_NAME) ?: "TODOS")
    }

    private fun showCategory(categoryId: String, categoryName: String) {
        tvTitle.text = categoryName
        val all = DataHolder.liveStreams
        // "-1" hands the full list to FavoriteManager, and "0" keeps the full list. Any other id
        // keeps only the channels whose categoryId equals it exactly, so a channel with a null
        // category never appears under a numbered category.
        val channels = when (categoryId) {
            "-1" -> FavoriteManager.getFavoriteChannels(this, all)
            "0" -> all
            else -> all.filter { it.categoryId == categoryId }
        }
        rvChannels.adapter = ChannelAdapter(channels, onChannelClick = { channel ->
            startActivity(Intent(this, MainActivity::class.java).apply {
                // CLEAR_TOP together with SINGLE_TOP makes a running MainActivity receive the
                // intent, with the screens above it closed, instead of stacking a new
                // MainActivity.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra("PLAY_CHANNEL_ID", channel.streamId)
            })
        })
    }

    companion object {
        const val EXTRA_CATEGORY_ID = "extra_category_id"
        const val EXTRA_CATEGORY_NAME = "extra_category_name"
    }
}
