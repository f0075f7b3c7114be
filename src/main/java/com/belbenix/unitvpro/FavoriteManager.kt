/*
 * Stores favorite live-stream ids per account as a JSON array of ints in SharedPreferences. The
 * file name is PREFIX plus the suffix from AccountKeyHelper. Every read parses the full set again,
 * and every toggle rewrites it. apply() updates the in-memory prefs at once, so a read right after
 * a toggle sees the change. migrateLegacyGlobalIfNeeded copies favorites from the old global file
 * into the account's file.
 */
package com.belbenix.unitvpro

import android.content.Context
import android.content.SharedPreferences

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object FavoriteManager {
    private const val PREFIX = "FAVORITES_PREFS_"
    private const val LEGACY_PREF_NAME = "FAVORITES_PREFS"
    private const val KEY_FAVORITES = "favorite_channels"
    private const val KEY_LEGACY_MIGRATED = "live_favorites_legacy_migrated"

    private fun prefsName(context: Context): String =
        PREFIX + AccountKeyHelper.prefsFileSuffix(context)

    private fun getPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(prefsName(context), Context.MODE_PRIVATE)
    }

    fun isFavorite(context: Context, streamId: Int): Boolean {
        val favorites = getFavorites(context)
        return favorites.contains(streamId)
    }

    fun toggleFavorite(context: Context, streamId: Int) {
        // The parsed set is copied into a mutable set first. For example, toggling 9 in {5, 9}
        // saves {5}, and toggling 3 saves {5, 9, 3}.
        val favorites = getFavorites(context).toMutableSet()
        if (favorites.contains(streamId)) {
            favorites.remove(streamId)
        } else {
            favorites.add(streamId)
        }
        saveFavorites(context, favorites)
    }

    private fun getFavorites(context: Context): Set<Int> {
        // A missing key reads as "[]", which gives an empty set.
        val json = getPrefs(context).getString(KEY_FAVORITES, "[]")
        val type = object : TypeToken<Set<Int>>() {}.type
        return Gson().fromJson<Set<Int>>(json, type) ?: emptySet()
    }

    private fun saveFavorites(context: Context, favorites: Set<Int>) {
        val json = Gson().toJson(favorites)
        getPrefs(context).edit().putString(KEY_FAVORITES, json).apply()
    }

    fun getFavoriteChannels(context: Context, allChannels: List<LiveStream>): List<LiveStream> {
        val favorites = getFavorites(context)
        // The result keeps the order of allChannels. Saved ids with no matching channel are
        // dropped.
        return allChannels.filter { favorites.contains(it.streamId) }
    }

    fun clearAll(context: Context) {
        // Only the current account's file is cleared. That also removes the migration flag, so a
        // later migration call checks again.
        getPrefs(context).edit().clear().apply()
    }

    /**
     * Uma vez: copia favoritos do armazenamento antigo (global) para a conta atual, se esta ainda estiver vazia.
     */
    fun migrateLegacyGlobalIfNeeded(context: Context) {
        val name = prefsName(context)
        // Nothing is written in this case, so each later call returns here as well.
        if (name.endsWith("none")) return
        val prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE)
        if (prefs.getBoolean(KEY_LEGACY_MIGRATED, false)) return
        val legacy = context.getSharedPreferences(LEGACY_PREF_NAME, Context.MODE_PRIVATE)
        val raw = legacy.getString(KEY_FAVORITES, null)
        val ed = prefs.edit()
        // Legacy favorites are copied only when the account has no favorites key, so existing
        // account favorites are never overwritten. The legacy key is removed only after it is
        // copied. Both branches set the flag, so the check runs once per account file.
        if (raw != null && prefs.getString(KEY_FAVORITES, null) == null) {
            ed.putString(KEY_FAVORITES, raw).putBoolean(KEY_LEGACY_MIGRATED, true).apply()
            legacy.edit().remove(KEY_FAVORITES).apply()
        } else {
            ed.putBoolean(KEY_LEGACY_MIGRATED, true).apply()
        }
    }
}
