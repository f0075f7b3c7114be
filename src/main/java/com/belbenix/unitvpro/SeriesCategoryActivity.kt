/*
 * Shows the series of one category in a five-column poster grid, beside a sidebar listing all
 * series categories. onCreate reads the stored server credentials and sets the breadcrumb from the
 * intent's category. It then fills the sidebar from DataHolder and loads that category's series
 * through the repository. A category whose name matches adultKeywords must pass a numeric password
 * dialog before it loads; a wrong password on entry closes the screen, while a wrong one from the
 * sidebar leaves it open. Tapping a poster opens the details screen for that series.
 */
package com.belbenix.unitvpro

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions

class SeriesCategoryActivity : AppCompatActivity() {

    private lateinit var rvCategories: RecyclerView
    private lateinit var rvSeries: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var tvPath: TextView

    private val repository = UnitVApp.instance.repository
    /**
     * Server address and credentials, filled from XTREAM_PREFS in onCreate; each falls back to an
     * empty string when missing.
     */
    private var dns = ""; private var user = ""; private var pass = ""
    /**
     * Category whose series are shown; the intent sets it first, and each sidebar pick that passes
     * the password check replaces it.
     */
    private var selectedCategoryId: String = "0"
    /**
     * Category names are checked against these words to decide whether the password dialog is
     * needed.
     */
    private val adultKeywords = listOf("XXX", "Adultos")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState); window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); setContentView(R.layout.activity_series_category)
        val prefs = getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE)
        dns = prefs.getString("DNS", "") ?: ""; user = prefs.getString("USER", "") ?: ""; pass = prefs.getString("PASS", "") ?: ""
        rvCategories = findViewById(R.id.rv_series_categories_list); rvSeries = findViewById(R.id.rv_series_list)
        tvPath = findViewById(R.id.tv_series_category_path); progressBar = findViewById(R.id.pb_series_category_loading)

        findViewById<View>(R.id.btn_back_series).setOnClickListener { finish() }
        
        // Search
        findViewById<View>(R.id.btn_series_search).setOnClickListener {
            startActivity(Intent(this, SearchActivity::class.java).putExtra(SearchActivity.EXTRA_FILTER, SearchActivity.FILTER_SERIES))
        }

        // Without a CATEGORY_ID extra, the screen loads category "0".
        val initialCat = intent.getStringExtra("CATEGORY_ID") ?: "0"
        selectedCategoryId = initialCat
        val catName = intent.getStringExtra("CATEGORY_NAME") ?: "Categorias"
        tvPath.text = "Séries > ${CategoryNameUtils.displayCategoryLabel(catName)}"

        setupCategories(DataHolder.seriesCategories)

        // The check uses the name from the intent, so with no CATEGORY_NAME extra it tests
        // "Categorias".
        val isAdultCategory = CategoryNameUtils.categoryContainsAnyKeyword(catName, adultKeywords)
        
        if (isAdultCategory) { 
            // On success the category loads; a wrong password finishes the activity.
            showPasswordDialog({ loadSeriesForCategory(selectedCategoryId) }, { finish() }) 
        } else { 
            loadSeriesForCategory(selectedCategoryId) 
        }
        
        // Five posters per row; the adapter itself is set later, when loadSeriesForCategory's
        // callback returns.
        rvSeries.layoutManager = GridLayoutManager(this, 5)
    }

    private fun setupCategories(all: List<Category>) {
        rvCategories.layoutManager = LinearLayoutManager(this)
        // The click lambda receives the tapped Category.
        rvCategories.adapter = SeriesCategorySidebarAdapter(all) { cat -> 
            val open = {
                selectedCategoryId = cat.categoryId
                tvPath.text = "Séries > ${CategoryNameUtils.displayCategoryLabel(cat.categoryName)}"
                loadSeriesForCategory(selectedCategoryId)
            }
            // An adult category picked in the sidebar asks for the password too; a wrong one keeps the screen open.
            if (CategoryNameUtils.categoryContainsAnyKeyword(cat.categoryName, adultKeywords)) showPasswordDialog(open, {}) else open()
        }
    }
    
    /**
     * Shows the spinner, then hands the result to the UI thread, where the spinner is hidden and a
     * new adapter replaces the previous grid contents.
     */
    private fun loadSeriesForCategory(categoryId: String) {
        progressBar.visibility = View.VISIBLE
        repository.loadSeries(dns, user, pass, categoryId) { series -> runOnUiThread { progressBar.visibility = View.GONE; rvSeries.adapter = SeriesListAdapter(series) } }
    }

    /**
     * Rows are plain TextViews built in code, so VH casts the item view directly.
     */
    inner class SeriesCategorySidebarAdapter(private val list: List<Category>, private val onClick: (Category) -> Unit) : RecyclerView.Adapter<SeriesCategorySidebarAdapter.VH>() {
        inner class VH(v: View) : RecyclerView.ViewHolder(v) { val tv: TextView = v as TextView }
        override fun onCreateViewHolder(p: ViewGroup, t: Int): VH { 
            val tv = TextView(p.context)
            tv.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // Padding is given in dp and converted to pixels: at density 2.0 that is 32 px left
            // and right and 24 px top and bottom.
            val dp = tv.resources.displayMetrics.density
            tv.setPadding((16 * dp).toInt(), (12 * dp).toInt(), (16 * dp).toInt(), (12 * dp).toInt())
            tv.textSize = 16f
            tv.setTextColor(ContextCompat.getColor(tv.context, R.color.text_secondary))
            tv.isFocusable = true
            tv.isClickable = true
            tv.background = ContextCompat.getDrawable(tv.context, R.drawable.bg_item_selector)
            return VH(tv) 
        }
        override fun onBindViewHolder(h: VH, pos: Int) { 
            val item = list[pos]
            h.tv.text = CategoryNameUtils.displayCategoryLabel(item.categoryName)
            h.itemView.setOnClickListener { onClick(item) } 
            // The text turns white while the row holds focus and returns to the secondary color
            // when focus leaves, so focus navigation shows the current row.
            h.itemView.setOnFocusChangeListener { v, f -> 
                h.tv.setTextColor(ContextCompat.getColor(v.context, if(f) R.color.white else R.color.text_secondary)) 
            }
        }
        override fun getItemCount() = list.size
    }

    inner class SeriesListAdapter(private val list: List<SeriesStream>) : RecyclerView.Adapter<SeriesListAdapter.VH>() {
        inner class VH(v: View) : RecyclerView.ViewHolder(v) { val iv: ImageView = v.findViewById(R.id.iv_poster); val tv: TextView = v.findViewById(R.id.tv_name) }
        /**
         * Posters reuse the item_kids_movie layout, which must contain iv_poster and tv_name.
         */
        override fun onCreateViewHolder(p: ViewGroup, t: Int): VH { return VH(LayoutInflater.from(p.context).inflate(R.layout.item_kids_movie, p, false)) }
        override fun onBindViewHolder(h: VH, p: Int) {
            val item = list[p]; h.tv.text = item.name; val ctx = h.itemView.context
            // Covers are decoded at 320 by 480 and cropped to fill. A gallery icon shows until the
            // image loads, then it fades in over 120 ms.
            Glide.with(ctx)
                .load(item.cover)
                .override(320, 480)
                .placeholder(android.R.drawable.ic_menu_gallery)
                .transition(DrawableTransitionOptions.withCrossFade(120))
                .centerCrop()
                .into(h.iv)
            // The details screen receives the series id, name, cover and category id as extras.
            h.itemView.setOnClickListener { startActivity(Intent(this@SeriesCategoryActivity, SeriesDetailsActivity::class.java).putExtra("SERIES_ID", item.seriesId).putExtra("SERIES_NAME", item.name).putExtra("SERIES_COVER", item.cover).putExtra("CATEGORY_ID", item.categoryId)) }
        }
        override fun getItemCount() = list.size
    }

    private fun showPasswordDialog(onSuccess: () -> Unit, onCancel: (() -> Unit)? = null) {
        // Input is limited to digits and masked as a password.
        val builder = AlertDialog.Builder(this); builder.setTitle("Área Restrita"); val input = EditText(this); input.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD; builder.setView(input)
        // The entry is compared with ADULT_PASS from APP_PREFS, which has a built-in default when
        // nothing is saved. On a mismatch, onCancel runs if one was given. Since invoking it
        // returns Unit rather than null, finish is reached only when no onCancel was passed.
        builder.setPositiveButton("Confirmar") { _, _ -> val prefs = getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE); val savedPass = prefs.getString("ADULT_PASS", "0000"); if (input.text.toString() == savedPass) onSuccess() else { Toast.makeText(this, "Senha incorreta", Toast.LENGTH_SHORT).show(); onCancel?.invoke() ?: finish() } }
        builder.show()
    }
}
