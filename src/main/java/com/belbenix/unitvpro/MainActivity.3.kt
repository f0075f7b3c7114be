/*
 * Binds the home screen's views to fields and wires its buttons to open the movie, series and
 * channel category screens. Every field is lateinit, so initUI must run after the layout is set
 * and before any field is read. Reading a field earlier throws
 * UninitializedPropertyAccessException. Most buttons look up a category by keyword at click time
 * and fall back to a fixed id and name when nothing matches. Some buttons are gated behind
 * showParentalLockDialog, and taps on the player toggle its controller only once playerInitialized
 * is true.
 */
package com.belbenix.unitvpro

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Holds one reference per home-screen widget so that other code can update banners, titles and
 * grids without repeated lookups.
 */
class MainActivity : AppCompatActivity() {

    // ============================================================================
    // VARIÁVEIS GLOBAIS
    // ============================================================================

    private lateinit var tvLayout: ConstraintLayout
    /**
     * Given a vertical LinearLayoutManager in initUI, since a RecyclerView without a layout
     * manager lays out no rows.
     */
    private lateinit var rvChannels: RecyclerView
    private lateinit var tvSelectedCategory: TextView
    private lateinit var tvChannelNameEPG: TextView
    private lateinit var ivBanner: ImageView
    private lateinit var tvBannerTitle: TextView
    private lateinit var ivCinema1: ImageView
    private lateinit var tvCinema1Title: TextView
    private lateinit var ivCinema2: ImageView
    private lateinit var tvCinema2Title: TextView
    private lateinit var bannerDots: LinearLayout
    private lateinit var ivKidsMain: ImageView
    private lateinit var tvKidsMainTitle: TextView
    private lateinit var ivKidsSmall2: ImageView
    private lateinit var tvKidsSmall2Title: TextView
    private lateinit var ivKidsSmall3: ImageView
    private lateinit var tvKidsSmall3Title: TextView
    private lateinit var ivKidsSmall4: ImageView
    private lateinit var tvKidsSmall4Title: TextView
    private lateinit var ivKidsSmall5: ImageView
    private lateinit var tvKidsSmall5Title: TextView
    private lateinit var ivKidsRect1: ImageView
    private lateinit var tvKidsRect1Title: TextView
    private lateinit var ivKidsRect2: ImageView
    private lateinit var tvKidsRect2Title: TextView
    private lateinit var ivSeriesBanner: ImageView
    private lateinit var tvSeriesBannerTitle: TextView
    private lateinit var ivSeriesNovelas: ImageView
    private lateinit var tvSeriesNovelasTitle: TextView
    private lateinit var ivSeriesGloboplay: ImageView
    private lateinit var tvSeriesGloboplayTitle: TextView
    private lateinit var ivAnime1: ImageView
    private lateinit var tvAnime1Title: TextView
    private lateinit var ivAnime2: ImageView
    private lateinit var tvAnime2Title: TextView
    private lateinit var ivAnime3: ImageView
    private lateinit var tvAnime3Title: TextView
    private lateinit var ivAnime4: ImageView
    private lateinit var tvAnime4Title: TextView
    private lateinit var ivAnime5: ImageView
    private lateinit var tvAnime5Title: TextView
    private lateinit var categoryContainer: LinearLayout
    private lateinit var mainGrid: LinearLayout
    /**
     * The section grids are typed as plain View, so only View members such as visibility can be
     * used on them without a cast.
     */
    private lateinit var moviesGrid: View
    private lateinit var seriesGrid: View
    private lateinit var animeGrid: View
    private lateinit var kidsGrid: View
    /**
     * Made non-focusable in initUI so that D-pad focus lands on the player container, whose click
     * handler shows or hides the controller.
     */
    private lateinit var playerView: PlayerView
    private lateinit var rvCategories: RecyclerView
    /**
     * Starts hidden, because initUI sets it to GONE before any playback.
     */
    private lateinit var playerLoading: View
    private lateinit var notificationBadge: View
    private lateinit var tabLoadingOverlay: View
    private lateinit var tvLoadingSpeed: TextView
    private lateinit var tvTabLoadingMessage: TextView

    // ============================================================================
    // INICIALIZAÇÃO DA UI
    // ============================================================================

    private fun initUI() {
        // Every findViewById here assumes the activity's layout is already set. If an id is
        // absent, the lookup yields null, and assigning null to these non-null fields fails at
        // once.
        categoryContainer = findViewById(R.id.category_container)
        mainGrid = findViewById(R.id.main_grid)
        moviesGrid = findViewById(R.id.movies_grid)
        seriesGrid = findViewById(R.id.series_grid)
        animeGrid = findViewById(R.id.anime_grid)
        kidsGrid = findViewById(R.id.kids_grid)
        tvLayout = findViewById(R.id.tv_layout)
        playerLoading = findViewById(R.id.player_loading)
        tvLoadingSpeed = findViewById(R.id.tv_loading_speed)
        notificationBadge = findViewById(R.id.notification_badge)
        tabLoadingOverlay = findViewById(R.id.tab_loading_overlay)
        tvTabLoadingMessage = findViewById(R.id.tv_tab_loading_message)
        playerView = findViewById(R.id.player_view)
        // Both focus flags are cleared so that neither D-pad nor touch focus goes to the player
        // view itself.
        playerView.isFocusable = false
        playerView.isFocusableInTouchMode = false
        rvChannels = findViewById(R.id.rv_channels)
        rvCategories = findViewById(R.id.rv_categories)
        tvSelectedCategory = findViewById(R.id.tv_selected_category)
        tvChannelNameEPG = findViewById(R.id.tv_channel_name)

        ivBanner = findViewById(R.id.iv_banner)
        tvBannerTitle = findViewById(R.id.tv_banner_title)
        ivCinema1 = findViewById(R.id.iv_cinema1)
        tvCinema1Title = findViewById(R.id.tv_cinema1_title)
        ivCinema2 = findViewById(R.id.iv_cinema2)
        tvCinema2Title = findViewById(R.id.tv_cinema2_title)
        bannerDots = findViewById(R.id.banner_dots)

        // Opens the movie category screen with the fixed id "0" and a fixed title, with no lookup.
        findViewById<View>(R.id.btn_genre).setOnClickListener {
            val intent = Intent(this, MovieCategoryActivity::class.java)
            intent.putExtra("CATEGORY_ID", "0")
            intent.putExtra("CATEGORY_NAME", "Categorias")
            startActivity(intent)
        }

        // The search runs inside the click handler, so it sees whatever DataHolder.vodCategories
        // holds at tap time, not at initUI time. find returns the first match in list order; for
        // example, with ["Ação", "Lançamentos 2026"] the second entry's id and name are sent.
        findViewById<View>(R.id.btn_2026).setOnClickListener {
            val targetCategory = DataHolder.vodCategories.find {
                CategoryNameUtils.categoryContainsAnyKeyword(it.categoryName, listOf("2026", "Lançamentos"))
            }
            val intent = Intent(this, MovieCategoryActivity::class.java)
            // When no category matches, find yields null and the elvis operators send id "0" with
            // the fallback title "Lançamentos".
            intent.putExtra("CATEGORY_ID", targetCategory?.categoryId ?: "0")
            intent.putExtra("CATEGORY_NAME", targetCategory?.categoryName ?: "Lançamentos")
            startActivity(intent)
        }

        findViewById<View>(R.id.btn_cinema).setOnClickListener {
            // Same pattern with a single keyword. With no match, the fallback is id "0" and title
            // "Cinema".
            val targetCategory = DataHolder.vodCategories.find { 
                CategoryNameUtils.categoryContainsKeyword(it.categoryName, "Cinema") 
            }
            val intent = Intent(this, MovieCategoryActivity::class.java)
            intent.putExtra("CATEGORY_ID", targetCategory?.categoryId ?: "0")
            intent.putExtra("CATEGORY_NAME", targetCategory?.categoryName ?: "Cinema")
            startActivity(intent)
        }
        
        // The intent is built only inside the callback handed to showParentalLockDialog, so the
        // screen opens only if that dialog invokes it. The id "-1" and the title are fixed.
        findViewById<View>(R.id.btn_all).setOnClickListener {
            showParentalLockDialog {
                val intent = Intent(this, MovieCategoryActivity::class.java)
                intent.putExtra("CATEGORY_ID", "-1")
                intent.putExtra("CATEGORY_NAME", "Filmes e Séries")
                startActivity(intent)
            }
        }

        ivKidsMain = findViewById(R.id.iv_kids_main)
        tvKidsMainTitle = findViewById(R.id.tv_kids_main_title)
        ivKidsSmall2 = findViewById(R.id.iv_kids_small2)
        tvKidsSmall2Title = findViewById(R.id.tv_kids_small2_title)
        ivKidsSmall3 = findViewById(R.id.iv_kids_small3)
        tvKidsSmall3Title = findViewById(R.id.tv_kids_small3_title)
        ivKidsSmall4 = findViewById(R.id.iv_kids_small4)
        tvKidsSmall4Title = findViewById(R.id.tv_kids_small4_title)
        ivKidsSmall5 = findViewById(R.id.iv_kids_small5)
        tvKidsSmall5Title = findViewById(R.id.tv_kids_small5_title)
        ivKidsRect1 = findViewById(R.id.iv_kids_rect1)
        tvKidsRect1Title = findViewById(R.id.tv_kids_rect1_title)
        ivKidsRect2 = findViewById(R.id.iv_kids_rect2)
        tvKidsRect2Title = findViewById(R.id.tv_kids_rect2_title)

        // Gated by the same parental dialog. Here CATEGORY_ID is the word "Infantil" rather than
        // an id taken from a category list.
        findViewById<View>(R.id.card_kids_category).setOnClickListener {
             showParentalLockDialog {
                 val intent = Intent(this, MovieCategoryActivity::class.java)
                 intent.putExtra("CATEGORY_ID", "Infantil")
                 intent.putExtra("CATEGORY_NAME", "Games Infantis")
                 startActivity(intent)
             }
        }

        ivSeriesBanner = findViewById(R.id.iv_series_banner)
        tvSeriesBannerTitle = findViewById(R.id.tv_series_banner_title)
        ivSeriesNovelas = findViewById(R.id.iv_series_novelas)
        tvSeriesNovelasTitle = findViewById(R.id.tv_series_novelas_title)
        ivSeriesGloboplay = findViewById(R.id.iv_series_globoplay)
        tvSeriesGloboplayTitle = findViewById(R.id.tv_series_globoplay_title)

        // Opens the series category screen with the fixed id "0" and the title "Gêneros".
        findViewById<View>(R.id.btn_series_genre).setOnClickListener {
            val intent = Intent(this, SeriesCategoryActivity::class.java)
            intent.putExtra("CATEGORY_ID", "0")
            intent.putExtra("CATEGORY_NAME", "Gêneros")
            startActivity(intent)
        }
        findViewById<View>(R.id.btn_series_national).setOnClickListener {
            // Unlike the other lookups, this one calls String.contains with ignoreCase true
            // directly. "NOVELAS" and "séries nacionais" both match, and the first match in
            // getAll() order wins. With no match, the fallback is "0" and "Brasil".
            val targetCategory = SeriesCategoryRepository.getAll().find {
                it.categoryName.contains("Nacional", true) || it.categoryName.contains("Novela", true)
            }
            val intent = Intent(this, SeriesCategoryActivity::class.java)
            intent.putExtra("CATEGORY_ID", targetCategory?.categoryId ?: "0")
            intent.putExtra("CATEGORY_NAME", targetCategory?.categoryName ?: "Brasil")
            startActivity(intent)
        }
        findViewById<View>(R.id.btn_series_air).setOnClickListener {
            // The "Atualiz" prefix matches names such as "Atualizadas" or "Atualizados". If
            // nothing matches either keyword, "0" and "Atualizadas" are sent.
            val targetCategory = SeriesCategoryRepository.getAll().find {
                CategoryNameUtils.categoryContainsAnyKeyword(it.categoryName, listOf("Atualiz", "Lançamento"))
            }
            val intent = Intent(this, SeriesCategoryActivity::class.java)
            intent.putExtra("CATEGORY_ID", targetCategory?.categoryId ?: "0")
            intent.putExtra("CATEGORY_NAME", targetCategory?.categoryName ?: "Atualizadas")
            startActivity(intent)
        }
        findViewById<View>(R.id.btn_series_top).setOnClickListener {
            // Takes the first series category whose name matches "Populares", or falls back to "0"
            // and "Populares".
            val targetCategory = SeriesCategoryRepository.getAll().find { 
                CategoryNameUtils.categoryContainsKeyword(it.categoryName, "Populares") 
            }
            val intent = Intent(this, SeriesCategoryActivity::class.java)
            intent.putExtra("CATEGORY_ID", targetCategory?.categoryId ?: "0")
            intent.putExtra("CATEGORY_NAME", targetCategory?.categoryName ?: "Populares")
            startActivity(intent)
        }

        ivAnime1 = findViewById(R.id.iv_anime1)
        tvAnime1Title = findViewById(R.id.tv_anime1_title)
        ivAnime2 = findViewById(R.id.iv_anime2)
        tvAnime2Title = findViewById(R.id.tv_anime2_title)
        ivAnime3 = findViewById(R.id.iv_anime3)
        tvAnime3Title = findViewById(R.id.tv_anime3_title)
        ivAnime4 = findViewById(R.id.iv_anime4)
        tvAnime4Title = findViewById(R.id.tv_anime4_title)
        ivAnime5 = findViewById(R.id.iv_anime5)
        tvAnime5Title = findViewById(R.id.tv_anime5_title)

        // LinearLayoutManager defaults to a vertical orientation, so both lists scroll top to
        // bottom.
        rvChannels.layoutManager = LinearLayoutManager(this)
        rvCategories.layoutManager = LinearLayoutManager(this)

        // Hides the player spinner so that no loading state shows before playback is requested.
        playerLoading.visibility = View.GONE

        findViewById<View>(R.id.btn_select_category).setOnClickListener {
            startActivity(Intent(this, ChannelCategoryActivity::class.java).apply {
                putExtra(ChannelCategoryActivity.EXTRA_CATEGORY_ID, currentCategory?.categoryId ?: "0")
                putExtra(ChannelCategoryActivity.EXTRA_CATEGORY_NAME, currentCategory?.categoryName ?: "TODOS")
            })
        }

        // Taps are ignored until playerInitialized is true. After that, each click flips the
        // controller between fully shown and hidden.
        findViewById<View>(R.id.player_container).setOnClickListener {
            if (!playerInitialized) return@setOnClickListener
            if (playerView.isControllerFullyVisible) {
                playerView.hideController()
            } else {
                // Focus is requested after showing the controller so that D-pad keys reach the
                // player's controls instead of staying on the container.
                playerView.showController()
                playerView.requestFocus()
            }
        }
        // Making the container focusable and clickable lets a remote's center key fire the click
        // listener above. The player view itself was made non-focusable earlier in initUI.
        findViewById<View>(R.id.player_container).isFocusable = true
        findViewById<View>(R.id.player_container).isClickable = true
    }
}
