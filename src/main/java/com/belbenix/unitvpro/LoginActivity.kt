/*
 * Runs a login screen with two modes, username/password and device MAC, while a rotating movie
 * banner, support and news modals and an events web page fill the rest of the screen. onCreate
 * restores the saved mode and credentials, starts the movie and panel-config fetches, and after 1
 * s auto-logins if a saved account exists. Every login path ends in performLogin, which walks the
 * DNS list through dnsManager. On an "Active" status it saves the account, preloads all data and
 * hands off to MainActivity. isAuthenticating keeps two logins from running at once, and isMacMode
 * decides both the visible form and the mode that gets saved. Two main-looper handlers drive an 8
 * s banner rotation and a 10 s MAC status poll.
 */
package com.belbenix.unitvpro

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.net.Uri
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import kotlinx.coroutines.launch
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class LoginActivity : AppCompatActivity() {

    // Substitua a chave padrão se possível
    private val TMDB_API_KEY = "" 
    
    /**
     * Both are read from the application singleton when the activity object is constructed, so
     * they are shared with the rest of the app rather than owned here.
     */
    private val repository = UnitVApp.instance.repository
    private val dnsManager = UnitVApp.instance.dnsManager
    
    private lateinit var rvHighlights: RecyclerView
    private lateinit var modalSynopsis: View
    private lateinit var tvModalTitle: TextView
    private lateinit var tvModalOverview: TextView
    private lateinit var modalGeneric: View
    private lateinit var tvGenericTitle: TextView
    private lateinit var ivGenericContent: ImageView
    private lateinit var tvGenericInfo: TextView
    private lateinit var modalWebView: View
    private lateinit var webViewEvents: WebView
    
    private lateinit var progress: ProgressBar
    private lateinit var tvLoadingInfo: TextView
    
    /**
     * Index of the next movie the banner will show. It only grows and is always used modulo
     * movieList.size.
     */
    private var currentMovieIndex = 0
    private var movieList: List<TmdbMovie> = emptyList()
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set to true by performLogin and performMacLogin and cleared only in resetLoginState. After a
     * successful login it stays true until the activity finishes.
     */
    private var isAuthenticating = false // Prevenção de login duplo
    
    private var isMacMode = false
    /**
     * Counts performLogin attempts in the current chain and is compared with
     * dnsManager.getDnsCount() to stop fallback. Every fresh login chain resets it to 0 first.
     */
    private var triedDnsCount = 0
    /**
     * Kept so onBackPressed can dismiss the profiles dialog. It is set back to null by the
     * dialog's dismiss listener.
     */
    private var savedProfilesDialog: AlertDialog? = null

    /**
     * Shows one movie, then re-posts itself every 8000 ms. It is posted once, when movies arrive,
     * and cleared in onDestroy.
     */
    private val bannerRunnable = object : Runnable {
        override fun run() {
            updateBanner()
            handler.postDelayed(this, 8000)
        }
    }
    /**
     * A separate handler, so the poll can be started and stopped without touching the banner.
     * onDestroy therefore has to stop it on its own.
     */
    private val autoCheckHandler = Handler(Looper.getMainLooper())
    /**
     * Polls the panel every 10000 ms. A tick that falls during a login is skipped, but the
     * runnable still re-posts itself.
     */
    private val autoCheckRunnable = object : Runnable {
        override fun run() {
            if (isMacMode && !isAuthenticating) {
                checkMacStatusSilently(getMacAddress())
            }
            autoCheckHandler.postDelayed(this, 10000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        
        initViews()
        setupListeners()
        applyDynamicTheme() // Aplica o visual armazenado
        
        val prefs = getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE)
        val savedUser = prefs.getString("USER", "") ?: ""
        val savedPass = prefs.getString("PASS", "") ?: ""
        val savedDns = prefs.getString("DNS", "") ?: ""
        // A missing LOGIN_MODE counts as "USER", so only an explicit "MAC" turns on MAC mode.
        val savedMode = prefs.getString("LOGIN_MODE", "USER")
        
        isMacMode = (savedMode == "MAC")
        val userLayout = findViewById<View>(R.id.layout_user_login)
        val macLayout = findViewById<View>(R.id.layout_mac_login)
        val switchBtn = findViewById<Button>(R.id.btn_switch_mode)
        val loginBtn = findViewById<Button>(R.id.btn_login)
        val etMac = findViewById<EditText>(R.id.et_mac)
        // In MAC mode this also fills the MAC field and starts the status poll.
        updateUiMode(userLayout, macLayout, switchBtn, loginBtn, etMac)
        
        fetchTmdbMovies()
        fetchPanelConfig()
        
        findViewById<EditText>(R.id.et_user).setText(savedUser)
        findViewById<EditText>(R.id.et_password).setText(savedPass)
        // Runs after the fields are filled so the profiles button matches the stored profiles.
        setupSavedProfilesOnLogin()
        
        // Auto-login needs all three saved values. For example, a saved user and password with an
        // empty DNS leave the form waiting for the button. The 1000 ms delay is posted on the
        // banner handler, so onDestroy cancels it if the activity closes first.
        if (savedUser.isNotEmpty() && savedPass.isNotEmpty() && savedDns.isNotEmpty()) {
            handler.postDelayed({
                // A saved MAC account is checked against the panel first, which may reject it as
                // revoked or removed.
                if (savedMode == "MAC") {
                    tryAutoLoginAfterMacPanelCheck(savedDns, savedUser, savedPass)
                } else {
                    triedDnsCount = 0
                    performLogin(savedDns, savedUser, savedPass)
                }
            }, 1000)
        }
    }

    private fun initViews() {
        rvHighlights = findViewById(R.id.rv_highlights_login)
        rvHighlights.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        
        modalSynopsis = findViewById(R.id.modal_synopsis_login)
        tvModalTitle = findViewById(R.id.tv_modal_title_login)
        tvModalOverview = findViewById(R.id.tv_modal_overview_login)
        
        modalGeneric = findViewById(R.id.modal_generic_login)
        tvGenericTitle = findViewById(R.id.tv_generic_title_login)
        ivGenericContent = findViewById(R.id.iv_generic_content_login)
        tvGenericInfo = findViewById(R.id.tv_generic_info_login)
        
        modalWebView = findViewById(R.id.modal_webview_events)
        webViewEvents = findViewById(R.id.wv_events_login)
        // The events page gets JavaScript and DOM storage, a fit-to-width viewport and pinch zoom
        // without on-screen controls, while file and content access stay off.
        webViewEvents.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            setSupportMultipleWindows(false)
            javaScriptCanOpenWindowsAutomatically = true
            loadWithOverviewMode = true
            useWideViewPort = true
            builtInZoomControls = true
            displayZoomControls = false
            allowFileAccess = false
            allowContentAccess = false
            
            mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            blockNetworkImage = false
            blockNetworkLoads = false
            loadsImagesAutomatically = true
            
            // CookieManager is process-wide, and third-party cookies are enabled for this WebView
            // only.
            val cookieManager = CookieManager.getInstance()
            cookieManager.setAcceptCookie(true)
            cookieManager.setAcceptThirdPartyCookies(webViewEvents, true)

            cacheMode = android.webkit.WebSettings.LOAD_DEFAULT
            // A fixed desktop browser user agent replaces the WebView default.
            userAgentString = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/122.0.0.0 Safari/537.36"
        }
        
        // Links que não são HTTP são abertos em apps externos
        webViewEvents.webViewClient = object : android.webkit.WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                // http and https URLs return false, so the WebView loads them itself. Any other
                // scheme is handed to an external app.
                if (url != null && (url.startsWith("http") || url.startsWith("https"))) {
                    return false
                }
                try {
                    // Clearing component and selector leaves the URI alone to pick the target
                    // activity. A null url or a scheme with no handler throws inside the try,
                    // which returns false.
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    intent.addCategory(Intent.CATEGORY_BROWSABLE)
                    intent.component = null
                    intent.selector = null
                    startActivity(intent)
                    return true
                } catch (e: Exception) {
                    return false
                }
            }
        }
        
        webViewEvents.webChromeClient = WebChromeClient()
        webViewEvents.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        
        progress = findViewById(R.id.login_progress)
        // Built in code and appended below the progress bar. The cast requires that the bar's
        // parent is a LinearLayout.
        tvLoadingInfo = TextView(this).apply {
            setTextColor(Color.WHITE)
            textSize = 12f
            gravity = Gravity.CENTER
            setPadding(0, 10, 0, 0)
        }
        val layout = progress.parent as LinearLayout
        layout.addView(tvLoadingInfo)
    }

    private fun setupListeners() {
        findViewById<Button>(R.id.btn_close_modal_login).setOnClickListener { modalSynopsis.visibility = View.GONE }
        findViewById<Button>(R.id.btn_close_generic_login).setOnClickListener { modalGeneric.visibility = View.GONE }
        findViewById<Button>(R.id.btn_close_webview_events).setOnClickListener {
            // Loading a blank page first keeps the events page from running on while the modal is
            // hidden.
            webViewEvents.loadUrl("about:blank")
            modalWebView.visibility = View.GONE
        }

        findViewById<Button>(R.id.btn_switch_mode).setOnClickListener {
            // Toggling the mode also starts or stops the MAC poll through updateUiMode. The new
            // mode is saved at once so the next launch restores it.
            isMacMode = !isMacMode
            val userLayout = findViewById<View>(R.id.layout_user_login)
            val macLayout = findViewById<View>(R.id.layout_mac_login)
            val switchBtn = findViewById<Button>(R.id.btn_switch_mode)
            val loginBtn = findViewById<Button>(R.id.btn_login)
            val etMac = findViewById<EditText>(R.id.et_mac)
            updateUiMode(userLayout, macLayout, switchBtn, loginBtn, etMac)
            getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE).edit().putString("LOGIN_MODE", if(isMacMode) "MAC" else "USER").apply()
        }

        findViewById<Button>(R.id.btn_login).setOnClickListener {
            // Ignored while a login is running, so repeated presses start no second chain.
            if (isAuthenticating) return@setOnClickListener
            triedDnsCount = 0
            if (isMacMode) {
                performMacLogin(getMacAddress())
            } else {
                val user = findViewById<EditText>(R.id.et_user).text.toString().trim()
                val pass = findViewById<EditText>(R.id.et_password).text.toString().trim()
                val dns = dnsManager.getCurrentDns()
                // Se o DNS ainda não foi buscado, tenta buscar a configuração do painel
                if (dns == null) {
                    fetchPanelConfig()
                } else if (user.isNotEmpty() && pass.isNotEmpty()) {
                    performLogin(dns, user, pass)
                }
            }
        }

        // For example, once the banner has shown movie 3, currentMovieIndex is 4 and 4 - 1 picks
        // 3. Before the first update the index is 0, and maxOf keeps it at 0.
        findViewById<View>(R.id.card_banner_login).setOnClickListener { 
            // updateBanner já avançou o índice após exibir o filme atual
            if(movieList.isNotEmpty()) showMovieSynopsis(movieList[maxOf(currentMovieIndex - 1, 0) % movieList.size])
        }

        findViewById<View>(R.id.card_support_login).setOnClickListener { showSupportModal() }
        findViewById<View>(R.id.card_news_login).setOnClickListener { showNewsModal() }
        
        findViewById<View>(R.id.card_events_login).setOnClickListener {
            // The URL comes from DataHolder. Focus moves to the close button so a remote's D-pad
            // can leave the modal.
            val url = DataHolder.eventsUrl
            if (!url.isNullOrEmpty()) {
                webViewEvents.loadUrl(url)
                modalWebView.visibility = View.VISIBLE
                findViewById<Button>(R.id.btn_close_webview_events).requestFocus()
            } else {
                Toast.makeText(this, "Programação de eventos indisponível", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun showSupportModal() {
        val whatsapp = DataHolder.supportWhatsapp
        if (whatsapp.isNullOrEmpty()) {
            Toast.makeText(this, "Suporte indisponível no momento", Toast.LENGTH_SHORT).show()
            return
        }
        tvGenericTitle.text = "Suporte WhatsApp"
        tvGenericInfo.text = "Escaneie o QR Code ou clique abaixo para falar com o suporte"
        // The QR image is built by a remote QR service from a wa.me link. The number is put into
        // both URLs as it is, and tapping the image opens the same link.
        val qrUrl = "https://api.qrserver.com/v1/create-qr-code/?size=250x250&data=https://wa.me/$whatsapp"
        Glide.with(this).load(qrUrl).into(ivGenericContent)
        ivGenericContent.setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/$whatsapp")))
        }
        modalGeneric.visibility = View.VISIBLE
        findViewById<Button>(R.id.btn_close_generic_login).requestFocus()
    }

    private fun showNewsModal() {
        val banner = DataHolder.newsBannerUrl
        if (banner.isNullOrEmpty()) {
            Toast.makeText(this, "Nenhuma novidade no momento", Toast.LENGTH_SHORT).show()
            return
        }
        tvGenericTitle.text = "Novidades e Promoções"
        // Clears any text left in the shared generic modal from the support view.
        tvGenericInfo.text = "" // Garante texto vazio ao invés de nulo
        Glide.with(this).load(banner).transition(DrawableTransitionOptions.withCrossFade()).into(ivGenericContent)
        modalGeneric.visibility = View.VISIBLE
        findViewById<Button>(R.id.btn_close_generic_login).requestFocus()
    }

    private fun showMovieSynopsis(movie: TmdbMovie) {
        tvModalTitle.text = movie.title
        tvModalOverview.text = movie.overview
        modalSynopsis.visibility = View.VISIBLE
        findViewById<Button>(R.id.btn_close_modal_login).requestFocus()
    }

    /**
     * Called from onCreate, the mode switch and profile selection. MAC mode shows the device MAC
     * in et_mac and starts polling, and user mode stops polling.
     */
    private fun updateUiMode(userLayout: View, macLayout: View, switchBtn: Button, loginBtn: Button, etMac: EditText) {
        if (isMacMode) {
            userLayout.visibility = View.GONE
            macLayout.visibility = View.VISIBLE
            switchBtn.text = "Acessar via Usuário"
            loginBtn.text = "Solicitar Acesso"
            etMac.setText(getMacAddress())
            startAutoCheck()
        } else {
            userLayout.visibility = View.VISIBLE
            macLayout.visibility = View.GONE
            switchBtn.text = "Acessar via MAC"
            loginBtn.text = "Entrar"
            stopAutoCheck()
        }
    }

    private fun startAutoCheck() {
        // Removing first means repeated calls never stack several poll chains. The first check
        // comes 5000 ms later.
        autoCheckHandler.removeCallbacks(autoCheckRunnable)
        autoCheckHandler.postDelayed(autoCheckRunnable, 5000)
    }

    private fun stopAutoCheck() {
        autoCheckHandler.removeCallbacks(autoCheckRunnable)
    }

    private fun checkMacStatusSilently(mac: String) {
        // The callback thread isn't fixed here, so all UI work is posted with runOnUiThread.
        repository.checkMac(mac) { data ->
            runOnUiThread {
                // A null response, for example from a failed request, is ignored with no message.
                if (data == null) return@runOnUiThread
                // MAC ainda não ativo: apenas mescla as listas do painel nos perfis
                if (!data.active) {
                    mergeMacListsIntoProfiles(data, this, dnsManager.getCurrentDns())
                    return@runOnUiThread
                }
                // Merges first and then picks, so profiles always reflect the panel before a login
                // starts.
                val row = mergeMacPanelCredentialsAndPickLogin(data)
                // A login started meanwhile (button, auto-login, profile) is not started again.
                if (row != null && !isAuthenticating) {
                    stopAutoCheck()
                    triedDnsCount = 0
                    performLogin(row.first, row.second, row.third)
                }
            }
        }
    }

    /** Antes do auto-login por MAC: confirma no painel se este perfil ainda existe (ou se o MAC foi revogado). */
    private fun tryAutoLoginAfterMacPanelCheck(savedDns: String, savedUser: String, savedPass: String) {
        repository.checkMac(getMacAddress()) { data ->
            runOnUiThread {
                // A login started while the check was in flight wins, and this check then does
                // nothing.
                if (isAuthenticating) return@runOnUiThread
                if (data != null) mergeMacListsIntoProfiles(data, this, dnsManager.getCurrentDns())
                // A revoked MAC clears only the visible fields and not the saved prefs.
                if (data != null && !data.active) {
                    clearLoginFieldsAfterRevokedMac(data.message)
                    return@runOnUiThread
                }
                // A null response or an empty list of rows skips the membership test and logs in
                // with the saved account. The account is blocked only when the panel lists rows
                // and the saved key isn't among them.
                val validRows = data?.resolvedCredentialRows(dnsManager.getCurrentDns()) ?: emptyList()
                if (data != null && validRows.isNotEmpty()) {
                    val myKey = accountStableKey(savedDns, savedUser, savedPass, "MAC")
                    val allowed = validRows.map { accountStableKey(it.first, it.second, it.third, "MAC") }.toSet()
                    if (myKey !in allowed) {
                        UnitVApp.instance.repository.clearLocalSessionCache(this)
                        // Clearing all of XTREAM_PREFS also drops LOGIN_MODE, so the next launch
                        // starts in user mode with no auto-login.
                        getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE).edit().clear().apply()
                        Toast.makeText(this, "Esta lista foi removida no painel.", Toast.LENGTH_LONG).show()
                        findViewById<EditText>(R.id.et_user).text.clear()
                        findViewById<EditText>(R.id.et_password).text.clear()
                        setupSavedProfilesOnLogin()
                        return@runOnUiThread
                    }
                }
                triedDnsCount = 0
                performLogin(savedDns, savedUser, savedPass)
            }
        }
    }

    private fun clearLoginFieldsAfterRevokedMac(message: String?) {
        findViewById<EditText>(R.id.et_user).text.clear()
        findViewById<EditText>(R.id.et_password).text.clear()
        // Refreshes the profiles button, since the merge above may have changed the stored
        // profiles.
        setupSavedProfilesOnLogin()
        Toast.makeText(this, message ?: "MAC revogado ou removido no painel.", Toast.LENGTH_LONG).show()
    }

    /**
     * Escolhe (dns, user, pass) válidos. Se o login já salvo ainda está na lista, mantém o mesmo (evita pular para outro servidor).
     * Usado no login por MAC e nas checagens em background.
     */
    private fun pickMacCredentialRow(data: MacResponse): Triple<String, String, String>? {
        // Keys are compared through accountStableKey with mode "MAC". For example, with rows [A,
        // B] and B saved in MAC mode the result is B. If B was saved in USER mode, or is no longer
        // listed, the result is A, the first row.
        if (!data.active) return null
        val rows = data.resolvedCredentialRows(dnsManager.getCurrentDns())
        if (rows.isEmpty()) return null
        val prefs = getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE)
        // Prefs are read on each call, so a login saved moments earlier is respected.
        val savedMode = prefs.getString("LOGIN_MODE", null)
        val savedDns = prefs.getString("DNS", null)
        val savedUser = prefs.getString("USER", null)
        val savedPass = prefs.getString("PASS", null)
        if (savedMode == "MAC" && savedDns != null && savedUser != null && savedPass != null) {
            val savedKey = accountStableKey(savedDns, savedUser, savedPass, "MAC")
            val match = rows.firstOrNull { accountStableKey(it.first, it.second, it.third, "MAC") == savedKey }
            if (match != null) return match
        }
        return rows.first()
    }

    /** Persiste todas as listas MAC e devolve a credencial a usar no login. */
    private fun mergeMacPanelCredentialsAndPickLogin(data: MacResponse): Triple<String, String, String>? {
        mergeMacListsIntoProfiles(data, this, dnsManager.getCurrentDns())
        return pickMacCredentialRow(data)
    }

    /**
     * Polling runs only while the screen is in the foreground and in MAC mode.
     */
    override fun onResume() { super.onResume(); if (isMacMode) startAutoCheck() }
    override fun onPause() { super.onPause(); stopAutoCheck() }

    private fun fetchPanelConfig() {
        // A null config leaves DataHolder unchanged, so the current theme stays.
        repository.getPanelConfig { config ->
            if (config != null) {
                // Atualiza logo e fundo do app no DataHolder
                DataHolder.appLogoUrl = config.app_logo.takeIf { !it.isNullOrEmpty() }
                DataHolder.appBackgroundUrl = config.app_background.takeIf { !it.isNullOrEmpty() }
                
                applyDynamicTheme()
            }
        }
    }

    private fun applyDynamicTheme() {
        // Posted to the UI thread because it is also called from the panel callback. The
        // isDestroyed check keeps views and image loads away from a closed activity.
        runOnUiThread {
            if (isDestroyed) return@runOnUiThread
            val ivBg = findViewById<ImageView>(R.id.login_bg)
            val ivLogo = findViewById<ImageView>(R.id.login_logo)
            
            val bg = DataHolder.appBackgroundUrl
            if (!bg.isNullOrEmpty()) {
                Glide.with(this).load(bg).centerCrop().into(ivBg)
            } else {
                ivBg.setImageResource(R.drawable.bg_main)
            }
            
            val logo = DataHolder.appLogoUrl
            if (!logo.isNullOrEmpty()) {
                Glide.with(this).load(logo).into(ivLogo)
            } else {
                ivLogo.setImageResource(R.drawable.uni_logo)
            }
        }
    }

    /**
     * Sets isAuthenticating before the request, and it stays true when control passes to
     * performLogin. An active MAC with no usable rows says it is awaiting activation. An inactive
     * or null response shows the panel's message or a default one.
     */
    private fun performMacLogin(mac: String) {
        isAuthenticating = true
        progress.visibility = View.VISIBLE
        tvLoadingInfo.text = "Verificando MAC..."
        repository.checkMac(mac) { data ->
            runOnUiThread {
                // Lists are merged even when the MAC is inactive, so profiles stay in sync.
                if (data != null) mergeMacListsIntoProfiles(data, this, dnsManager.getCurrentDns())
                if (data != null && data.active) {
                    val row = pickMacCredentialRow(data)
                    if (row != null) {
                        stopAutoCheck()
                        triedDnsCount = 0
                        performLogin(row.first, row.second, row.third)
                    } else {
                        resetLoginState("MAC registrado! Aguarde ativação no painel.")
                    }
                } else {
                    resetLoginState(data?.message ?: "MAC solicitado com sucesso.")
                }
            }
        }
    }

    /**
     * Each call counts as one attempt. A failure retries with dnsManager's next DNS while attempts
     * are below getDnsCount(). For example, with 3 entries, attempts 1 and 2 fall back and attempt
     * 3 stops, since 3 < 3 is false. The retry runs inside the login callback.
     */
    private fun performLogin(dns: String, user: String, pass: String) {
        isAuthenticating = true
        triedDnsCount++
        
        // Feedback Visual Instantâneo
        runOnUiThread {
            progress.visibility = View.VISIBLE
            tvLoadingInfo.text = "Aguardando conexão com o servidor..."
            findViewById<View>(R.id.layout_user_login).visibility = View.GONE
            findViewById<View>(R.id.layout_mac_login).visibility = View.GONE
            findViewById<Button>(R.id.btn_switch_mode).visibility = View.GONE
        }

        repository.login(dns, user, pass) { res ->
            if (res?.userInfo?.status == "Active") {
                saveCredentials(dns, user, pass)
                preloadEverything(dns, user, pass)
            } else {
                // Thanks to the short-circuit, fallback() isn't called once the count is reached,
                // and a false return from it also ends the chain.
                val nextDns = if (triedDnsCount < dnsManager.getDnsCount() && dnsManager.fallback()) dnsManager.getCurrentDns() else null
                if (nextDns != null) {
                    performLogin(nextDns, user, pass)
                } else {
                    resetLoginState("Falha na conexão com todos os servidores.")
                }
            }
        }
    }

    private fun resetLoginState(msg: String) {
        // Cleared on the calling thread so a new login can start right away. The form for the
        // current mode is shown again.
        isAuthenticating = false
        runOnUiThread {
            progress.visibility = View.GONE
            tvLoadingInfo.text = ""
            findViewById<View>(R.id.layout_user_login).visibility = if(!isMacMode) View.VISIBLE else View.GONE
            findViewById<View>(R.id.layout_mac_login).visibility = if(isMacMode) View.VISIBLE else View.GONE
            findViewById<Button>(R.id.btn_switch_mode).visibility = View.VISIBLE
            Toast.makeText(this@LoginActivity, msg, Toast.LENGTH_LONG).show()
        }
    }

    private fun fetchTmdbMovies() {
        // The base URL can be overridden by a system property. Retrofit on Android delivers
        // callbacks on the main thread, so views are touched directly. Failures are ignored and
        // the banner stays empty.
        val retrofit = Retrofit.Builder().baseUrl(System.getProperty("unitv.tmdb.url", "https://api.themoviedb.org/3/")).addConverterFactory(GsonConverterFactory.create()).build()
        val api = retrofit.create(TmdbApiService::class.java)
        api.getNowPlaying(TMDB_API_KEY).enqueue(object : Callback<TmdbResponse> {
            override fun onResponse(call: Call<TmdbResponse>, response: Response<TmdbResponse>) {
                if (response.isSuccessful && !isDestroyed) {
                    movieList = response.body()?.results ?: emptyList()
                    if (movieList.isNotEmpty()) { 
                        // Posting at once shows the first movie immediately, then every 8 s.
                        handler.post(bannerRunnable)
                        rvHighlights.adapter = HighlightsAdapter(movieList) { showMovieSynopsis(it) }
                    }
                }
            }
            override fun onFailure(call: Call<TmdbResponse>, t: Throwable) {}
        })
    }

    private fun updateBanner() {
        if (movieList.isEmpty()) return
        // Shows the movie at the current index modulo the list size, then advances. For example,
        // with 20 movies an index of 21 shows movie 1.
        val movie = movieList[currentMovieIndex % movieList.size]
        val bannerImg = findViewById<ImageView>(R.id.banner_tmdb)
        val titleTxt = findViewById<TextView>(R.id.tv_movie_title)
        val overviewTxt = findViewById<TextView>(R.id.tv_movie_overview_banner)
        titleTxt.text = movie.title
        overviewTxt.text = movie.overview
        Glide.with(this).load("https://image.tmdb.org/t/p/w1280${movie.backdrop_path}")
            .transition(DrawableTransitionOptions.withCrossFade())
            .centerCrop()
            .into(bannerImg)
        currentMovieIndex++
    }

    /**
     * Clears the banner loop and any pending auto-login post. The poll sits on its own handler and
     * is stopped separately.
     */
    override fun onDestroy() { super.onDestroy(); handler.removeCallbacksAndMessages(null); stopAutoCheck() }

    private fun getMacAddress(): String {
        return MainActivity.getMacAddress(this)
    }

    /**
     * Becomes true once any progress callback reports a step below the total.
     */
    private var preloadReceivedPartial = false

    /**
     * Clears the previous session's cached data before loading, so the two sessions' data don't
     * mix. The coroutine belongs to the activity's lifecycleScope.
     */
    private fun preloadEverything(dns: String, user: String, pass: String) {
        preloadReceivedPartial = false
        
        // Limpa o cache da sessão anterior
        UnitVApp.instance.repository.clearLocalSessionCache(applicationContext)
        
        lifecycleScope.launch {
            // Carrega os dados em sequência, informando o progresso
            repository.preloadAllDataSequentially(dns, user, pass) { current, total ->
                runOnUiThread {
                    // Marca que houve progresso parcial
                    if (current < total) preloadReceivedPartial = true
                    
                    // Muda a cada passo concluído
                    tvLoadingInfo.text = when {
                        // Se chegou ao fim sem progresso parcial, mostra que está carregando os dados locais
                        current == total && total == 6 && !preloadReceivedPartial -> "Carregando dados salvos no dispositivo..."
                        else -> syncStageDescription(current)
                    }

                    // Using >= also ends on an overshoot. DataHolder is flagged before
                    // MainActivity starts, and finish() removes the login screen from the back
                    // stack.
                    if (current >= total) {
                        DataHolder.isDataLoaded = true
                        startActivity(Intent(this@LoginActivity, MainActivity::class.java))
                        finish()
                    }
                }
            }
        }
    }

    /**
     * Steps 1 to 6 map to the six preload stages, and any other value gets a generic label.
     */
    private fun syncStageDescription(current: Int): String {
        return when (current) {
            1 -> "Sincronizando categorias de canais ao vivo..."
            2 -> "Sincronizando categorias de filmes..."
            3 -> "Sincronizando categorias de séries..."
            4 -> "Baixando canais ao vivo e EPG..."
            5 -> "Baixando filmes..."
            6 -> "Baixando séries..."
            else -> "Sincronizando conteúdo..."
        }
    }

    private fun saveCredentials(dns: String, user: String, pass: String) {
        val prefs = getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE)
        prefs.edit().apply {
            // The saved mode is whatever isMacMode holds at the moment of success, and the edit is
            // applied asynchronously.
            putString("DNS", dns); putString("USER", user); putString("PASS", pass); putString("LOGIN_MODE", if(isMacMode) "MAC" else "USER").apply()
        }
        // Also records the account in the profiles store and marks it active.
        UserProfilesStore.upsertAndSetActive(this, dns, user, pass, if (isMacMode) "MAC" else "USER")
    }

    private fun setupSavedProfilesOnLogin() {
        // Called again after fields are cleared, and each call replaces the previous click
        // listener.
        val btn = findViewById<Button>(R.id.btn_my_profiles)
        refreshProfilesButton(btn)
        btn.setOnClickListener {
            if (isMacMode) {
                // Atualiza lista do painel antes de abrir o menu de perfis MAC
                repository.checkMac(getMacAddress()) { data ->
                    runOnUiThread {
                        if (data != null) mergeMacListsIntoProfiles(data, this, dnsManager.getCurrentDns())
                        val list = UserProfilesStore.getAll(this)
                        if (list.isEmpty()) {
                            Toast.makeText(this, "Nenhum perfil disponível ainda.", Toast.LENGTH_SHORT).show()
                        } else {
                            showSavedProfilesModal(list)
                        }
                    }
                }
            } else {
                val list = UserProfilesStore.getAll(this)
                // In user mode an empty list does nothing, since the button is hidden then anyway.
                if (list.isNotEmpty()) showSavedProfilesModal(list)
            }
        }
    }

    private fun refreshProfilesButton(btn: Button) {
        val hasSaved = UserProfilesStore.getAll(this).isNotEmpty()
        // Em usuário sem perfis ainda, mantém oculto; em MAC, mantém visível para permitir abrir após assumir lista do painel.
        btn.visibility = if (hasSaved || isMacMode) View.VISIBLE else View.GONE
    }

    private fun showSavedProfilesModal(profiles: List<SavedUserProfile>) {
        if (profiles.isEmpty()) return
        val dialogView = layoutInflater.inflate(R.layout.dialog_netflix_profiles, null)
        val dialog = AlertDialog.Builder(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen)
            .setView(dialogView)
            .create()
        savedProfilesDialog = dialog
        dialog.setOnDismissListener { savedProfilesDialog = null }
        // Tapping outside the card dismisses the dialog, and the card's empty listener keeps taps
        // on it from reaching the outer view.
        dialogView.setOnClickListener { dialog.dismiss() }
        dialogView.findViewById<View>(R.id.dialog_profiles_card).setOnClickListener { /* consome clique */ }

        val rv = dialogView.findViewById<RecyclerView>(R.id.rv_netflix_profiles)
        // A column every 84 dp, clamped to 2..6. For example, a width of 960 dp gives 11 and is
        // clamped to 6, 320 dp gives 3, and 140 dp gives 1 and is raised to 2.
        val spanCount = (resources.configuration.screenWidthDp / 84).coerceIn(2, 6)
        rv.layoutManager = GridLayoutManager(this, spanCount)
        rv.setHasFixedSize(false)
        rv.adapter = SavedProfilesAdapter(profiles, null) { profile ->
            if (isAuthenticating) return@SavedProfilesAdapter
            dialog.dismiss()
            triedDnsCount = 0
            // Takes the profile's own mode. In MAC mode updateUiMode restarts the poll, but the
            // poll skips ticks while this login runs.
            isMacMode = (profile.loginMode == "MAC")
            val userLayout = findViewById<View>(R.id.layout_user_login)
            val macLayout = findViewById<View>(R.id.layout_mac_login)
            val switchBtn = findViewById<Button>(R.id.btn_switch_mode)
            val loginBtn = findViewById<Button>(R.id.btn_login)
            val etMac = findViewById<EditText>(R.id.et_mac)
            updateUiMode(userLayout, macLayout, switchBtn, loginBtn, etMac)
            findViewById<EditText>(R.id.et_user).setText(profile.user)
            findViewById<EditText>(R.id.et_password).setText(profile.pass)
            // Limpa o cache da sessão antes de entrar com a nova lista
            UnitVApp.instance.repository.clearLocalSessionCache(this)
            performLogin(profile.dns, profile.user, profile.pass)
        }
        val close = dialogView.findViewById<ImageButton>(R.id.btn_close_profiles)
        close.setOnClickListener { dialog.dismiss() }
        dialog.show()
        rv.requestFocusFirstSelectableTile()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Each press closes one layer: the profiles dialog first, then the synopsis, generic and
        // events modals, where the events page first goes back through its history. Only with
        // nothing open does the default back action run.
        val p = savedProfilesDialog
        when {
            p != null && p.isShowing -> p.dismiss()
            modalSynopsis.visibility == View.VISIBLE -> modalSynopsis.visibility = View.GONE
            modalGeneric.visibility == View.VISIBLE -> modalGeneric.visibility = View.GONE
            modalWebView.visibility == View.VISIBLE -> {
                if (webViewEvents.canGoBack()) {
                    webViewEvents.goBack()
                } else {
                    webViewEvents.loadUrl("about:blank")
                    modalWebView.visibility = View.GONE
                }
            }
            else -> super.onBackPressed()
        }
    }

    /**
     * Shows posters from the w500 image path, and a tap passes the movie to the callback, here
     * showMovieSynopsis.
     */
    inner class HighlightsAdapter(private val movies: List<TmdbMovie>, private val onClick: (TmdbMovie) -> Unit) : RecyclerView.Adapter<HighlightsAdapter.ViewHolder>() {
        inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v) { val ivPoster = v.findViewById<ImageView>(R.id.iv_poster_item) }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_movie_poster_login, parent, false))
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val movie = movies[position]
            Glide.with(holder.itemView.context).load("https://image.tmdb.org/t/p/w500${movie.poster_path}").centerCrop().into(holder.ivPoster)
            holder.itemView.setOnClickListener { onClick(movie) }
        }
        override fun getItemCount() = movies.size
    }
}
