package com.belbenix.unitvpro

import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class LoginJobsTest : StubTest() {
    private fun launchLogin(): LoginActivity {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        waitUntil { UnitVApp.instance.dnsManager.getCurrentDns() != null }
        return login
    }

    @Test
    fun userLoginFallsBackToTheSecondServerSyncsAndOpensHome() {
        val login = launchLogin()
        login.findViewById<EditText>(R.id.et_user).setText("demo")
        login.findViewById<EditText>(R.id.et_password).setText("demo123")
        login.findViewById<View>(R.id.btn_login).performClick()
        waitUntil(60) { shadowOf(login).nextStartedActivity?.component?.className == MainActivity::class.java.name }
        val prefs = login.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE)
        assertEquals(Stub.xtream, prefs.getString("DNS", null))
        assertEquals(listOf("Globo", "Esportes", "Adultos"), DataHolder.liveCategories.map { it.categoryName })
        assertEquals(5, DataHolder.allMovies.size)
        assertEquals("demo", UserProfilesStore.getAll(login).single().user)
    }
}
