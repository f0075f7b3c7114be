package com.belbenix.unitvpro

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.bumptech.glide.Glide

class SplashActivity : AppCompatActivity() {

    // Usando propriedade direta em vez de lateinit
    private val repository: DataRepository = UnitVApp.instance.repository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_splash)

        displayAppVersion()
        // Runs once with whatever DataHolder already holds, so the splash never waits on the
        // network to show something.
        applyDynamicBranding() // Aplica o branding com os valores atuais

        // Asynchronous; a null config leaves the current branding untouched.
        fetchPanelConfig()

        // Login opens after 4000 ms whether or not the config answer has arrived.
        Handler(Looper.getMainLooper()).postDelayed({
            val intent = Intent(this, LoginActivity::class.java)
            startActivity(intent)
            finish()
        }, 4000)
    }

    private fun displayAppVersion() {
        try {
            val pInfo: PackageInfo = packageManager.getPackageInfo(packageName, 0)
            val version = pInfo.versionName
            findViewById<TextView>(R.id.tv_version).text = "Versão: $version"
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
    }

    private fun fetchPanelConfig() {
        repository.getPanelConfig { config ->
            config?.let {
                // Blank strings become null so applyDynamicBranding falls back to the bundled
                // images.
                DataHolder.appLogoUrl = if (config.app_logo.isNullOrEmpty()) null else config.app_logo
                DataHolder.appBackgroundUrl = if (config.app_background.isNullOrEmpty()) null else config.app_background
                // After the 4 s hand-off the screen may be gone, and Glide refuses a destroyed
                // activity.
                runOnUiThread { if (!isDestroyed) applyDynamicBranding() }
            }
        }
    }

    private fun applyDynamicBranding() {
        val ivBg = findViewById<ImageView>(R.id.splash_bg)
        val ivLogo = findViewById<ImageView>(R.id.splash_logo)

        // Carrega o fundo
        val bgUrl = DataHolder.appBackgroundUrl
        if (!bgUrl.isNullOrEmpty()) {
            Glide.with(this).load(bgUrl).centerCrop().into(ivBg)
        } else {
            // Garante que o fundo padrão seja mostrado se a URL for nula
            ivBg.setImageResource(R.drawable.bg_main)
        }

        // Carrega o logo
        val logoUrl = DataHolder.appLogoUrl
        if (!logoUrl.isNullOrEmpty()) {
            // The logo is made visible on both paths, since the layout may start it hidden.
            ivLogo.visibility = View.VISIBLE
            Glide.with(this).load(logoUrl).into(ivLogo)
        } else {
            // Garante que o logo padrão seja mostrado se a URL for nula
            ivLogo.visibility = View.VISIBLE
            ivLogo.setImageResource(R.drawable.uni_logo)
        }
    }
}
