package com.belbenix.unitvpro

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity

/**
 * Troca de conta: grava a nova conta em XTREAM_PREFS e limpa o cache local da sessão,
 * depois reabre a tela principal do zero pedindo a sincronização completa do catálogo.
 */
object UserSessionSwitcher {

    fun switchToProfile(activity: AppCompatActivity, profile: SavedUserProfile) {
        val app = activity.applicationContext
        UserProfilesStore.applyProfileToXtreamPrefs(app, profile)
        UnitVApp.instance.dnsManager.clear()
        UnitVApp.instance.repository.clearLocalSessionCache(app)
        val intent = Intent(activity, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        }
        intent.putExtra(MainActivity.EXTRA_FORCE_FULL_CATALOG_SYNC, true)
        activity.startActivity(intent)
        activity.finishAffinity()
    }
}
