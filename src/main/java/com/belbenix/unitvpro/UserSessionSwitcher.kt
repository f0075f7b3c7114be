package com.belbenix.unitvpro

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity

/**
 * تبديل الحساب: يكتب الحساب الجديد في XTREAM_PREFS ويمسح ذاكرة الجلسة المحلية،
 * ثم يعيد تشغيل الشاشة الرئيسية كاملة مع طلب مزامنة كاملة للكتالوج.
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
