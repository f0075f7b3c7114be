/*
 * Calls the per-device stores directly and checks what they return or leave in SharedPreferences,
 * with no activity launched. Switching accounts is simulated by saveAccount rewriting
 * XTREAM_PREFS, and the history and favourite stores are expected to follow it. The class does not
 * extend StubTest, so no stub reset runs; it needs only appContext and the shared helpers.
 */
package com.belbenix.unitvpro

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The per-device stores the jobs rest on: servers, profiles, progress, history and favourites. */
@RunWith(RobolectricTestRunner::class)
class StorageRulesTest {

    @Test
    fun dnsManagerFallsBackInOrderKeepsItsPlaceAndClears() {
        // With no list saved there is no current server. Of the three entries the blank one is
        // dropped, leaving two. fallback moves to the next server and returns false once none is
        // left.
        val dns = DnsManager(appContext)
        assertNull(dns.getCurrentDns())
        dns.setDnsList(listOf("http://a/", " ", "http://b"))
        assertEquals(2, dns.getDnsCount())
        assertTrue(dns.fallback())
        assertEquals("http://b", dns.getCurrentDns())
        assertFalse(dns.fallback())
        // Setting a list that still holds b keeps b current, and a fresh instance sees this, so
        // the place is persisted. A list without b makes c current.
        dns.setDnsList(listOf("http://a", "http://b"))
        assertEquals("http://b", DnsManager(appContext).getCurrentDns())
        dns.setDnsList(listOf("http://c"))
        assertEquals("http://c", dns.getCurrentDns())
        dns.clear()
        // After clear, even a new instance finds no server.
        assertNull(DnsManager(appContext).getCurrentDns())
    }

    @Test
    fun macProfilesFollowThePanelAndUserProfilesStay() {
        // Saving the same server with and without a trailing slash must leave a single "ana"
        // profile.
        UserProfilesStore.upsertAndSetActive(appContext, "http://s/", "ana", "1", "USER")
        UserProfilesStore.upsertAndSetActive(appContext, "http://s", "ana", "1", "USER")
        UserProfilesStore.syncMacProfilesWithCredentialItems(appContext, listOf(
            MacCredentialItem("m1", "p", "http://s", "Sala"), MacCredentialItem("m2", "p", "http://s", null)))
        // Expected order: the two MAC profiles, then the user profile.
        assertEquals(listOf("m2s", "Sala", "ana"), UserProfilesStore.getAll(appContext).map { it.displayName })

        // Syncing only m1 drops m2. m1 keeps "Sala" although its item now has no name, and the
        // active profile stays ana.
        UserProfilesStore.syncMacProfilesWithCredentialItems(appContext, listOf(MacCredentialItem("m1", "p", "http://s", null)))
        assertEquals(listOf("Sala", "ana"), UserProfilesStore.getAll(appContext).map { it.displayName })
        val active = UserProfilesStore.getActiveId(appContext)
        assertEquals("ana", UserProfilesStore.getAll(appContext).single { it.id == active }.user)

        saveAccount(mode = "MAC", dns = "http://s", user = "m1", pass = "p")
        // Revocation of the saved MAC account removes every MAC profile, clears the active id and
        // erases the saved USER.
        UserProfilesStore.onMacRevokedByPanel(appContext)
        assertEquals(listOf("ana"), UserProfilesStore.getAll(appContext).map { it.user })
        assertNull(UserProfilesStore.getActiveId(appContext))
        assertNull(appContext.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE).getString("USER", null))
    }

    @Test
    fun playbackProgressKeepsOnlyWhatIsWorthResuming() {
        val key = PlaybackProgressStore.vodKey(7)
        // Sixty seconds of a ten-minute item is kept. Saving 580 s of 600 s reads back 0, so a
        // position near the end is not resumed.
        PlaybackProgressStore.saveMs(appContext, key, 60_000, 600_000)
        assertEquals(60_000, PlaybackProgressStore.getMs(appContext, key))
        PlaybackProgressStore.saveMs(appContext, key, 580_000, 600_000)
        assertEquals(0, PlaybackProgressStore.getMs(appContext, key))
        // Neither the zero-duration save nor the 2-second save changes the stored 60 000.
        PlaybackProgressStore.saveMs(appContext, key, 60_000, 0)
        PlaybackProgressStore.saveMs(appContext, key, 2_000, 600_000)
        assertEquals(60_000, PlaybackProgressStore.getMs(appContext, key))
        // 65 000 ms is 65 s, giving "01:05". 3 725 000 ms is 1 h 2 min 5 s, giving "1:02:05".
        assertEquals("01:05", PlaybackProgressStore.formatResumeLabel(65_000))
        assertEquals("1:02:05", PlaybackProgressStore.formatResumeLabel(3_725_000))
    }

    /**
     * Builds a history item named "n" plus its id; the type defaults to VOD.
     */
    private fun item(id: Int, type: ContentType = ContentType.VOD) = HistoryItem(id, "n$id", null, type)

    @Test
    fun historyAndFavouritesBelongToTheAccountInUse() {
        // Data saved under ana is hidden from bia and returns when ana is saved again. A series
        // favourite does not match the same id as VOD.
        saveAccount(user = "ana")
        HistoryManager.addToHistory(appContext, item(1))
        HistoryManager.toggleFavorite(appContext, item(2, ContentType.SERIES))
        FavoriteManager.toggleFavorite(appContext, 10)
        saveAccount(user = "bia")
        assertTrue(HistoryManager.getHistory(appContext).isEmpty())
        assertFalse(HistoryManager.isFavorite(appContext, 2, ContentType.SERIES))
        assertFalse(FavoriteManager.isFavorite(appContext, 10))
        saveAccount(user = "ana")
        assertEquals(listOf(1), HistoryManager.getHistory(appContext).map { it.id })
        assertTrue(HistoryManager.isFavorite(appContext, 2, ContentType.SERIES))
        assertFalse(HistoryManager.isFavorite(appContext, 2, ContentType.VOD))
        assertTrue(FavoriteManager.isFavorite(appContext, 10))
    }

    @Test
    fun historyMovesRepeatsToTheTopAndKeepsFifty() {
        saveAccount()
        (1..55).forEach { HistoryManager.addToHistory(appContext, item(it)) }
        HistoryManager.addToHistory(appContext, item(30))
        val ids = HistoryManager.getHistory(appContext).map { it.id }
        assertEquals(50, ids.size)
        assertEquals(listOf(30, 55, 54), ids.take(3))
        assertEquals(1, ids.count { it == 30 })
        // The same id with type LIVE counts as a separate entry, so an entry is identified by id
        // together with type.
        HistoryManager.addToHistory(appContext, item(30, ContentType.LIVE))
        assertEquals(2, HistoryManager.getHistory(appContext).count { it.id == 30 })
    }

    @Test
    fun legacyHistoryAndFavouritesMoveToTheFirstSavedAccountOnly() {
        // Writes the old global history and favourite keys.
        appContext.getSharedPreferences("APP_HISTORY_PREFS", Context.MODE_PRIVATE).edit()
            .putString("history_list", """[{"id":5,"name":"Velho","type":"LIVE"}]""").commit()
        appContext.getSharedPreferences("FAVORITES_PREFS", Context.MODE_PRIVATE).edit()
            .putString("favorite_channels", "[8]").commit()
        // With no saved account, migration leaves the legacy data in place.
        HistoryManager.migrateLegacyGlobalIfNeeded(appContext)
        assertTrue(appContext.getSharedPreferences("APP_HISTORY_PREFS", Context.MODE_PRIVATE).contains("history_list"))

        saveAccount(user = "ana")
        HistoryManager.migrateLegacyGlobalIfNeeded(appContext)
        assertEquals(listOf(5), HistoryManager.getHistory(appContext).map { it.id })
        assertTrue(FavoriteManager.isFavorite(appContext, 8))
        saveAccount(user = "bia")
        // The second account gets nothing, because the legacy data went only to the first one.
        HistoryManager.migrateLegacyGlobalIfNeeded(appContext)
        assertTrue(HistoryManager.getHistory(appContext).isEmpty())
        assertFalse(FavoriteManager.isFavorite(appContext, 8))
    }
}
