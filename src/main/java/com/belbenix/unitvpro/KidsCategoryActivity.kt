/*
 * Shows a five-column grid of children's movies, picked by CategoryNameUtils from the VOD movies
 * and categories already cached in DataHolder, and opens MovieDetailsActivity for the tapped
 * title. The list is built once in onCreate. When DataHolder reports no loaded data, no adapter is
 * set and the grid stays empty, with no later reload in this screen.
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

class KidsCategoryActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Evita que a tela apague enquanto o usuário navega
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_kids_category)

        findViewById<View>(R.id.btn_back_kids).setOnClickListener { finish() }

        val rv = findViewById<RecyclerView>(R.id.rv_kids_movies)
        rv.layoutManager = GridLayoutManager(this, 5)

        if (DataHolder.isDataLoaded) {
            // Seleciona os filmes infantis entre os filmes e categorias VOD carregados
            val kidsMovies = CategoryNameUtils.selectKidsVodMovies(
                DataHolder.allMovies,
                DataHolder.vodCategories
            )
            rv.adapter = KidsMoviesAdapter(kidsMovies)
        }
    }

    /**
     * Each cell shows the name and the poster through Glide, with the gallery icon shown until the
     * poster loads.
     */
    inner class KidsMoviesAdapter(private val list: List<VodStream>) : RecyclerView.Adapter<KidsMoviesAdapter.VH>() {
        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val iv: ImageView = v.findViewById(R.id.iv_poster)
            val tv: TextView = v.findViewById(R.id.tv_name)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = VH(
            LayoutInflater.from(parent.context).inflate(R.layout.item_kids_movie, parent, false)
        )

        override fun getItemCount() = list.size

        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = list[position]
            holder.tv.text = item.name

            Glide.with(holder.itemView.context)
                .load(item.streamIcon)
                .placeholder(android.R.drawable.ic_menu_gallery)
                .into(holder.iv)

            // Sends the same extras as the VOD path in HistoryActivity, but CONTAINER is passed as
            // stored, with no mp4 fallback.
            holder.itemView.setOnClickListener {
                val intent = Intent(this@KidsCategoryActivity, MovieDetailsActivity::class.java).apply {
                    putExtra("STREAM_ID", item.streamId)
                    putExtra("MOVIE_NAME", item.name)
                    putExtra("STREAM_ICON", item.streamIcon)
                    putExtra("CONTAINER", item.containerExtension)
                    putExtra("CATEGORY_ID", item.categoryId)
                }
                startActivity(intent)
            }
        }
    }
}
