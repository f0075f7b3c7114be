package com.belbenix.unitvpro

import android.content.Context
import android.content.Intent
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide

class MainActivity : AppCompatActivity() {

    private lateinit var notificationBadge: View

    var dns: String = ""
    var user: String = ""
    var pass: String = ""
    val repository: DataRepository = UnitVApp.instance.repository

    private fun migrateLegacySessionToProfilesIfNeeded(dns: String, user: String, pass: String) {
        val mode = getSharedPreferences("XTREAM_PREFS", MODE_PRIVATE).getString("LOGIN_MODE", "USER")
            ?: "USER"
        val key = accountStableKey(dns.trimEnd(*charArrayOf()), user, pass, mode)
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
        val currentKey = accountStableKey(dns.trimEnd(*charArrayOf()), user, pass, mode)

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
            requestFocusFirstSelectableTile(rvProfiles)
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

}
