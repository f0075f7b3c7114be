/*
 * Drives MainActivity and the category screens it opens under Robolectric against the stub panel,
 * then checks views, started intents, dialogs, toasts and stored preferences. Most tests start
 * from launchHome, which prepares the account and catalogue and waits for the channel list before
 * returning. When a screen starts another, the test takes the started intent and builds the target
 * activity from it to carry on. PIN and password answers go through enterPin and confirmPassword,
 * which act on the newest dialog, so each must run right after the click that opens that dialog.
 * Some tests clear the stub's request log first, so stubAsked only sees what the next action
 * sends.
 */
package com.belbenix.unitvpro

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Jobs 6 to 11, 19 and 20: Home's tabs, live TV, PIN, account and session upkeep. */
class HomeJobsTest : StubTest() {

    /**
     * Saves an account and loads the catalogue before launching, so Home starts with data. It
     * returns only once the channel RecyclerView has an adapter, because callers index into that
     * list straight away.
     */
    private fun launchHome(): MainActivity {
        saveAccount()
        loadCatalog()
        val home = launch(MainActivity::class.java)
        waitUntil { home.findViewById<RecyclerView>(R.id.rv_channels).adapter != null }
        return home
    }

    /**
     * Returns performClick's result, which every caller here ignores.
     */
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    private fun Activity.rv(id: Int) = findViewById<RecyclerView>(id)

    @Test
    fun liveTvListsCategoriesAutoplaysWithEpgAndPlaysATappedChannel() {
        val home = launchHome()
        val categories = home.rv(R.id.rv_categories)
        // The first row is the Favoritos entry, so the count includes it next to the catalogue's
        // categories.
        assertEquals(5, categories.adapter!!.itemCount)
        assertEquals("Favoritos ⭐", categories.item(0).findViewById<TextView>(R.id.tv_category_name).text)
        assertEquals("Globo", home.text(R.id.tv_selected_category))
        // Autoplay is observed from the stub side: the wait ends once stream 102's path has been
        // requested, and only then is the EPG text checked.
        waitUntil { stubAsked("/live/demo/demo123/102.ts") }
        waitUntil { home.text(R.id.tv_current_program) == "Jornal da Manhã" }
        // Only the "HH:MM - HH:MM" shape is checked, not the times themselves, so the assertion
        // does not depend on the clock.
        assertTrue(home.text(R.id.tv_program_time).matches(Regex("\\d\\d:\\d\\d - \\d\\d:\\d\\d")))
        // Autoplay also writes history: the first history entry is channel 102.
        assertEquals(102, HistoryManager.getHistory(home).first().id)

        // Tapping the second row (index 1) switches playback. The stub request for 103 and the
        // channel name both confirm the switch.
        home.rv(R.id.rv_channels).item(1).performClick()
        waitUntil { stubAsked("/live/demo/demo123/103.ts") }
        assertEquals("Globo RJ", home.text(R.id.tv_channel_name))
    }

    @Test
    fun channelStarTogglesAFavouriteThatTheFavoritosCategoryLists() {
        val home = launchHome()
        // The star on row 1 marks channel 103. FavoriteManager sees it at once, without a reload.
        home.rv(R.id.rv_channels).item(1).findViewById<ImageView>(R.id.iv_favorite).performClick()
        assertTrue(FavoriteManager.isFavorite(home, 103))
        // Opening the Favoritos category (row 0) then lists only that one channel.
        home.rv(R.id.rv_categories).item(0).performClick()
        val channels = home.rv(R.id.rv_channels)
        assertEquals(1, channels.adapter!!.itemCount)
        assertEquals("Globo RJ", channels.item(0).findViewById<TextView>(R.id.tv_channel_name).text)
    }

    /**
     * Puts pin[i] into the i-th of the four boxes of the newest dialog, then confirms. pin needs
     * at least four characters, or pin[i] throws.
     */
    private fun enterPin(pin: String) {
        val dialog = latestDialog()!!
        listOf(R.id.pin_1, R.id.pin_2, R.id.pin_3, R.id.pin_4).forEachIndexed { i, id ->
            dialog.findViewById<EditText>(id).setText(pin[i].toString())
        }
        dialog.findViewById<View>(R.id.btn_confirm).performClick()
    }

    @Test
    fun parentalPinFromSettingsOpensAdultContentAndAWrongOneIsRefused() {
        // ADULT_PASS is stored before launch, so "4321" is the PIN Home checks against.
        appContext.getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE).edit().putString("ADULT_PASS", "4321").commit()
        val home = launchHome()
        // btn_all does not open a screen directly. It opens the PIN dialog that enterPin answers.
        home.click(R.id.btn_all)
        enterPin("0000")
        assertEquals("Senha incorreta", latestToast())
        // After a wrong PIN the toast shows and no activity is started.
        assertEquals(null, home.started())
        enterPin("4321")
        val opened = home.started()
        // The correct PIN opens MovieCategoryActivity with CATEGORY_ID "-1". The screen built from
        // that intent then lists five movies.
        assertEquals(MovieCategoryActivity::class.java.name, opened.target())
        assertEquals("-1", opened!!.getStringExtra("CATEGORY_ID"))
        val all = Robolectric.buildActivity(MovieCategoryActivity::class.java, opened).setup().get()
        waitUntil { all.rv(R.id.rv_movie_list).adapter?.itemCount == 5 }

        // The kids category card asks for the same PIN. After it, the started screen lists a
        // single movie.
        home.click(R.id.tab_kids_container)
        home.click(R.id.card_kids_category)
        enterPin("4321")
        val games = Robolectric.buildActivity(MovieCategoryActivity::class.java, home.started()).setup().get()
        waitUntil { games.rv(R.id.rv_movie_list).adapter?.itemCount == 1 }
        assertEquals("Patrulha dos Bichos", games.rv(R.id.rv_movie_list).item(0).findViewById<TextView>(R.id.tv_name).text)
    }

    @Test
    fun moviesTabFillsBannerAndCinemaAndItsButtonsOpenMovieCategories() {
        val home = launchHome()
        home.click(R.id.tab_movies)
        assertEquals("ROTA FINAL", home.text(R.id.tv_banner_title))
        assertEquals("Noite de Estreia", home.text(R.id.tv_cinema1_title))
        // btn_2026 starts MovieCategoryActivity for category "10". That screen shows four side
        // categories and two movies, and tapping the second movie starts playback with STREAM_ID
        // 202.
        home.click(R.id.btn_2026)
        val intent = home.started()
        assertEquals("10", intent!!.getStringExtra("CATEGORY_ID"))

        val screen = Robolectric.buildActivity(MovieCategoryActivity::class.java, intent).setup().get()
        assertEquals(4, screen.rv(R.id.rv_movie_categories).adapter!!.itemCount)
        waitUntil { screen.rv(R.id.rv_movie_list).adapter?.itemCount == 2 }
        screen.rv(R.id.rv_movie_list).item(1).performClick()
        assertEquals(202, screen.started()!!.getIntExtra("STREAM_ID", -1))
        // Side row 1 narrows the list to one movie and sets the path to "Filmes > Cinema".
        screen.rv(R.id.rv_movie_categories).item(1).performClick()
        waitUntil { screen.rv(R.id.rv_movie_list).adapter?.itemCount == 1 }
        assertEquals("Filmes > Cinema", screen.text(R.id.tv_movie_category_path))
        // Side row 3 is gated: the path stays unchanged until the password dialog is answered.
        // This test stores no ADULT_PASS, and "0000" is accepted here.
        screen.rv(R.id.rv_movie_categories).item(3).performClick()
        assertEquals("Filmes > Cinema", screen.text(R.id.tv_movie_category_path))
        confirmPassword("0000")
        assertEquals("Filmes > Adultos XXX", screen.text(R.id.tv_movie_category_path))
    }

    @Test
    fun seriesTabShowsThreeCardsAndSeriesCategoriesListSeries() {
        val home = launchHome()
        home.click(R.id.tab_series)
        // The series cards fill in later, so the test waits for a title before clicking.
        waitUntil { home.text(R.id.tv_series_globoplay_title).isNotEmpty() }
        home.click(R.id.card_series_banner)
        val opened = home.started()!!
        // The banner shows the title in upper case while the intent carries SERIES_NAME as is, so
        // the test compares after uppercasing.
        assertEquals(home.text(R.id.tv_series_banner_title), opened.getStringExtra("SERIES_NAME")!!.uppercase())
        home.click(R.id.btn_series_genre)
        assertEquals(SeriesCategoryActivity::class.java.name, home.started().target())

        // Builds the intent by hand for category "20", named Netflix, instead of going through
        // Home.
        val intent = Intent(appContext, SeriesCategoryActivity::class.java)
            .putExtra("CATEGORY_ID", "20").putExtra("CATEGORY_NAME", "Netflix")
        val screen = Robolectric.buildActivity(SeriesCategoryActivity::class.java, intent).setup().get()
        waitUntil { screen.rv(R.id.rv_series_list).adapter?.itemCount == 1 }
        // Row 3 behaves as on the movie screen: the path changes only after the password is
        // confirmed.
        screen.rv(R.id.rv_series_categories_list).item(3).performClick()
        assertEquals("Séries > Netflix", screen.text(R.id.tv_series_category_path))
        confirmPassword("0000")
        assertEquals("Séries > Adultos", screen.text(R.id.tv_series_category_path))
        screen.click(R.id.btn_series_search)
        // The search button passes "series" as the search filter extra.
        assertEquals("series", screen.started()!!.getStringExtra(SearchActivity.EXTRA_FILTER))
    }

    @Test
    fun adultSeriesCategoryAsksForThePinBeforeListing() {
        saveAccount()
        loadCatalog()
        // Opens the adult category "23" directly. On create, the password dialog is already up and
        // the list has no adapter; it fills only after the password is confirmed.
        val intent = Intent(appContext, SeriesCategoryActivity::class.java)
            .putExtra("CATEGORY_ID", "23").putExtra("CATEGORY_NAME", "Adultos")
        val screen = Robolectric.buildActivity(SeriesCategoryActivity::class.java, intent).setup().get()
        assertEquals(View.VISIBLE, (latestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).visibility)
        assertEquals(null, screen.rv(R.id.rv_series_list).adapter)
        confirmPassword("0000")
        waitUntil { screen.rv(R.id.rv_series_list).adapter?.itemCount == 1 }
    }

    /** Types [password] into the open "Área Restrita" dialog and confirms it. */
    private fun confirmPassword(password: String) {
        // The password field is found by walking the dialog's content tree. Idling the main looper
        // afterwards runs the work the click posted, before the caller asserts.
        val dialog = latestDialog() as AlertDialog
        (dialog.findViewById<View>(android.R.id.content)!!.let { findEditText(it) })!!.setText(password)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Depth-first search that returns the first EditText met, or null if none. A null makes the !!
     * in confirmPassword throw.
     */
    private fun findEditText(view: View): EditText? = when (view) {
        is EditText -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findEditText(view.getChildAt(it)) }
        else -> null
    }

    @Test
    fun animeKidsHighlightsAndExploreTabsFillTheirCards() {
        val home = launchHome()
        // All five anime slots must fill. One of them must hold "Lâmina Celeste" and none may hold
        // "Série Adulta".
        home.click(R.id.tab_anime)
        val anime = listOf(R.id.tv_anime1_title, R.id.tv_anime2_title, R.id.tv_anime3_title, R.id.tv_anime4_title, R.id.tv_anime5_title)
        waitUntil { anime.all { home.text(it).isNotEmpty() } }
        assertTrue(anime.any { home.text(it) == "Lâmina Celeste" })
        assertFalse(anime.any { home.text(it) == "Série Adulta" })

        home.click(R.id.tab_kids_container)
        assertEquals("Patrulha dos Bichos", home.text(R.id.tv_kids_main_title))
        // header_kids starts KidsCategoryActivity, which lists one movie.
        home.click(R.id.header_kids)
        val kids = Robolectric.buildActivity(KidsCategoryActivity::class.java, home.started()).setup().get()
        assertEquals(1, kids.rv(R.id.rv_kids_movies).adapter!!.itemCount)

        home.click(R.id.tab_highlights)
        // The highlights tab puts these two titles in slots 1 and 2, in this order.
        assertEquals(listOf("Rota Final", "Céu Aberto"), listOf(home.text(R.id.tv_title1), home.text(R.id.tv_title2)))

        home.click(R.id.tab_explore)
        // Explore fills slots 4 and 5 with fixed labels. For slots 1 to 3, the test checks only
        // that the three titles differ and that "Filme Adulto" is not among them.
        waitUntil { home.text(R.id.tv_title4) == "Séries" }
        assertEquals("Adultos", home.text(R.id.tv_title5))
        val random = listOf(R.id.tv_title1, R.id.tv_title2, R.id.tv_title3).map { home.text(it) }
        assertEquals(3, random.toSet().size)
        assertFalse("Filme Adulto" in random)
    }

    @Test
    fun homeShowsThePanelMessageReloadsAndSwitchesProfile() {
        // A second profile, "bia", is saved before launch so the profile dialog has a tile to
        // switch to.
        UserProfilesStore.upsertAndSetActive(appContext, Stub.xtream, "bia", "9", "USER")
        val home = launchHome()
        // The badge appears once the panel message is fetched, and the messages dialog then shows
        // its text.
        waitUntil { home.findViewById<View>(R.id.notification_badge).visibility == View.VISIBLE }
        home.click(R.id.btn_messages)
        assertEquals("Manutenção programada no domingo às 3h.", latestDialog()!!.findViewById<TextView>(R.id.tv_dialog_message).text.toString())

        // Clearing the log makes the following wait see only the request the reload sends.
        Stub.server.requests.clear()
        home.click(R.id.iv_reload)
        // While the reload runs, the overlay is shown and the reload button is disabled.
        // Cancelling lifecycleScope stops that work before the profile steps.
        assertTrue(home.findViewById<View>(R.id.tab_loading_overlay).isShown)
        waitUntil { stubAsked("action=get_live_categories") }
        assertFalse(home.findViewById<View>(R.id.iv_reload).isEnabled)
        home.lifecycleScope.cancel()

        home.click(R.id.iv_profile)
        val profile = latestDialog()!!
        // The profile dialog shows the current user and the device MAC from
        // MainActivity.getMacAddress.
        assertEquals(USER, profile.findViewById<TextView>(R.id.tv_profile_user).text.toString())
        assertEquals(MainActivity.getMacAddress(home), profile.findViewById<TextView>(R.id.tv_profile_mac).text.toString())
        val tiles = profile.findViewById<RecyclerView>(R.id.rv_profiles)
        (0 until tiles.adapter!!.itemCount).map { tiles.item(it) }.single { it.contentDescription == "bia" }.performClick()
        // Switching profile restarts Home with the full-sync flag set, stores "bia" as USER and
        // marks DataHolder as not loaded.
        val restart = home.started()!!
        assertTrue(restart.getBooleanExtra(MainActivity.EXTRA_FORCE_FULL_CATALOG_SYNC, false))
        assertEquals("bia", appContext.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE).getString("USER", null))
        assertFalse(DataHolder.isDataLoaded)
    }

    @Test
    fun logoutFromTheProfileDialogClearsTheAccount() {
        val home = launchHome()
        home.click(R.id.iv_profile)
        latestDialog()!!.findViewById<View>(R.id.btn_logout).performClick()
        // Logout starts LoginActivity, removes USER and marks the data as not loaded.
        assertEquals(LoginActivity::class.java.name, home.started().target())
        assertEquals(null, appContext.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE).getString("USER", null))
        assertFalse(DataHolder.isDataLoaded)
    }

    @Test
    fun homeRestoresTheSameAccountsCatalogueFromDiskWithoutDownloading() {
        saveAccount()
        // Fills the disk cache from the network for this account, then empties memory and the
        // request log, so the later list can only come from disk.
        runBlocking { UnitVApp.instance.repository.forceRefreshAllDataFromNetwork(Stub.xtream, USER, PASS) { _, _ -> } }
        DataHolder.clearStreamingData()
        Stub.server.requests.clear()
        val home = launch(MainActivity::class.java)
        // Two channels appear without any get_live_streams request, and three live categories are
        // restored.
        waitUntil { home.rv(R.id.rv_channels).adapter?.itemCount == 2 }
        assertFalse(stubAsked("get_live_streams"))
        assertEquals(3, DataHolder.liveCategories.size)
    }

    @Test
    fun homeLogsOutAMacAccountThePanelNoLongerActivates() {
        // Saves a MAC-mode account without loading the catalogue. Home then sends the user to
        // LoginActivity and the stored DNS is removed.
        saveAccount(mode = "MAC")
        val home = launch(MainActivity::class.java)
        waitUntil { shadowOf(home).peekNextStartedActivity() != null }
        assertEquals(LoginActivity::class.java.name, home.started().target())
        assertEquals(null, appContext.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE).getString("DNS", null))
    }
}
