package com.belbenix.unitvpro

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@UnstableApi
class MainActivity : AppCompatActivity() {

    // Cache de dados
    private var cachedAnimeShowcase: List<SeriesStream>? = null
    private var animeShowcaseCacheKey: String? = null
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
    
    private val repository = UnitVApp.getInstance().repository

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
    private var categories: List<Category> = ArrayList()
    private var allChannels: List<LiveStream> = ArrayList()
    private var currentCategoryId = "0"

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
            ?: UnitVApp.getInstance().dnsManager.currentDns
        val macItems = data.flattenedMacCredentials(defaultDns)
        if (macItems.isNotEmpty()) {
            UserProfilesStore.syncMacProfilesWithCredentialItems(this, macItems)
            val myKey = accountStableKey(dns.trimEnd(*charArrayOf()), user, pass, "MAC")
            val panelKeys = macItems.map {
                accountStableKey(it.dns!!.trimEnd(*charArrayOf()), it.username!!, it.password!!, "MAC")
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
                        preloadStartupData(this@MainActivity)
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

    @UnstableApi
    companion object {
        const val EXTRA_FORCE_FULL_CATALOG_SYNC = "extra_force_full_catalog_sync"
        private const val TAB_LOADING_DELAY_MS = 320L
    }
}
