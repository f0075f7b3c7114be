/*
 * Drives the search, history and favourites, and settings screens under Robolectric, clicking
 * views and checking the result counts, started intents, toasts and stored preferences that
 * follow. Queries are typed through the on-screen keyboard grid, and result counts are polled with
 * waitUntil rather than asserted at once. RecyclerView rows are bound by hand with item() before
 * they are clicked. Each test starts from StubTest's reset, so the account and the catalogue must
 * be saved before the activity is launched.
 */
package com.belbenix.unitvpro

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.GridLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Jobs 16 to 18: search, history and favourites, settings. */
class ScreensJobsTest : StubTest() {

    /**
     * Clicks the first keyboard child whose text equals the label. first throws if no key matches,
     * so labels such as "Search" must match the key text exactly.
     */
    private fun SearchActivity.press(label: String) {
        val keys = findViewById<GridLayout>(R.id.keyboard_grid)
        (0 until keys.childCount).map { keys.getChildAt(it) }.first { (it as? TextView)?.text == label }.performClick()
    }

    /**
     * One key press per character, so "GLOBO" is five clicks, and every character must exist as a
     * key.
     */
    private fun SearchActivity.type(text: String) = text.forEach { press(it.toString()) }

    /**
     * Saves the account and fills the catalogue before launching, so both exist when the activity
     * is created.
     */
    private fun launchSearch(): SearchActivity {
        saveAccount()
        loadCatalog()
        return launch(SearchActivity::class.java)
    }

    @Test
    fun searchFindsLiveMoviesAndSeriesByNameAndOpensAResult() {
        val search = launchSearch()
        search.type("GLOBO")
        waitUntil { search.text(R.id.tv_total_results) == "Total: 2" }
        search.press("Search")
        search.findViewById<EditText>(R.id.et_search).setText("")
        search.type("ROTA")
        assertEquals("ROTA", search.text(R.id.et_search))
        waitUntil { search.text(R.id.tv_total_results) == "Total: 1" }
        search.findViewById<RecyclerView>(R.id.rv_search_results).item(0).performClick()
        // Takes the next started intent from the shadow. The !! fails the test if the click
        // started nothing.
        val opened = search.started()!!
        assertEquals(MovieDetailsActivity::class.java.name, opened.target())
        assertEquals(201, opened.getIntExtra("STREAM_ID", -1))
    }

    @Test
    fun searchLeavesAdultItemsOutAndShowsNothingForABlankQuery() {
        val search = launchSearch()
        search.type("ADULT")
        // Zero results for "ADULT" means adult items are filtered out of search.
        waitUntil { search.text(R.id.tv_total_results) == "Total: 0" }
        search.findViewById<View>(R.id.btn_refresh).performClick()
        waitUntil { search.findViewById<RecyclerView>(R.id.rv_search_results).adapter!!.itemCount == 0 }
        assertEquals("", search.text(R.id.et_search))
    }

    @Test
    fun historyListsTheAccountsItemsOpensThemAndClears() {
        saveAccount()
        // Two history entries and one favourite. The favourite must not count towards "Total 2".
        HistoryManager.addToHistory(appContext, HistoryItem(201, "Rota Final", null, ContentType.VOD, "mp4", "10"))
        HistoryManager.addToHistory(appContext, HistoryItem(102, "Globo SP", null, ContentType.LIVE, categoryId = "1"))
        HistoryManager.toggleFavorite(appContext, HistoryItem(301, "Cidade Partida", null, ContentType.SERIES))
        val history = launch(HistoryActivity::class.java)
        assertEquals("Total 2", history.text(R.id.tv_total_count))
        val grid = history.findViewById<RecyclerView>(R.id.rv_history_content)
        // Row 0 is the live item, which was added last, so history is expected newest first. Live
        // rows carry PLAY_CHANNEL_ID, and the VOD row in row 1 carries its container.
        grid.item(0).performClick()
        assertEquals(102, history.started()!!.getIntExtra("PLAY_CHANNEL_ID", -1))
        grid.item(1).performClick()
        assertEquals("mp4", history.started()!!.getStringExtra("CONTAINER"))

        history.findViewById<View>(R.id.btn_side_favorites).performClick()
        assertEquals("Meus Favoritos", history.text(R.id.tv_page_title))
        // The same grid now shows favourites, so row 0 binds the series item.
        grid.item(0).performClick()
        assertEquals(301, history.started()!!.getIntExtra("SERIES_ID", -1))

        // Switches back to history so the clear acts on history, not favourites.
        history.findViewById<View>(R.id.btn_side_history).performClick()
        history.findViewById<View>(R.id.btn_clear).performClick()
        assertEquals("Total 0", history.text(R.id.tv_total_count))
    }

    /**
     * Opens the dialog, fills the first two fields as the old and new PIN, and confirms. It then
     * idles the main looper so the toast and preference write from the click land before the
     * caller asserts.
     */
    private fun changePin(settings: SettingsActivity, old: String, new: String) {
        settings.findViewById<View>(R.id.btn_change_password).performClick()
        val dialog = latestDialog() as AlertDialog
        val fields = allEditTexts(dialog.window!!.decorView)
        fields[0].setText(old)
        fields[1].setText(new)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Collects the EditTexts depth-first in child order; that order decides which field takes the
     * old PIN and which the new one.
     */
    private fun allEditTexts(view: View): List<EditText> = when (view) {
        is EditText -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { allEditTexts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun settingsChangeThePinAfterCheckingTheOldOneAndShowTheVersion() {
        val settings = launch(SettingsActivity::class.java)
        assertEquals("1.0", settings.text(R.id.tv_version_code))
        // A lambda, so each call rereads the preferences and sees the latest write.
        val pin = { appContext.getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE).getString("ADULT_PASS", null) }

        // A wrong old PIN is rejected. "0000" is accepted as the old PIN while ADULT_PASS is still
        // null. A two-digit new PIN is rejected and nothing is stored, and only the third attempt
        // writes "2468".
        changePin(settings, "1111", "2468")
        assertEquals("Senha atual incorreta.", latestToast())
        changePin(settings, "0000", "12")
        assertEquals("A nova senha deve ter pelo menos 4 dígitos.", latestToast())
        assertEquals(null, pin())
        changePin(settings, "0000", "2468")
        assertEquals("2468", pin())

        settings.findViewById<View>(R.id.btn_check_updates).performClick()
        assertEquals("Seu aplicativo já está na versão mais recente.", latestToast())
        settings.findViewById<View>(R.id.btn_clear_cache).performClick()
        assertEquals("Cache limpo com sucesso!", latestToast())
    }
}
