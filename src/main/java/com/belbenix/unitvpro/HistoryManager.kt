/*
 * Stores watch history and favourites as Gson JSON lists in a SharedPreferences file whose name
 * carries a per-account suffix, so each account keeps its own lists. Every public read goes
 * through getList and every write through saveList, which reopen the file on each call and write
 * with apply(). Two items count as the same entry when both id and type match.
 * migrateLegacyGlobalIfNeeded moves lists from the older shared file into the account file once,
 * then hands over to FavoriteManager's own migration.
 */
package com.belbenix.unitvpro

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object HistoryManager {

    private const val LEGACY_PREFS = "APP_HISTORY_PREFS"
    private const val PREFIX = "APP_HISTORY_PREFS_"
    private const val KEY_HISTORY = "history_list"
    private const val KEY_FAVORITES = "favorites_list"
    private const val KEY_LEGACY_MIGRATED = "history_fav_legacy_migrated"
    /**
     * Cap on history entries; addToHistory drops the oldest entry once the list grows past this
     * size.
     */
    private const val MAX_HISTORY = 50

    private fun prefsName(context: Context): String =
        PREFIX + AccountKeyHelper.prefsFileSuffix(context)

    // --- HISTÓRICO ---
    fun addToHistory(context: Context, item: HistoryItem) {
        // Removing any earlier copy before inserting at index 0 moves a rewatched item to the top
        // without duplicating it. With 50 stored items and a new one, the list reaches 51 and the
        // last entry is dropped, back to 50.
        val history = getHistory(context).toMutableList()
        history.removeAll { it.id == item.id && it.type == item.type }
        history.add(0, item)
        if (history.size > MAX_HISTORY) history.removeAt(history.size - 1)
        saveList(context, KEY_HISTORY, history)
    }

    fun getHistory(context: Context): List<HistoryItem> {
        return getList(context, KEY_HISTORY)
    }

    // --- FAVORITOS ---
    fun toggleFavorite(context: Context, item: HistoryItem) {
        val favorites = getFavorites(context).toMutableList()
        // Verifica se já existe (pelo ID e TIPO)
        val existing = favorites.find { it.id == item.id && it.type == item.type }

        if (existing != null) {
            // Only the first match is removed; apart from that, the toggle leaves the order of
            // favourites unchanged.
            favorites.remove(existing)
        } else {
            favorites.add(0, item) // Adiciona no topo
        }
        saveList(context, KEY_FAVORITES, favorites)
    }

    fun isFavorite(context: Context, id: Int, type: ContentType): Boolean {
        val list = getFavorites(context)
        return list.any { it.id == id && it.type == type }
    }

    fun getFavorites(context: Context): List<HistoryItem> {
        return getList(context, KEY_FAVORITES)
    }

    // --- UTILITÁRIOS ---
    fun clearHistory(context: Context) {
        saveList(context, KEY_HISTORY, emptyList())
    }

    /** Remove histórico e favoritos desta conta. */
    fun clearAllSessionData(context: Context) {
        // Clears the whole account file, the migration flag included, so a later migration call
        // runs its copy step again. It then finds only legacy keys that were not already removed.
        context.getSharedPreferences(prefsName(context), Context.MODE_PRIVATE).edit().clear().apply()
    }

    /**
     * Uma única vez por conta salva: copia histórico/favoritos legacy globais para esta conta
     * e remove do prefs legacy as chaves copiadas.
     */
    fun migrateLegacyGlobalIfNeeded(context: Context) {
        val name = prefsName(context)
        // Nothing is copied into a file whose suffix ends in none, and no flag is set there; only
        // the favourites migration runs.
        if (name.endsWith("none")) {
            FavoriteManager.migrateLegacyGlobalIfNeeded(context)
            return
        }
        val prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE)
        if (prefs.getBoolean(KEY_LEGACY_MIGRATED, false)) {
            FavoriteManager.migrateLegacyGlobalIfNeeded(context)
            return
        }
        val legacy = context.getSharedPreferences(LEGACY_PREFS, Context.MODE_PRIVATE)
        val h = legacy.getString(KEY_HISTORY, null)
        val f = legacy.getString(KEY_FAVORITES, null)
        prefs.edit().apply {
            // Legacy values are copied only into keys the account file lacks, so existing account
            // data is not overwritten. The flag is set even when nothing was copied.
            if (h != null && prefs.getString(KEY_HISTORY, null) == null)
                putString(KEY_HISTORY, h)
            if (f != null && prefs.getString(KEY_FAVORITES, null) == null)
                putString(KEY_FAVORITES, f)
            putBoolean(KEY_LEGACY_MIGRATED, true)
            apply()
        }
        if (h != null || f != null) {
            legacy.edit().apply {
                // Each legacy key that existed is removed, whether or not it was copied, so a
                // second account cannot pick it up.
                if (h != null) remove(KEY_HISTORY)
                if (f != null) remove(KEY_FAVORITES)
                apply()
            }
        }
        FavoriteManager.migrateLegacyGlobalIfNeeded(context)
    }

    private fun saveList(context: Context, key: String, list: List<HistoryItem>) {
        val json = Gson().toJson(list)
        context.getSharedPreferences(prefsName(context), Context.MODE_PRIVATE).edit().putString(key, json).apply()
    }

    private fun getList(context: Context, key: String): List<HistoryItem> {
        val json =
            context.getSharedPreferences(prefsName(context), Context.MODE_PRIVATE).getString(key, null)
                ?: return emptyList()
        val type = object : TypeToken<List<HistoryItem>>() {}.type
        return try {
            // A missing key, a stored JSON null or unparsable text all yield an empty list instead
            // of an exception.
            Gson().fromJson(json, type) ?: emptyList()
        } catch (_: Exception) {
            emptyList()
        }
    }
}
