package com.belbenix.unitvpro

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.target.ViewTarget
import java.net.NetworkInterface
import java.util.Collections
import java.util.HashSet
import java.util.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@UnstableApi
class MainActivity : AppCompatActivity() {

    // Cache de dados
    internal var cachedAnimeShowcase: List<SeriesStream>? = null
    internal var animeShowcaseCacheKey: String? = null
    private var cachedExploreMovies: List<VodStream>? = null
    private var exploreMoviesCacheKey: String? = null
    
    internal var dns = ""
    internal var user = ""
    internal var pass = ""
    
    // Controle de navegação
    private var activeTabId = R.id.tab_live
    
    private lateinit var playerView: PlayerView
    private var player: ExoPlayer? = null
    private val handler = Handler(Looper.getMainLooper())
    
    internal val repository: DataRepository = UnitVApp.instance.repository

    private val tvPlayerLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (activeTabId != R.id.tab_live) return@registerForActivityResult

        if (result.resultCode == RESULT_OK) {
            val streamId = result.data?.getIntExtra("extra_return_stream_id", -1) ?: -1
            if (streamId != -1) {
                val channel = allChannels.find { it.streamId == streamId }
                channel?.let { playChannel(it) }
            } else {
                player?.playWhenReady = true
            }
        } else {
            player?.playWhenReady = true
        }
    }

    // Views
    private lateinit var notificationBadge: View
    private lateinit var rvChannels: RecyclerView
    private lateinit var rvCategories: RecyclerView
    private lateinit var tvChannelNameEPG: TextView
    private lateinit var tvSelectedCategory: TextView
    private lateinit var playerLoading: View
    private lateinit var tvLoadingSpeed: TextView
    private lateinit var tvTabLoadingMessage: TextView
    private lateinit var tvLayout: ConstraintLayout
    private lateinit var tabLoadingOverlay: View
    private lateinit var categoryContainer: LinearLayout
    private lateinit var mainGrid: LinearLayout
    private lateinit var moviesGrid: View
    private lateinit var seriesGrid: View
    private lateinit var kidsGrid: View
    private lateinit var animeGrid: View
    private lateinit var bannerDots: LinearLayout
    private lateinit var ivBanner: ImageView
    private lateinit var tvBannerTitle: TextView
    private lateinit var ivCinema1: ImageView
    private lateinit var ivCinema2: ImageView
    private lateinit var tvCinema1Title: TextView
    private lateinit var tvCinema2Title: TextView
    private lateinit var ivSeriesBanner: ImageView
    private lateinit var ivSeriesGloboplay: ImageView
    private lateinit var ivSeriesNovelas: ImageView
    private lateinit var tvSeriesBannerTitle: TextView
    private lateinit var tvSeriesGloboplayTitle: TextView
    private lateinit var tvSeriesNovelasTitle: TextView
    private lateinit var ivKidsMain: ImageView
    private lateinit var ivKidsRect1: ImageView
    private lateinit var ivKidsRect2: ImageView
    private lateinit var ivKidsSmall2: ImageView
    private lateinit var ivKidsSmall3: ImageView
    private lateinit var ivKidsSmall4: ImageView
    private lateinit var ivKidsSmall5: ImageView
    private lateinit var tvKidsMainTitle: TextView
    private lateinit var tvKidsRect1Title: TextView
    private lateinit var tvKidsRect2Title: TextView
    private lateinit var tvKidsSmall2Title: TextView
    private lateinit var tvKidsSmall3Title: TextView
    private lateinit var tvKidsSmall4Title: TextView
    private lateinit var tvKidsSmall5Title: TextView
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

    private var tabLoadingShowRunnable: Runnable? = null
    private var catalogRefreshInProgress = false

    /** Momento (elapsedRealtime) da última verificação do MAC no painel. */
    private var lastMacPanelVerifyElapsed = 0L
    private var macSessionValidatedForMain = false

    private var lastPlayedChannel: LiveStream? = null
    private var categories: MutableList<Category> = mutableListOf()
    private var allChannels: MutableList<LiveStream> = mutableListOf()
    private var currentCategoryId = "0"
    private val currentCategory: Category?
        get() = categories.find { it.categoryId == currentCategoryId }
    private val playerInitialized: Boolean
        get() = player != null

    private var lastTotalRxBytes = 0L
    private var lastTime = 0L

    // Banner rotativo: avança para o próximo filme a cada 5 s
    private var bannerMovies: List<VodStream> = emptyList()
    private var bannerIndex = 0
    private val bannerRotationRunnable = object : Runnable {
        override fun run() {
            if (bannerMovies.isNotEmpty()) {
                bannerIndex = (bannerIndex + 1) % bannerMovies.size
                updateBannerView(bannerMovies[bannerIndex], bannerIndex)
            }
            handler.postDelayed(this, 5000L)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Garantir que a tela não apague durante o uso do app
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        setContentView(R.layout.activity_main)
        initUI()
        applyBranding()

        val prefs = getSharedPreferences("XTREAM_PREFS", MODE_PRIVATE)
        dns = prefs.getString("DNS", "") ?: ""
        user = prefs.getString("USER", "") ?: ""
        pass = prefs.getString("PASS", "") ?: ""

        if (dns.isNotEmpty() && user.isNotEmpty() && pass.isNotEmpty()) {
            val mode = prefs.getString("LOGIN_MODE", "USER") ?: "USER"
            if (mode == "MAC") {
                repository.checkMac(getMacAddress(this)) { data ->
                    runOnUiThread {
                        if (!validateMacAgainstPanelResponse(data)) {
                            logout()
                            return@runOnUiThread
                        }
                        lastMacPanelVerifyElapsed = SystemClock.elapsedRealtime()
                        macSessionValidatedForMain = true
                        continueMainStartupAfterMacGate()
                    }
                }
            } else {
                macSessionValidatedForMain = true
                continueMainStartupAfterMacGate()
            }
        } else {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        }
    }

    /**
     * @return se a conta MAC atual ainda deve permanecer no app.
     * [data]==null: sem resposta do painel; não derrubar só por isso.
     * Sessão inválida (data.active false): [UserProfilesStore.onMacRevokedByPanel].
     */
    private fun validateMacAgainstPanelResponse(data: MacResponse?): Boolean {
        if (data == null) return true
        if (!data.active) {
            UserProfilesStore.onMacRevokedByPanel(this)
            return false
        }
        val defaultDns = dns.takeIf { it.isNotBlank() }
            ?: UnitVApp.instance.dnsManager.getCurrentDns()
        val macItems = data.flattenedMacCredentials(defaultDns)
        if (macItems.isNotEmpty()) {
            UserProfilesStore.syncMacProfilesWithCredentialItems(this, macItems)
            val myKey = accountStableKey(dns, user, pass, "MAC")
            val panelKeys = macItems.map {
                accountStableKey(it.dns!!, it.username!!, it.password!!, "MAC")
            }.toSet()
            if (!panelKeys.contains(myKey)) {
                return false
            }
        }
        return true
    }

    /** Após validar MAC no painel (quando aplicável): migração de histórico e entrada no TV com dados em memória/cache. */
    private fun continueMainStartupAfterMacGate() {
        migrateLegacySessionToProfilesIfNeeded(dns, user, pass)
        HistoryManager.migrateLegacyGlobalIfNeeded(this)

        showTvLayout()
        selectTab(findViewById(R.id.tab_live))

        lifecycleScope.launch {
            val treatAsExplicitCatalogRefresh = intent.getBooleanExtra(EXTRA_FORCE_FULL_CATALOG_SYNC, false)
            if (treatAsExplicitCatalogRefresh) {
                intent.removeExtra(EXTRA_FORCE_FULL_CATALOG_SYNC)
            }

            if (!treatAsExplicitCatalogRefresh) {
                // Só pré-carregar em memória se ainda não houver holder populado.
                if (!DataHolder.isDataLoaded) {
                    withContext(Dispatchers.IO) {
                        MacGateRestoreTask(this@MainActivity)()
                    }
                }

                if (DataHolder.isDataLoaded && DataHolder.liveStreams.isNotEmpty()) {
                    usePreloadedData()
                    return@launch
                }

                loadCategoriesAndChannels()
                return@launch
            }

            // Sync explícito: força download do catálogo pela rede antes de exibir os dados.
            invalidateAnimeAndExploreCaches()
            showCatalogRefreshLoading()
            try {
                repository.forceRefreshAllDataFromNetwork(dns, user, pass) { completed, total ->
                    runOnUiThread {
                        tvTabLoadingMessage.text =
                            "Sincronizando conta… ($completed/$total)"
                    }
                }
            } catch (e: Exception) {
                runOnUiThread {
                    Toast.makeText(
                        this@MainActivity,
                        "Erro ao baixar catálogo. Verifique a conexão.",
                        Toast.LENGTH_LONG,
                    ).show()
                }
            } finally {
                runOnUiThread {
                    hideTabLoading()
                    if (DataHolder.isDataLoaded && DataHolder.liveStreams.isNotEmpty()) {
                        usePreloadedData()
                    } else {
                        loadCategoriesAndChannels()
                    }
                    applyBranding()
                }
            }
        }
        
        startClockUpdates()
        startSpeedUpdates()
        
        setupCategoryClickListeners()
        setupTopBarListeners()
        checkNotifications()
        repository.getPanelConfig { _ ->
            runOnUiThread { checkNotifications() }
        }
    }

    override fun onPause() {
        super.onPause()
        // Pausar o player ao sair do app
        player?.playWhenReady = false
    }

    override fun onResume() {
        super.onResume()
        if (activeTabId == R.id.tab_live) {
            player?.playWhenReady = true
        }

        checkNotifications()
        val macPrefs = getSharedPreferences("XTREAM_PREFS", MODE_PRIVATE)
        if (macPrefs.getString("LOGIN_MODE", "USER") != "MAC") return
        if (!macSessionValidatedForMain) return

        // Revalida o MAC no painel no máximo a cada 12 s
        val now = SystemClock.elapsedRealtime()
        if (now - lastMacPanelVerifyElapsed < 12_000) return
        lastMacPanelVerifyElapsed = now
        repository.checkMac(getMacAddress(this)) { data ->
            runOnUiThread {
                if (data == null) return@runOnUiThread
                if (!validateMacAgainstPanelResponse(data)) {
                    logout()
                }
            }
        }
    }

    private fun migrateLegacySessionToProfilesIfNeeded(dns: String, user: String, pass: String) {
        val mode = getSharedPreferences("XTREAM_PREFS", MODE_PRIVATE).getString("LOGIN_MODE", "USER")
            ?: "USER"
        val key = accountStableKey(dns, user, pass, mode)
        if (UserProfilesStore.getAll(this).any { it.stableKey() == key }) return
        UserProfilesStore.upsertAndSetActive(this, dns, user, pass, mode)
    }

    private fun setupTopBarListeners() {
        // Botão de Atualizar Catálogo
        findViewById<View>(R.id.iv_reload).setOnClickListener {
            triggerFullCatalogRefresh()
        }

        findViewById<View>(R.id.iv_search).setOnClickListener {
            startActivity(Intent(this, SearchActivity::class.java))
        }

        findViewById<View>(R.id.iv_history).setOnClickListener {
            startActivity(Intent(this, HistoryActivity::class.java))
        }

        findViewById<View>(R.id.btn_messages).setOnClickListener {
            showGlobalMessage()
        }

        findViewById<View>(R.id.iv_profile).setOnClickListener {
            showProfileDialog()
        }

        findViewById<View>(R.id.iv_settings).setOnClickListener {
            // Abre a tela de configurações do APK
            startActivity(Intent(this, SettingsActivity::class.java))
        }
    }

    // --- CHECA SE TEM NOTIFICAÇÃO ---
    private fun checkNotifications() {
        val msg = DataHolder.globalMessage
        if (!msg.isNullOrBlank()) {
            notificationBadge.visibility = View.VISIBLE
        } else {
            notificationBadge.visibility = View.GONE
        }
    }

    // --- MOSTRA O POPUP ---
    private fun showGlobalMessage() {
        val msg = DataHolder.globalMessage.orEmpty()
        if (msg.isBlank()) {
            Toast.makeText(this, "Nenhuma mensagem nova", Toast.LENGTH_SHORT).show()
            // Se não tem mensagem, some com o indicador de notificação
            notificationBadge.visibility = View.GONE
            return
        }

        // Infla o layout do diálogo
        val dialogView = LayoutInflater.from(this).inflate(R.layout.layout_dialog_message, null)
        val dialog = AlertDialog.Builder(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen)
            .setView(dialogView)
            .create()

        val tvBody = dialogView.findViewById<TextView>(R.id.tv_dialog_message)

        val cleanMsg = msg.trim()
        val styledMessage: CharSequence = try {
            if (cleanMsg.contains('<') && cleanMsg.contains('>')) {
                @Suppress("DEPRECATION")
                Html.fromHtml(cleanMsg, Html.FROM_HTML_MODE_LEGACY)
            } else {
                cleanMsg
            }
        } catch (_: Exception) {
            cleanMsg
        }
        tvBody.text = styledMessage

        val btnClose = dialogView.findViewById<Button>(R.id.btn_dialog_close)
        btnClose.setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()

        btnClose.requestFocus()
    }

    private fun showProfileDialog() {
        val prefs = getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE)
        val loginMode = prefs.getString("LOGIN_MODE", "USER") ?: "USER"

        if (loginMode == "MAC") {
            val mac = getMacAddress(this)
            repository.checkMac(mac) { data ->
                runOnUiThread {
                    if (data != null) {
                        if (!validateMacAgainstPanelResponse(data)) {
                            logout()
                            return@runOnUiThread
                        }
                    }
                    showProfileDialogAfterPanelSync()
                }
            }
        } else {
            showProfileDialogAfterPanelSync()
        }
    }

    private fun showProfileDialogAfterPanelSync() {
        val dialogView = LayoutInflater.from(this).inflate(R.layout.layout_profile_dialog, null)
        val dialog = AlertDialog.Builder(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen)
            .setView(dialogView).create()

        val tvUser = dialogView.findViewById<TextView>(R.id.tv_profile_user)
        val tvMac = dialogView.findViewById<TextView>(R.id.tv_profile_mac)

        tvUser.text = user
        tvMac.text = getMacAddress(this)

        val savedProfiles = UserProfilesStore.getAll(this)
        val prefs = getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE)
        val mode = prefs.getString("LOGIN_MODE", "USER") ?: "USER"
        val currentKey = accountStableKey(dns, user, pass, mode)

        val rvProfiles = dialogView.findViewById<RecyclerView>(R.id.rv_profiles)
        val tvProfilesHeader = dialogView.findViewById<TextView>(R.id.tv_profiles_header)
        val divider = dialogView.findViewById<View>(R.id.divider_profiles)
        if (savedProfiles.isNotEmpty()) {
            tvProfilesHeader.visibility = View.VISIBLE
            divider.visibility = View.VISIBLE
            rvProfiles.visibility = View.VISIBLE
            // Quanto mais largo o ecrã, mais colunas
            val tilePx = 84
            val spanCount = (resources.configuration.screenWidthDp / tilePx).coerceIn(2, 6)
            rvProfiles.layoutManager = GridLayoutManager(this, spanCount)
            rvProfiles.setHasFixedSize(false)
            rvProfiles.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
            rvProfiles.isFocusable = true
            rvProfiles.adapter = SavedProfilesAdapter(
                savedProfiles,
                currentKey
            ) { target ->
                if (target.stableKey() != currentKey) {
                    dialog.dismiss()
                    UserSessionSwitcher.switchToProfile(this@MainActivity, target)
                }
            }
        } else {
            tvProfilesHeader.visibility = View.GONE
            divider.visibility = View.GONE
            rvProfiles.visibility = View.GONE
        }

        val btnLogout = dialogView.findViewById<Button>(R.id.btn_logout)
        btnLogout.setOnClickListener { dialog.dismiss(); logout() }
        dialogView.findViewById<Button>(R.id.btn_close_profile).setOnClickListener { dialog.dismiss() }
        dialog.show()
        if (savedProfiles.isNotEmpty()) {
            rvProfiles.requestFocusFirstSelectableTile()
            if (savedProfiles.all { it.stableKey() == currentKey }) btnLogout.requestFocus()
        } else {
            btnLogout.requestFocus()
        }
    }

    private fun logout() {
        invalidateAnimeAndExploreCaches()
        UnitVApp.instance.repository.clearLocalSessionCache(this)
        UnitVApp.instance.dnsManager.clear()
        val prefs = getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE)
        prefs.edit().clear().apply()
        val intent = Intent(this, LoginActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }

    // --- FUNÇÃO QUE APLICA AS FOTOS ---
    private fun applyBranding() {
        val ivBg = findViewById<ImageView?>(R.id.main_bg)
        val ivLogo = findViewById<ImageView?>(R.id.iv_logo_top)

        // Pega URLs salvas globalmente
        val bgUrl = DataHolder.appBackgroundUrl
        val logoUrl = DataHolder.appLogoUrl

        if (!bgUrl.isNullOrEmpty() && ivBg != null) {
            ivBg.visibility = View.VISIBLE
            Glide.with(this).load(bgUrl).centerCrop().into(ivBg)
        } else {
            ivBg?.visibility = View.VISIBLE
            ivBg?.setImageResource(R.drawable.bg_main) // Fundo padrão
        }

        if (!logoUrl.isNullOrEmpty() && ivLogo != null) {
            Glide.with(this).load(logoUrl).into(ivLogo)
        } else {
            ivLogo?.setImageResource(R.drawable.uni_logo)
        }
    }

    /*
     * Binds the home screen's views to fields and wires its buttons to open the movie, series and
     * channel category screens. Every field is lateinit, so initUI must run after the layout is set
     * and before any field is read. Reading a field earlier throws
     * UninitializedPropertyAccessException. Most buttons look up a category by keyword at click time
     * and fall back to a fixed id and name when nothing matches. Some buttons are gated behind
     * showParentalLockDialog, and taps on the player toggle its controller only once playerInitialized
     * is true.
     */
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
            // DataHolder.seriesCategories order wins. With no match, the fallback is "0" and "Brasil".
            val targetCategory = DataHolder.seriesCategories.find {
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
            val targetCategory = DataHolder.seriesCategories.find {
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
            val targetCategory = DataHolder.seriesCategories.find { 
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

        tvSelectedCategory.setOnClickListener(::toggleCategoryPicker)
        findViewById<View>(R.id.header_kids).setOnClickListener(::openKidsCategory)
        findViewById<View>(R.id.epg_bar).setOnClickListener(::openLastPlayedChannel)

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
        return CategoryNameUtils.isAdultCategoryName(name.orEmpty())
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
            handler.postDelayed(it, TAB_LOADING_DELAY_MS)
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
        return "$dns|$user|${DataHolder.allSeries.size}|${DataHolder.seriesCategories.size}"
    }

    private fun computeExploreMoviesCacheKey(): String {
        return "$dns|$user|${DataHolder.allMovies.size}|${DataHolder.vodCategories.size}"
    }

    /*
     * Refreshes the whole catalog from the network, rebuilds the live-TV category and channel lists
     * from DataHolder, and switches between the TV, main grid and content-tab layouts.
     * triggerFullCatalogRefresh blocks overlapping runs and writes progress into the tab loading
     * message. Whether the refresh succeeds or fails, it then re-enables the reload button and calls
     * applyRefreshedCatalogToUi, which keeps the current category if it still exists and re-fetches
     * the active tab. Each show*Layout method calls hideAllGrids first so only one view is visible,
     * pauses the player unless the TV layout is shown, and moves focus to a card.
     */
    private fun triggerFullCatalogRefresh() {
        if (catalogRefreshInProgress || dns.isBlank() || user.isBlank()) return
        // Clears the anime and explore caches before the network refresh;
        // applyRefreshedCatalogToUi clears them again once the new data is applied.
        invalidateAnimeAndExploreCaches()
        catalogRefreshInProgress = true
        findViewById<View>(R.id.iv_reload).isEnabled = false
        showCatalogRefreshLoading()
        lifecycleScope.launch {
            try {
                // The callback reports done and total, so after 3 of 6 steps the label reads
                // "(3/6)"; it is posted with runOnUiThread so the TextView is always touched on
                // the main thread.
                repository.forceRefreshAllDataFromNetwork(dns, user, pass) { done, total ->
                    runOnUiThread {
                        tvTabLoadingMessage.text = "Atualizando biblioteca… ($done/$total)"
                    }
                }
            } catch (e: Exception) {
                // Any Exception only shows a short toast; the finally block still rebuilds the UI
                // from whatever DataHolder holds.
                runOnUiThread {
                    Toast.makeText(
                        this@MainActivity,
                        "Erro ao atualizar. Verifique a conexão.",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            } finally {
                // Runs on success and failure alike, so the flag and the reload button are always
                // reset; branding and notifications wait for the getPanelConfig callback and are
                // posted back to the main thread.
                runOnUiThread {
                    catalogRefreshInProgress = false
                    findViewById<View>(R.id.iv_reload).isEnabled = true
                    hideTabLoading()
                    applyRefreshedCatalogToUi()
                    repository.getPanelConfig {
                        runOnUiThread {
                            applyBranding()
                            checkNotifications()
                        }
                    }
                }
            }
        }
    }

    private fun applyRefreshedCatalogToUi() {
        // With no data loaded it returns before clearing anything, so the current lists stay as
        // they are.
        if (!DataHolder.isDataLoaded) return
        invalidateAnimeAndExploreCaches()
        // The selection is read before the lists are rebuilt so it can be restored afterwards.
        val keepCategoryId = currentCategoryId
        categories.clear()
        // The fixed entries "-1" and "0" are always placed first, so they always pass keepIdValid.
        categories.add(Category("-1", "Favoritos ⭐"))
        categories.add(Category("0", "Todos os Canais"))
        categories.addAll(DataHolder.liveCategories)
        bindCategoryRecyclerAdapter()

        allChannels.clear()
        allChannels.addAll(DataHolder.liveStreams)

        // If "12" was selected and still exists, its name is shown and its channels listed; if it
        // vanished, or the id is empty, the list falls back to "0".
        val restored = keepIdValid(keepCategoryId)
        if (restored) {
            tvSelectedCategory.text =
                categories.find { it.categoryId == keepCategoryId }?.categoryName ?: "Todos os Canais"
            updateChannelList(keepCategoryId)
        } else {
            tvSelectedCategory.text = "Todos os Canais"
            currentCategoryId = "0"
            updateChannelList("0")
        }

        // Only the active tab is re-fetched; the TV and grid tabs match no branch and fetch
        // nothing.
        when (activeTabId) {
            R.id.tab_movies -> fetchMoviesDesignContent()
            R.id.tab_series -> fetchSeriesDesignContent()
            R.id.tab_anime -> fetchAnimeDesignContent()
            R.id.tab_kids_container -> fetchKidsDesignContent()
            R.id.tab_highlights -> fetchHighlightsContent()
            R.id.tab_explore -> fetchExploreSpecialContent()
        }
    }

    // True when the id is non-empty and still matches one of the loaded categories.
    private fun keepIdValid(keepId: String): Boolean =
        keepId.isNotEmpty() && categories.any { it.categoryId == keepId }

    /**
     * Shows the loading message, runs work synchronously and hides the message in finally, even if
     * work throws.
     */
    private fun runWithTabLoading(message: String, work: () -> Unit) {
        scheduleTabLoading(message)
        try {
            work()
        } finally {
            hideTabLoading()
        }
    }

    private fun showTvLayout() {
        hideAllGrids()
        tvLayout.visibility = View.VISIBLE
        if (player == null) {
            // Media requests go through the streaming OkHttp client via an OkHttpDataSource
            // factory.
            val okHttpClient = UnitVApp.instance.networkManager.streamingOkHttpClient
            val dataSourceFactory = OkHttpDataSource.Factory(okHttpClient)
            val mediaSourceFactory = androidx.media3.exoplayer.source.DefaultMediaSourceFactory(this)
                .setDataSourceFactory(dataSourceFactory)
            player = ExoPlayer.Builder(this).setMediaSourceFactory(mediaSourceFactory).build()
            playerView.player = player
            // Shows playerLoading while buffering and hides it on ready or ended; other states
            // leave it unchanged.
            player?.addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(playbackState: Int) {
                    when (playbackState) {
                        Player.STATE_BUFFERING -> playerLoading.visibility = View.VISIBLE
                        Player.STATE_READY -> playerLoading.visibility = View.GONE
                        Player.STATE_ENDED -> playerLoading.visibility = View.GONE
                    }
                }
            })
        }
        player?.playWhenReady = true
        // Each time the TV layout appears, it resumes the last played channel, if there is one.
        lastPlayedChannel?.let { playChannel(it) }
        handler.removeCallbacks(bannerRotationRunnable)
        rvChannels.requestFocus()
    }

    private fun showGridLayout() {
        hideAllGrids()
        mainGrid.visibility = View.VISIBLE
        // The player is paused, not released, so returning to TV reuses the same instance.
        player?.playWhenReady = false
        handler.removeCallbacks(bannerRotationRunnable)
        findViewById<View>(R.id.card1).requestFocus()
    }

    private fun showMoviesLayout() {
        hideAllGrids()
        moviesGrid.visibility = View.VISIBLE
        player?.playWhenReady = false
        scheduleTabLoading("Carregando filmes…")
        // The loading message is hidden as soon as the fetch returns or throws.
        try { fetchMoviesDesignContent() } finally { hideTabLoading() }
        findViewById<View>(R.id.card_banner)?.requestFocus()
    }

    private fun showKidsLayout() {
        hideAllGrids()
        kidsGrid.visibility = View.VISIBLE
        player?.playWhenReady = false
        scheduleTabLoading("Carregando infantil…")
        try { fetchKidsDesignContent() } finally { hideTabLoading() }
        findViewById<View>(R.id.card_kids_main)?.requestFocus()
    }

    private fun showSeriesLayout() {
        hideAllGrids()
        seriesGrid.visibility = View.VISIBLE
        player?.playWhenReady = false
        
        scheduleTabLoading("Carregando séries…")
        fetchSeriesDesignContent()
        findViewById<View>(R.id.card_series_banner)?.requestFocus()
    }

    private fun showAnimeLayout() {
        hideAllGrids()
        animeGrid.visibility = View.VISIBLE
        player?.playWhenReady = false
        
        scheduleTabLoading("Carregando anime…")
        fetchAnimeDesignContent()
        // Focus moves only if the card exists; the safe call skips it otherwise.
        findViewById<View>(R.id.card_anime1)?.requestFocus()
    }

    /*
     * Fills the home screen's movie banner, cinema cards, kids grid and three series cards from the
     * lists held in DataHolder, leaving out adult categories. The banner keeps up to four movies and
     * shows the next one every five seconds. It does this through a runnable posted on a main-looper
     * handler, which shares bannerMovies and bannerIndex with the method that fills the banner. The
     * series showcase first makes sure the series list is loaded through the repository, passing dns,
     * user and pass. It then builds a pool, ranks preferred categories first and expands the result to
     * exactly three cards.
     */
    /**
     * Returns without touching any view until DataHolder reports its data loaded. Adult filtering
     * compares categoryId exactly, without the trimming used for series.
     */
    private fun fetchMoviesDesignContent() {
        if (!DataHolder.isDataLoaded) return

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
        if (!DataHolder.isDataLoaded) return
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
        val used = HashSet<Int>(count * 2)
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

    // Each showcase card opens the series it shows.
    private fun onSeriesBannerClicked(items: List<SeriesStream>, view: View) = openSeriesDetails(items[0])

    private fun onSeriesNovelasClicked(items: List<SeriesStream>, view: View) = openSeriesDetails(items[1])

    private fun onSeriesGloboplayClicked(items: List<SeriesStream>, view: View) = openSeriesDetails(items[2])

    /*
     * Drives the home screen: it loads live categories and channels, builds a five-card anime showcase
     * and shows a rotating movie banner. Live data arrives through two independent repository
     * callbacks that share the `categories` and `allChannels` lists. The stream callback reads
     * `categories` to find the first channel outside an adult category and play it, so if streams
     * arrive before categories every lookup falls back to an empty name. The showcase list is built on
     * `Dispatchers.Default` and kept in a cache keyed by `computeAnimeShowcaseCacheKey`. Cards and the
     * banner open detail activities, passing ids through intent extras.
     */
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
                CategoryNameUtils.normalizeForMatch(s.categoryName) == wantNorm ||
                    CategoryNameUtils.categoryContainsKeyword(s.categoryName, label)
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
            // The key is recomputed after the build instead of reusing `key`, so it reflects
            // the state at completion.
            lifecycleScope.launch { AnimeDesignContentLoader(this@MainActivity).load() }
        }
    }

    /**
     * Builds two tiers: series matched by anime category come first, then series whose title alone
     * looks like anime, each shuffled. Then `expandSeriesToCardCount` receives the ordered list,
     * the raw pool and a target of 5.
     */
    internal fun buildAnimeShowcaseList(): List<SeriesStream> {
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
    internal fun populateAnimeGrid(items: List<SeriesStream>) {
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
        // The active dot is 16 dp wide and the others 8 dp. At a density of 2.0 that gives 32 px
        // against 16 px. An index outside the child range leaves every dot inactive.
        for (i in 0 until bannerDots.childCount) {
            val dot = bannerDots.getChildAt(i)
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

    /*
     * Main screen of a live stream player: it switches between content tabs, filters live channels by
     * category into a list, and plays a chosen channel in an ExoPlayer while showing its current
     * program. A click from the adapter built in updateChannelList goes to playChannel. That method
     * builds the stream URL from dns, user and pass, starts playback, requests the short EPG and
     * records the channel in history. Tab listeners set activeTabId, swap layouts and mark the chosen
     * tab. Highlights and explore read movies from DataHolder, and explore keeps a cached list tied to
     * computeExploreMoviesCacheKey. Two repeating main-thread handler tasks refresh a clock and a
     * download speed readout.
     */
    /**
     * A new adapter is built on every call instead of updating the old one, so the list always
     * matches the chosen filter.
     */
    private fun updateChannelList(categoryId: String) {
        currentCategoryId = categoryId
        // "-1" selects the favorites, "0" selects every channel
        val filtered: List<LiveStream> = when (categoryId) {
            "-1" -> FavoriteManager.getFavoriteChannels(this, allChannels)
            "0"  -> allChannels
            else -> allChannels.filter { it.categoryId == categoryId }
        }
        // Toggling a favorite rebuilds the list only in the favorites view ("-1"), so an
        // unfavorited channel drops out at once; other views keep their list.
        rvChannels.adapter = ChannelAdapter(
            filtered,
            onChannelClick    = { playChannel(it) },
            onFavoriteToggle = { if (currentCategoryId == "-1") updateChannelList("-1") },
            nextFocusRightId = R.id.player_container
        )
    }

    private fun playChannel(channel: LiveStream) {
        if (player == null) return
        lastPlayedChannel = channel
        // For a stream id of 42 the URL is "{dns}/live/{user}/{pass}/42.ts".
        player?.setMediaItem(MediaItem.fromUri("$dns/live/$user/$pass/${channel.streamId}.ts"))
        player?.prepare()
        player?.play()
        tvChannelNameEPG.text = channel.name
        fetchEpg(channel.streamId)
        HistoryManager.addToHistory(
            this,
            HistoryItem(
                id = channel.streamId, name = channel.name, coverUrl = channel.streamIcon,
                type = ContentType.LIVE, categoryId = channel.categoryId
            )
        )
    }

    private fun fetchEpg(streamId: Int) {
        val tvCurrent = findViewById<TextView>(R.id.tv_current_program)
        val tvTime    = findViewById<TextView>(R.id.tv_program_time)
        tvCurrent.text = "Buscando programação..."
        // The callback switches to runOnUiThread so the views are always changed on the main
        // thread, whatever thread the repository answers on.
        repository.getShortEpg(dns, user, pass, streamId) { response ->
            runOnUiThread {
                // Only the first listing is shown. A null response, a null list or an empty list
                // all lead to the unavailable text.
                val program = response?.epgListings?.getOrNull(0)
                if (program != null) {
                    tvCurrent.text = try {
                        // Titles are decoded as Base64 into UTF-8 text. If decoding throws, the
                        // raw title is shown, or "Sem título" when it is null.
                        String(Base64.decode(program.title, Base64.DEFAULT), Charsets.UTF_8)
                    } catch (e: Exception) { program.title ?: "Sem título" }
                    val sdf   = java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault())
                    // Timestamps are in seconds and are multiplied by 1000 for Date, so 3600
                    // becomes 3,600,000 ms; they are shown as local HH:mm.
                    val start = program.startTimestamp?.let { sdf.format(java.util.Date(it * 1000L)) } ?: ""
                    val end   = program.stopTimestamp?.let  { sdf.format(java.util.Date(it * 1000L)) } ?: ""
                    // A missing start clears the time line even when an end exists. A missing end
                    // alone leaves "start - ".
                    tvTime.text = if (start.isNotEmpty()) "$start - $end" else ""
                } else {
                    tvCurrent.text = "Programação indisponível"
                    tvTime.text    = ""
                }
            }
        }
    }

    private fun setupCategoryClickListeners() {
        val tabLive       = findViewById<TextView>(R.id.tab_live)
        val tabMovies     = findViewById<TextView>(R.id.tab_movies)
        val tabSeries     = findViewById<TextView>(R.id.tab_series)
        val tabAnime      = findViewById<TextView>(R.id.tab_anime)
        val tabHighlights = findViewById<TextView>(R.id.tab_highlights)
        // The kids tab is a container View rather than a TextView, so selectTab takes any View.
        val tabKids       = findViewById<View>(R.id.tab_kids_container)
        val tabExplore    = findViewById<TextView>(R.id.tab_explore)

        tabLive.setOnClickListener {
            activeTabId = R.id.tab_live
            scheduleTabLoading("Carregando TV ao vivo…")
            // The loading text is hidden in finally within the same click, so it clears even if
            // the layout switch throws.
            try {
                showTvLayout()
                selectTab(tabLive)
            } finally {
                hideTabLoading()
            }
        }
        tabMovies.setOnClickListener {
            activeTabId = R.id.tab_movies
            showMoviesLayout()
            selectTab(tabMovies)
        }
        tabSeries.setOnClickListener {
            activeTabId = R.id.tab_series
            showSeriesLayout()
            selectTab(tabSeries)
        }
        tabAnime.setOnClickListener {
            activeTabId = R.id.tab_anime
            showAnimeLayout()
            selectTab(tabAnime)
        }
        tabHighlights.setOnClickListener {
            activeTabId = R.id.tab_highlights
            showGridLayout()
            selectTab(tabHighlights)
            scheduleTabLoading("Carregando destaques…")
            try {
                fetchHighlightsContent()
            } finally {
                hideTabLoading()
            }
        }
        tabKids.setOnClickListener {
            activeTabId = R.id.tab_kids_container
            showKidsLayout()
            selectTab(tabKids)
        }
        tabExplore.setOnClickListener {
            activeTabId = R.id.tab_explore
            showGridLayout()
            selectTab(tabExplore)
            // Explore does not hide the loading text here; fetchExploreSpecialContent hides it on
            // each of its exit paths, including after its background load.
            scheduleTabLoading("Carregando explorar…")
            fetchExploreSpecialContent()
        }
    }

    private fun startClockUpdates() {
        // Sets the clock at once and then every 10 seconds; the safe call skips the update when
        // the view is absent.
        val runnable = object : Runnable {
            override fun run() {
                findViewById<TextView>(R.id.tv_clock)?.text =
                    java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault()).format(java.util.Date())
                handler.postDelayed(this, 10_000)
            }
        }
        handler.post(runnable)
    }

    /**
     * Takes the first sample now and shows the first rate after 2 seconds. For example, 2,097,152
     * bytes over 2000 ms gives 2,097,152*1000/(2000*1024) = 1024 KB, which is not below 1024, so
     * it shows "1.0 MB/S".
     */
    private fun startSpeedUpdates() {
        lastTotalRxBytes = android.net.TrafficStats.getTotalRxBytes()
        lastTime         = System.currentTimeMillis()
        handler.postDelayed(object : Runnable {
            override fun run() {
                val currentRx   = android.net.TrafficStats.getTotalRxBytes()
                val currentTime = System.currentTimeMillis()
                val diffBytes   = currentRx - lastTotalRxBytes
                val diffTime    = currentTime - lastTime
                // The check skips a division by zero, or a negative rate, when no time has passed
                // or the clock went back.
                if (diffTime > 0) {
                    val speedKB = (diffBytes * 1000.0) / (diffTime * 1024.0)
                    tvLoadingSpeed.text = when {
                        speedKB < 1024 -> String.format(java.util.Locale.getDefault(), "%.0f KB/S", speedKB)
                        else           -> String.format(java.util.Locale.getDefault(), "%.1f MB/S", speedKB / 1024.0)
                    }
                }
                // The baseline moves on every tick, even a skipped one, so each rate covers only
                // the last interval.
                lastTotalRxBytes = currentRx
                lastTime         = currentTime
                handler.postDelayed(this, 2_000)
            }
        }, 2_000)
    }

    /**
     * Clears the selection on every tab and on each tab's direct children, then marks the chosen
     * tab and its parent. A tab inside a container therefore lights up together with its
     * container.
     */
    private fun selectTab(selectedTab: View) {
        for (i in 0 until categoryContainer.childCount) {
            val child = categoryContainer.getChildAt(i)
            child.isSelected = false
            if (child is ViewGroup) {
                for (j in 0 until child.childCount) child.getChildAt(j).isSelected = false
            }
        }
        selectedTab.isSelected = true
        (selectedTab.parent as? View)?.isSelected = true
    }

    /**
     * Shows up to five movies and leaves out every category judged adult. It prefers the first
     * category whose name contains "2026" and otherwise takes any non-adult movies. If DataHolder
     * is not loaded, nothing is filled.
     */
    private fun fetchHighlightsContent() {
        if (!DataHolder.isDataLoaded) return
        val vodCats = DataHolder.vodCategories
        val adultCatIds = vodCats
            .filter { isAdultCategory(it.categoryName) }
            .map { it.categoryId }
        val category2026 = vodCats.firstOrNull { cat ->
            CategoryNameUtils.categoryContainsKeyword(cat.categoryName, "2026")
        }
        val items = if (category2026 != null) {
            DataHolder.allMovies
                .filter { it.categoryId == category2026.categoryId && it.categoryId !in adultCatIds }
                .take(5)
        } else {
            DataHolder.allMovies.filter { it.categoryId !in adultCatIds }.take(5)
        }
        populateFromVod(items)
    }

    private fun fetchExploreSpecialContent() {
        if (!DataHolder.isDataLoaded) {
            hideTabLoading()
            return
        }
        val cacheKey = computeExploreMoviesCacheKey()
        val cached = cachedExploreMovies
        if (cached != null && exploreMoviesCacheKey == cacheKey) {
            applyExploreGridUi(cached)
            hideTabLoading()
            return
        }
        // On a cache miss, the items load on the Default dispatcher, off the main thread. They are
        // cached and shown only if the activity is not finishing, and the key is recomputed after
        // the load.
        lifecycleScope.launch {
            try {
                val randomMovies = withContext(Dispatchers.Default) {
                    ExploreItemsLoader(this@MainActivity)()
                }
                if (!isFinishing) {
                    cachedExploreMovies = randomMovies
                    exploreMoviesCacheKey = computeExploreMoviesCacheKey()
                    applyExploreGridUi(randomMovies)
                }
            } finally {
                // The loading text is hidden here even when the load throws or the coroutine is
                // cancelled.
                hideTabLoading()
            }
        }
    }

    /*
     * Fills a five-card home grid from the shared DataHolder catalogue and opens the matching screens
     * when a card is clicked. buildExploreRandomMovies picks random movies outside adult categories,
     * and applyExploreGridUi puts them on the first three cards. The fourth card opens series, and the
     * fifth opens adult movies only after a four-digit PIN is checked against shared preferences.
     * onNewIntent can jump straight to a live channel. The companion object builds a device identifier
     * from a network interface's hardware address, or else from the Android ID.
     */
    /**
     * Collects the ids of categories that isAdultCategory flags, keeps only movies whose category
     * is outside that set, and caps the sample size at the pool size. For example, count 3 with 2
     * eligible movies asks randomSample for 2.
     */
    internal fun buildExploreRandomMovies(count: Int): List<VodStream> {
        val vodCats = DataHolder.vodCategories

        val restrictedIds = HashSet<String>().apply {
            vodCats.forEach {
                if (isAdultCategory(it.categoryName)) add(it.categoryId)
            }
        }

        // The capacity of at least 16 only sizes the list; it does not limit how many movies are
        // kept.
        val eligible = ArrayList<VodStream>(
            DataHolder.allMovies.size.coerceAtLeast(16)
        )

        DataHolder.allMovies.forEach {
            // Movies without a category id are dropped, not treated as unrestricted.
            val categoryId = it.categoryId ?: return@forEach
            if (categoryId !in restrictedIds) {
                eligible.add(it)
            }
        }

        val limit = count.coerceAtMost(eligible.size)
        return eligible.randomSample(limit)
    }

    /**
     * Expects exactly five views in each list: indices 0 to 2 take the sampled movies, 3 is the
     * series entry and 4 is the PIN-guarded adult entry. Movies past index 2 are ignored.
     */
    private fun applyExploreGridUi(randomMovies: List<VodStream>) {
        val vodCats = DataHolder.vodCategories
        val posters = getPosterViews()
        val cards = getCardViews()
        val titles = getTitleViews()

        // Os três primeiros cards recebem filmes aleatórios
        randomMovies.forEachIndexed { i, item ->
            if (i < 3) {
                loadImage(item.streamIcon, posters[i])
                titles[i].text = item.name
                cards[i].setOnClickListener { openMovieDetails(item) }
            }
        }
        // Clears the cards left without a movie, so images and click handlers from an earlier call
        // are not left behind. With 1 movie, cards 1 and 2 are cleared; with 3 or more, this range
        // is empty.
        for (emptyIdx in randomMovies.size until 3) {
            posters[emptyIdx].setImageDrawable(null)
            titles[emptyIdx].text = ""
            cards[emptyIdx].setOnClickListener(null)
        }

        posters[3].setImageResource(R.drawable.seriesbanner)
        titles[3].text = "Séries"
        cards[3].setOnClickListener {
            val intent = Intent(this, SeriesCategoryActivity::class.java).apply {
                putExtra("CATEGORY_ID", "0")
                putExtra("CATEGORY_NAME", "Categorias")
            }
            startActivity(intent)
        }

        posters[4].setImageResource(R.drawable.adultos)
        titles[4].text = "Adultos"
        cards[4].setOnClickListener {
            showParentalLockDialog {
                // The adult category is looked up only after the PIN succeeds. If no category
                // matches, "-1" is sent as the id.
                val adultCategory = vodCats.firstOrNull { isAdultCategory(it.categoryName) }
                val intent = Intent(this, MovieCategoryActivity::class.java).apply {
                    putExtra("CATEGORY_ID", adultCategory?.categoryId ?: "-1")
                    putExtra("CATEGORY_NAME", "Adultos")
                }
                startActivity(intent)
            }
        }
    }

    private fun showParentalLockDialog(onSuccess: () -> Unit) {
        val view = LayoutInflater.from(this).inflate(R.layout.layout_parental_control, null)
        // Not cancelable, so only the confirm and cancel buttons close the dialog.
        val dialog = AlertDialog.Builder(this).setView(view).setCancelable(false).create()

        val digits = listOf<EditText>(
            view.findViewById(R.id.pin_1),
            view.findViewById(R.id.pin_2),
            view.findViewById(R.id.pin_3),
            view.findViewById(R.id.pin_4)
        )

        digits.forEachIndexed { i, editText ->
            editText.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                // Moves focus forward once a field holds one character. The last field keeps
                // focus, and deleting a character never moves focus back.
                override fun afterTextChanged(s: Editable?) {
                    // Avança o foco para o próximo dígito do PIN
                    if (s?.length == 1 && i < digits.size - 1) {
                        digits[i + 1].requestFocus()
                    }
                }
            })
        }

        view.findViewById<Button>(R.id.btn_confirm).setOnClickListener {
            // Joins the four fields in order; empty fields add nothing, so typing 1 and 2 in the
            // first two fields gives "12".
            val enteredPin = digits.joinToString("") { it.text.toString() }
            val prefs = getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE)
            // The PIN is read from ADULT_PASS in APP_PREFS; the literal default applies only when
            // no value has been stored.
            val storedPin = prefs.getString("ADULT_PASS", "0000")
            if (enteredPin == storedPin) {
                dialog.dismiss()
                onSuccess()
            } else {
                Toast.makeText(this, "Senha incorreta", Toast.LENGTH_SHORT).show()
                // Clearing fires afterTextChanged with length 0, so focus does not jump, and the
                // next line returns it to the first digit.
                digits.forEach { it.text.clear() }
                digits[0].requestFocus() }
        }
        view.findViewById<Button>(R.id.btn_cancel).setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    /**
     * Fills up to five cards in order and ignores items past index 4. Cards 3 and 4 use the first
     * backdrop entry when one exists, and otherwise the stream icon. Cards beyond the item count
     * keep whatever they showed before.
     */
    private fun populateFromVod(items: List<VodStream>) {
        val posters = getPosterViews()
        val cards = getCardViews()
        val titles = getTitleViews()
        items.forEachIndexed { i, item ->
            if (i < posters.size) {
                val imgUrl = if (i >= 3 &&
                    !item.backdropPath.isNullOrEmpty()
                ) item.backdropPath[0] else item.streamIcon
                loadImage(imgUrl, posters[i])
                titles[i].text = item.name
                cards[i].setOnClickListener { openMovieDetails(item) }
            }
        }
    }

    /**
     * Loads asynchronously with center crop and a cross-fade; callers ignore the returned target.
     */
    private fun loadImage(url: String?, iv: ImageView): ViewTarget<ImageView, Drawable> =
        Glide.with(this).load(url)
            .centerCrop()
            .transition(DrawableTransitionOptions.withCrossFade())
            .into(iv)

    /**
     * Looked up again on each call. The same index in the poster, card and title lists always
     * refers to the same card.
     */
    private fun getPosterViews() = listOf<ImageView>(
        findViewById(R.id.poster1),
        findViewById(R.id.poster2),
        findViewById(R.id.poster3),
        findViewById(R.id.poster4),
        findViewById(R.id.poster5)
    )

    private fun getCardViews() = listOf<CardView>(
        findViewById(R.id.card1),
        findViewById(R.id.card2),
        findViewById(R.id.card3),
        findViewById(R.id.card4),
        findViewById(R.id.card5)
    )

    private fun getTitleViews() = listOf<TextView>(
        findViewById(R.id.tv_title1),
        findViewById(R.id.tv_title2),
        findViewById(R.id.tv_title3),
        findViewById(R.id.tv_title4),
        findViewById(R.id.tv_title5)
    )

    override fun onDestroy() {
        super.onDestroy()
        // A null token removes every pending callback and message on this handler before the
        // player is released.
        handler.removeCallbacksAndMessages(null)
        player?.release()
    }

    private fun openTvPlayer(channel: LiveStream) {
        // Pauses local playback before handing off to the player screen; the launcher must already
        // be registered.
        player?.playWhenReady = false
        val intent = Intent(this, TvPlayerActivity::class.java).apply {
            putExtra("STREAM_ID", channel.streamId)
            putExtra("CHANNEL_NAME", channel.name)
        }
        tvPlayerLauncher.launch(intent)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // A null intent or a missing extra both give -1, which skips the switch.
        val incomingChannelId = intent?.getIntExtra("PLAY_CHANNEL_ID", -1) ?: -1
        if (incomingChannelId != -1) {
            // Needs allChannels to be initialized first; an id that matches no channel is silently
            // ignored.
            allChannels.find { it.streamId == incomingChannelId }?.let { channel ->
                activeTabId = R.id.tab_live
                showTvLayout()
                selectTab(findViewById<View>(R.id.tab_live))
                playChannel(channel)
            }
        }
    }

    @UnstableApi
    companion object {
        const val EXTRA_FORCE_FULL_CATALOG_SYNC = "extra_force_full_catalog_sync"
        private const val TAB_LOADING_DELAY_MS = 320L
        /**
         * Returned when no better identifier is found, and also rejected if an interface reports
         * it.
         */
        private const val DEFAULT_MAC = "02:00:00:00:00:00"

        fun getMacAddress(context: Context): String {
            // Tentativa 1 – interfaces físicas de rede (wlan0 / eth0)
            try {
                val interfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
                for (networkInterface in interfaces) {
                    // Only interfaces named wlan0 or eth0 are used, matched without regard to
                    // case.
                    if (!networkInterface.name.equals("wlan0", true) &&
                        !networkInterface.name.equals("eth0", true)
                    ) continue

                    val macBytes = networkInterface.hardwareAddress ?: continue
                    val sb = StringBuilder()
                    for (b in macBytes) {
                        // Each byte becomes two uppercase hex digits and a colon; a negative byte
                        // is formatted as unsigned, so -1 gives "FF:".
                        sb.append(String.format("%02X:", b))
                    }
                    // Drops the trailing colon, so six bytes give 17 characters.
                    if (sb.isNotEmpty()) sb.deleteCharAt(sb.length - 1)

                    val mac = sb.toString().uppercase()
                    // The first qualifying interface with a usable address wins, and the scan ends
                    // there.
                    if (mac != DEFAULT_MAC && mac.isNotEmpty()) {
                        return mac
                    }
                }
            } catch (_: Exception) {
                // ignora e cai para a tentativa seguinte
            }

            // Tentativa 2 – Android ID formatado como MAC

            return try {
                val androidId = Settings.Secure.getString(
                    context.contentResolver,
                    Settings.Secure.ANDROID_ID
                )
                // This return leaves the whole function, not just the try expression.
                if (androidId.isNullOrEmpty()) return DEFAULT_MAC
                // Removes non-hex characters, uppercases, pads to 12 and keeps the last 12, then
                // groups into pairs. For example, "ab12" becomes "AB1200000000" and then
                // "AB:12:00:00:00:00". A 16-digit id keeps only its last 12 digits.
                androidId
                    .replace(Regex("[^A-Fa-f0-9]"), "")
                    .uppercase()
                    .let { clean ->
                        val padded = clean.padEnd(12, '0').takeLast(12)
                        padded.chunked(2).joinToString(":")
                    }
            } catch (_: Exception) {
                // Any failure reading the Android ID also falls back to the default.
                DEFAULT_MAC
            }
        }
    }
}
