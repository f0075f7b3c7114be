/*
 * Drives the splash and login screens under Robolectric against the stub panel, and checks where
 * they navigate, what lands in XTREAM_PREFS and what DataHolder holds afterwards. launchLogin
 * returns only after the DNS manager has picked a current server, so login taps have somewhere to
 * go. MAC tests call the stub's activateMac partway through, switching the panel's answer while
 * the screen is still open. Tests on the login screen's extras read modal text and a WebView URL
 * that come from panel or DataHolder values.
 */
package com.belbenix.unitvpro

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.cancel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Jobs 1 to 5: splash, the three ways in, and the login screen's extras. */
class LoginJobsTest : StubTest() {

    /**
     * Login needs a chosen server, so this returns only once getCurrentDns is non-null.
     */
    private fun launchLogin(): LoginActivity {
        val login = launch(LoginActivity::class.java)
        waitUntil { UnitVApp.instance.dnsManager.getCurrentDns() != null }
        return login
    }

    private fun LoginActivity.typeAndLogin(user: String, pass: String) {
        findViewById<EditText>(R.id.et_user).setText(user)
        findViewById<EditText>(R.id.et_password).setText(pass)
        findViewById<View>(R.id.btn_login).performClick()
    }

    /**
     * Home opens only after the catalogue has synced (the DataHolder checks that follow depend on
     * it), so this wait is given 90 as its limit instead of the default.
     */
    private fun LoginActivity.waitForHome() = waitUntil(90) { started().target() == MainActivity::class.java.name }

    private val xtreamPrefs get() = appContext.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE)

    @Test
    fun splashShowsVersionAndPanelBrandingThenOpensLogin() {
        val splash = launch(SplashActivity::class.java)
        assertEquals("Versão: 1.0", splash.text(R.id.tv_version))
        val logo = splash.findViewById<ImageView>(R.id.splash_logo)
        // The logo comes from the panel's branding. Its arrival is detected when the first pixel
        // equals this colour.
        waitUntil { (logo.drawable as? BitmapDrawable)?.bitmap?.getPixel(0, 0) == Color.rgb(0, 150, 136) }
        // Advances the main looper by 4 s so the splash delay runs out and LoginActivity is
        // started.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS)
        assertEquals(LoginActivity::class.java.name, splash.started().target())
    }

    @Test
    fun screensClosedBeforeThePanelAnswersAreLeftAlone() {
        // Both screens are destroyed right after create, before the panel replies. The test passes
        // if the late answer, seen as appLogoUrl being set, and a further 1 s settle throw
        // nothing.
        Robolectric.buildActivity(SplashActivity::class.java).create().destroy()
        Robolectric.buildActivity(LoginActivity::class.java).create().destroy()
        waitUntil { DataHolder.appLogoUrl != null }
        settle(1000)
    }

    @Test
    fun userLoginFallsBackToTheSecondServerSyncsAndOpensHome() {
        val login = launchLogin()
        login.typeAndLogin(USER, PASS)
        login.waitForHome()
        // After login, the stored DNS is the stub's xtream address and DataHolder holds the synced
        // catalogue.
        assertEquals(Stub.xtream, xtreamPrefs.getString("DNS", null))
        assertEquals(listOf("Globo", "Esportes", "Adultos"), DataHolder.liveCategories.map { it.categoryName })
        assertEquals(5, DataHolder.allMovies.size)
        assertEquals(4, DataHolder.allSeries.size)
        // Exactly one profile is saved, for USER.
        assertEquals(USER, UserProfilesStore.getAll(login).single().user)
    }

    @Test
    fun wrongPasswordFailsOnEveryServerAndBlankFieldsDoNothing() {
        val login = launchLogin()
        // A blank password sends no request to player_api.php.
        login.typeAndLogin(USER, "")
        assertFalse(stubAsked("/player_api.php"))
        // A wrong password ends with the all-servers-failed toast, leaves the form visible and
        // stores no USER.
        login.typeAndLogin(USER, "errada")
        waitUntil { latestToast() == "Falha na conexão com todos os servidores." }
        assertTrue(stubAsked("/player_api.php?username=demo&password=errada"))
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.layout_user_login).visibility)
        assertEquals(null, xtreamPrefs.getString("USER", null))
    }

    @Test
    fun macLoginRegistersTheDeviceThenLogsInOnceThePanelActivatesIt() {
        val login = launchLogin()
        val mac = MainActivity.getMacAddress(login)
        // Switching mode fills et_mac with this device's MAC.
        login.findViewById<View>(R.id.btn_switch_mode).performClick()
        assertEquals(mac, login.text(R.id.et_mac))
        login.findViewById<View>(R.id.btn_login).performClick()
        // The first tap registers the MAC through check_mac and shows the waiting toast.
        waitUntil { latestToast() == "MAC registrado! Aguarde ativação no painel." }
        assertTrue(stubAsked("/panel/check_mac.php?mac="))

        // Once the stub activates the MAC, the screen reaches Home without the test tapping again.
        Stub.server.activateMac(mac, USER, PASS)
        login.waitForHome()
        // LOGIN_MODE is stored as MAC, and the saved profile records both the mode and the stub
        // DNS.
        assertEquals("MAC", xtreamPrefs.getString("LOGIN_MODE", null))
        val profile = UserProfilesStore.getAll(login).single()
        assertEquals(listOf("MAC", Stub.xtream), listOf(profile.loginMode, profile.dns))
    }

    @Test
    fun macLoginTappedWhileTheAutoCheckIsAskingLogsInOnce() {
        val login = launchLogin()
        // The MAC is active before the mode switch. The 5 s idle lets an automatic check start,
        // and the tap then races it. After two check_mac requests and a login request, the 1 s
        // settle and scope cancel end all further work, and the login must have been sent exactly
        // once.
        Stub.server.activateMac(MainActivity.getMacAddress(login), USER, PASS)
        login.findViewById<View>(R.id.btn_switch_mode).performClick()
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
        login.findViewById<View>(R.id.btn_login).performClick()
        val loginRequest = "/player_api.php?username=$USER&password=$PASS"
        waitUntil { Stub.server.requests.toList().count { "check_mac" in it } == 2 && loginRequest in Stub.server.requests }
        settle(1000)
        login.lifecycleScope.cancel()
        assertEquals(1, Stub.server.requests.toList().count { it == loginRequest })
    }

    @Test
    fun savedProfilesDialogLogsInWithThePickedProfile() {
        // A profile is stored beforehand, so the saved-profiles dialog lists it and tapping it
        // logs in.
        UserProfilesStore.upsertAndSetActive(appContext, Stub.xtream, USER, PASS, "USER")
        val login = launchLogin()
        login.findViewById<View>(R.id.btn_my_profiles).performClick()
        val profiles = latestDialog()!!.findViewById<RecyclerView>(R.id.rv_netflix_profiles)
        assertEquals(1, profiles.adapter!!.itemCount)
        profiles.item(0).performClick()
        login.waitForHome()
        assertEquals(USER, xtreamPrefs.getString("USER", null))
    }

    @Test
    fun savedCredentialsLogInAfterASecond() {
        saveAccount()
        val login = launchLogin()
        // No login request is sent in the first 0.5 s, yet Home opens later without any tap.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        assertFalse(stubAsked("/player_api.php"))
        login.waitForHome()
    }

    @Test
    fun savedMacCredentialsTheDeviceNoLongerHasAreCleared() {
        // Saved MAC credentials lead to a new registration toast, an empty user field and no
        // player_api request.
        saveAccount(mode = "MAC")
        val login = launchLogin()
        waitUntil { latestToast() == "MAC registrado! Aguarde ativação no painel." }
        assertEquals("", login.text(R.id.et_user))
        assertFalse(stubAsked("/player_api.php"))
    }

    @Test
    fun loginScreenShowsTmdbPanelModalsAndEvents() {
        val login = launchLogin()
        // The banner waits for the TMDB title, and the highlights list holds two entries.
        waitUntil { login.text(R.id.tv_movie_title) == "Horizonte Perdido" }
        assertEquals(2, login.findViewById<RecyclerView>(R.id.rv_highlights_login).adapter!!.itemCount)

        // The banner opens the synopsis modal, and the support and news cards share the generic
        // modal with different titles.
        login.findViewById<View>(R.id.card_banner_login).performClick()
        assertTrue(login.findViewById<View>(R.id.modal_synopsis_login).isShown)
        assertEquals("Uma expedição some no deserto.", login.text(R.id.tv_modal_overview_login))

        login.findViewById<View>(R.id.card_support_login).performClick()
        assertEquals("Suporte WhatsApp", login.text(R.id.tv_generic_title_login))
        login.findViewById<View>(R.id.btn_close_generic_login).performClick()
        login.findViewById<View>(R.id.card_news_login).performClick()
        assertEquals("Novidades e Promoções", login.text(R.id.tv_generic_title_login))

        // The events card opens a WebView at the panel's eventos.html under the stub's xtream
        // address.
        login.findViewById<View>(R.id.card_events_login).performClick()
        assertTrue(login.findViewById<View>(R.id.modal_webview_events).isShown)
        val events = shadowOf(login.findViewById<WebView>(R.id.wv_events_login)).lastLoadedUrl
        assertEquals("${Stub.xtream}/panel/eventos.html", events)
    }

    @Test
    fun loginScreenExtrasSayWhenThePanelGaveNone() {
        val login = launchLogin()
        // Clearing these three DataHolder fields after launch makes each card show a toast instead
        // of a modal.
        DataHolder.supportWhatsapp = null
        DataHolder.newsBannerUrl = null
        DataHolder.eventsUrl = null
        login.findViewById<View>(R.id.card_support_login).performClick()
        assertEquals("Suporte indisponível no momento", latestToast())
        login.findViewById<View>(R.id.card_news_login).performClick()
        assertEquals("Nenhuma novidade no momento", latestToast())
        login.findViewById<View>(R.id.card_events_login).performClick()
        assertEquals("Programação de eventos indisponível", latestToast())
    }
}
