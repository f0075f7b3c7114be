/*
 * Tests DataRepository against DataHolder contents set directly, checking when category loads are
 * answered from memory and when the stub is asked. await turns the repository's callback loaders
 * into a returned list. The last test covers the disk cache: which account may restore it, and
 * what clearing the session removes.
 */
package com.belbenix.unitvpro

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** DataRepository's local category filters, their network fallbacks and the disk cache. */
class RepositoryRulesTest : StubTest() {

    private val repository get() = UnitVApp.instance.repository

    /**
     * Keeps whatever list the callback delivers and waits until it has arrived. If the loader
     * never calls back, waitUntil decides how the test ends.
     */
    private fun <T> await(load: ((List<T>) -> Unit) -> Unit): List<T> {
        var result: List<T>? = null
        load { result = it }
        waitUntil { result != null }
        return result!!
    }

    private fun vod(categoryId: String) = await<VodStream> { repository.loadVodStreams(Stub.xtream, USER, PASS, categoryId, it) }

    private fun series(categoryId: String) = await<SeriesStream> { repository.loadSeries(Stub.xtream, USER, PASS, categoryId, it) }

    @Test
    fun moviesFilterByIdNumericallyThenByCategoryNameElseAskTheServer() {
        // " 1 " matches categoryId "01", and "2" matches B through its name "> DRAMA", both
        // without a request. "0" returns all three. "11" is not held locally, so it is fetched.
        DataHolder.vodCategories = listOf(Category("1", "Ação"), Category("2", "Drama"))
        DataHolder.allMovies = listOf(
            VodStream("A", 1, null, categoryId = "01"),
            VodStream("B", 2, null, categoryId = "9", categoryName = "> DRAMA"),
            VodStream("C", 3, null, categoryId = "3"),
        )
        assertEquals(listOf("A"), vod(" 1 ").map { it.name })
        assertEquals(listOf("B"), vod("2").map { it.name })
        assertEquals(3, vod("0").size)
        assertFalse(stubAsked("get_vod_streams"))
        assertEquals(listOf("Noite de Estreia"), vod("11").map { it.name })
        assertTrue(stubAsked("action=get_vod_streams&category_id=11"))
    }

    @Test
    fun seriesFilterMatchesCategoryNamesLooselyElseAskTheServer() {
        // "5" (Ação) matches the series named "Ação e Aventura". "21" is fetched, and the fetched
        // series 302 is merged into allSeries.
        DataHolder.seriesCategories = listOf(Category("5", "Ação"), Category("6", "Dorama"))
        DataHolder.allSeries = listOf(
            SeriesStream("S1", 1, null, categoryId = "99", categoryName = "Ação e Aventura"),
            SeriesStream("S2", 2, null, categoryId = "98", categoryName = "Drama"),
        )
        assertEquals(listOf("S1"), series("5").map { it.name })
        assertFalse(stubAsked("get_series"))
        assertEquals(listOf("Amor de Verão"), series("21").map { it.name })
        assertTrue(stubAsked("action=get_series&category_id=21"))
        assertTrue(DataHolder.allSeries.any { it.seriesId == 302 })
    }

    @Test
    fun diskCacheRestoresOnlyTheAccountThatSavedIt() {
        // With allSeries emptied, ensureSeriesShowcaseLoaded fills it again before the callback.
        // Memory is then cleared so only disk can restore it.
        loadCatalog()
        DataHolder.allSeries = emptyList()
        var saved = false
        repository.ensureSeriesShowcaseLoaded(Stub.xtream, USER, PASS) { saved = true }
        waitUntil { saved }
        DataHolder.clearStreamingData()

        // Another user cannot restore the cache and leaves memory empty. The same account still
        // matches when the DNS has a trailing slash.
        assertFalse(repository.tryRestoreDataHolderFromDisk(appContext, Stub.xtream, "outro", PASS))
        assertTrue(DataHolder.liveStreams.isEmpty())
        assertTrue(repository.tryRestoreDataHolderFromDisk(appContext, "${Stub.xtream}/", USER, PASS))
        assertTrue(DataHolder.isDataLoaded)
        assertEquals(4, DataHolder.allSeries.size)

        // A sync that starts from the cache refreshes it 10 s later, unless the session is cleared first.
        runBlocking { repository.preloadAllDataSequentially(Stub.xtream, USER, PASS) { _, _ -> } }
        repository.clearLocalSessionCache(appContext)
        Stub.server.requests.clear()
        settle(11_000)
        assertFalse(stubAsked("get_live_categories"))
        // After clearing the session, no refresh request is sent and restore fails even for the
        // same account.
        assertFalse(repository.tryRestoreDataHolderFromDisk(appContext, Stub.xtream, USER, PASS))
    }
}
