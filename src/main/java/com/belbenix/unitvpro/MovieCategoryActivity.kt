/*
 * Browses the movie catalogue. A category list from DataHolder.vodCategories sits on the left, and
 * a five-column poster grid, filled by repository.loadVodStreams, sits on the right. onCreate
 * reads the account credentials once from XTREAM_PREFS, and every load reuses them. Each category
 * choice goes through showCategory, which maps the id with resolveCategoryId, asks the repository,
 * and installs a new MovieListAdapter when the callback arrives. A poster tap opens
 * MovieDetailsActivity with the stream's fields as extras.
 */
package com.belbenix.unitvpro

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide

/** Categorias de filmes à esquerda e os filmes da categoria escolhida à direita. */
class MovieCategoryActivity : AppCompatActivity() {

    private lateinit var rvMovies: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var tvPath: TextView

    /**
     * This initializer runs when the activity object is constructed, before onCreate, so
     * UnitVApp.instance must already exist by then.
     */
    private val repository = UnitVApp.instance.repository
    private var dns = ""; private var user = ""; private var pass = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_movie_category)
        val prefs = getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE)
        // Missing keys are read as empty strings, and those strings are sent as they are in every
        // later load.
        dns = prefs.getString("DNS", "") ?: ""; user = prefs.getString("USER", "") ?: ""; pass = prefs.getString("PASS", "") ?: ""
        rvMovies = findViewById(R.id.rv_movie_list)
        progressBar = findViewById(R.id.pb_movie_category_loading)
        tvPath = findViewById(R.id.tv_movie_category_path)
        rvMovies.layoutManager = GridLayoutManager(this, 5)

        findViewById<View>(R.id.btn_back_movies).setOnClickListener { finish() }
        findViewById<View>(R.id.btn_search).setOnClickListener {
            // The search screen opens limited to movies through EXTRA_FILTER.
            startActivity(Intent(this, SearchActivity::class.java).putExtra(SearchActivity.EXTRA_FILTER, SearchActivity.FILTER_MOVIES))
        }

        val rvCategories = findViewById<RecyclerView>(R.id.rv_movie_categories)
        rvCategories.layoutManager = LinearLayoutManager(this)
        rvCategories.adapter = CategoryAdapter(DataHolder.vodCategories) { cat ->
            // Como em SeriesCategoryActivity, uma categoria adulta escolhida na lista pede a senha.
            if (CategoryNameUtils.isAdultCategoryName(cat.categoryName)) askAdultPassword { showCategory(cat.categoryId, cat.categoryName) }
            else showCategory(cat.categoryId, cat.categoryName)
        }

        // Without extras, the id "0" is used with the header "Categorias".
        showCategory(intent.getStringExtra("CATEGORY_ID") ?: "0", intent.getStringExtra("CATEGORY_NAME") ?: "Categorias")
    }

    private fun showCategory(categoryId: String, categoryName: String) {
        tvPath.text = "Filmes > ${CategoryNameUtils.displayCategoryLabel(categoryName)}"
        progressBar.visibility = View.VISIBLE
        // runOnUiThread runs the block at once on the main thread and posts it from any other
        // thread. The spinner and the grid are therefore updated correctly whichever thread
        // delivers the result.
        repository.loadVodStreams(dns, user, pass, resolveCategoryId(categoryId)) { movies ->
            runOnUiThread { progressBar.visibility = View.GONE; rvMovies.adapter = MovieListAdapter(movies) }
        }
    }

    private fun askAdultPassword(onSuccess: () -> Unit) {
        // The input accepts digits only and masks them like a password.
        val input = EditText(this).apply { inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD }
        // onSuccess runs only when the typed text equals ADULT_PASS in APP_PREFS exactly.
        // Otherwise a toast appears and the current category stays. The dialog has only a confirm
        // button, so dismissing it also leaves everything unchanged.
        AlertDialog.Builder(this).setTitle("Área Restrita").setView(input).setPositiveButton("Confirmar") { _, _ ->
            if (input.text.toString() == getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE).getString("ADULT_PASS", "0000")) onSuccess()
            else Toast.makeText(this, "Senha incorreta", Toast.LENGTH_SHORT).show()
        }.show()
    }

    /** "-1" é todo o catálogo, como "0"; uma palavra é a categoria cujo nome a contém. */
    private fun resolveCategoryId(id: String): String = when {
        // "-1" is sent to the server as "0".
        id == "-1" -> "0"
        // Numeric ids pass through unchanged. A non-numeric id is treated as a keyword and
        // replaced by the id of the first VOD category whose name contains it, or sent unchanged
        // if none matches. For example, "Lançamentos" against a category ("12", "| LANÇAMENTOS
        // 2026 |") resolves to "12".
        id.toIntOrNull() != null -> id
        else -> DataHolder.vodCategories.find { CategoryNameUtils.categoryContainsKeyword(it.categoryName, id) }?.categoryId ?: id
    }

    /**
     * Declared inner so the click handler can start activities from the enclosing screen.
     */
    inner class MovieListAdapter(private val list: List<VodStream>) : RecyclerView.Adapter<MovieListAdapter.VH>() {
        inner class VH(v: View) : RecyclerView.ViewHolder(v) { val iv: ImageView = v.findViewById(R.id.iv_poster); val tv: TextView = v.findViewById(R.id.tv_name) }
        override fun onCreateViewHolder(p: ViewGroup, t: Int) = VH(LayoutInflater.from(p.context).inflate(R.layout.item_kids_movie, p, false))
        override fun onBindViewHolder(h: VH, p: Int) {
            val item = list[p]
            h.tv.text = item.name
            // Glide loads each stream icon center-cropped into the poster view, bound to the
            // cell's context.
            Glide.with(h.itemView.context).load(item.streamIcon).centerCrop().into(h.iv)
            h.itemView.setOnClickListener {
                // These extra keys are the ones MovieDetailsActivity reads. DetailsJobsTest opens
                // that screen with the same STREAM_ID, MOVIE_NAME, CONTAINER and CATEGORY_ID keys,
                // so a renamed key must change on both sides.
                startActivity(Intent(this@MovieCategoryActivity, MovieDetailsActivity::class.java)
                    .putExtra("STREAM_ID", item.streamId).putExtra("MOVIE_NAME", item.name)
                    .putExtra("STREAM_ICON", item.streamIcon).putExtra("CONTAINER", item.containerExtension)
                    .putExtra("CATEGORY_ID", item.categoryId))
            }
        }
        override fun getItemCount() = list.size
    }
}
