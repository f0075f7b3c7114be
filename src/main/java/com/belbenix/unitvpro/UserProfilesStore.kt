/*
 * Keeps saved accounts as one JSON array in private shared preferences, with the active account's
 * id under a separate key. getAll and saveAll read and rewrite the whole list, so every change
 * loads, edits and saves it again. The MAC sync methods prune and merge MAC entries against the
 * panel's credentials. upsertAndSetActive puts a login at the front of the list. Methods that
 * rewrite the list also check or clear the active id.
 */
package com.belbenix.unitvpro

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.UUID

object UserProfilesStore {
    private const val PREFS = "user_profiles_v1"
    private const val KEY_JSON = "profiles_json"
    private const val KEY_ACTIVE = "active_profile_id"
    private val gson = Gson()

    /** Remove só os perfis MAC e apaga o perfil ativo e os dados de XTREAM_PREFS depois que o painel revoga o MAC. */
    fun onMacRevokedByPanel(context: Context) {
        // The cache clear is wrapped so that a failure there does not stop the profile and
        // preference cleanup below.
        try {
            UnitVApp.instance.repository.clearLocalSessionCache(context.applicationContext)
        } catch (_: Exception) {}
        // Every non-MAC profile is kept; only entries whose loginMode is exactly "MAC" are
        // dropped.
        val list = getAll(context).filter { it.loginMode != "MAC" }
        saveAll(context, list)
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .remove(KEY_ACTIVE).apply()
        // Clears the whole XTREAM_PREFS file, so DNS, USER, PASS and LOGIN_MODE all go.
        context.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE).edit().clear().apply()
    }

    /**
     * Mantém os perfis MAC locais de acordo com os pares MAC atuais do servidor; não faz nada se [rows] estiver vazia.
     */
    fun syncMacProfilesWithPanel(
        context: Context,
        rows: List<Triple<String, String, String>>
    ) {
        // An empty list returns early, leaving the existing MAC profiles untouched instead of
        // deleting them all.
        if (rows.isEmpty()) return
        // Trailing slashes are stripped from the DNS and no label is passed, so names come from
        // the existing profile or the user-and-host default.
        syncMacProfilesWithCredentialItems(context, rows.map { (dns, u, p) ->
            MacCredentialItem(dns = dns.trimEnd('/'), username = u, password = p, label = null)
        })
    }

    /** Havendo [label], ele é o nome do perfil ao adicionar ou atualizar um perfil MAC. */
    fun syncMacProfilesWithCredentialItems(
        context: Context,
        items: List<MacCredentialItem>
    ) {
        if (items.isEmpty()) return
        // An item with a null dns, username or password throws here, before anything is saved.
        val allowedKeys = items.map { accountStableKey(it.dns!!.trimEnd('/'), it.username!!, it.password!!, "MAC") }.toSet()
        val list = getAll(context).toMutableList()
        // Removes MAC profiles whose key is not among the panel's keys; non-MAC profiles are never
        // removed here.
        list.removeAll {
            it.loginMode == "MAC" &&
                accountStableKey(it.dns, it.user, it.pass, "MAC") !in allowedKeys
        }
        // Read before the list changes so that it can be checked against the final list.
        val active = getActiveId(context)
        for (item in items) {
            val dns = item.dns!!.trimEnd('/')
            val user = item.username!!.trim()
            val pass = item.password!!
            val key = accountStableKey(dns, user, pass, "MAC")
            val idx = list.indexOfFirst {
                it.loginMode == "MAC" &&
                    accountStableKey(it.dns, it.user, it.pass, "MAC") == key
            }
            // A matched entry keeps its id, so an active id pointing at it survives the sync.
            val id = if (idx >= 0) list[idx].id else UUID.randomUUID().toString()
            val label = item.label?.trim()?.takeIf { it.isNotEmpty() }
            val displayName = label
                ?: if (idx >= 0) list[idx].displayName.takeIf { it.isNotBlank() } ?: user
                else profileDisplayLabelForMac(user, dns)
            val entry = SavedUserProfile(id, displayName, dns, user, pass, "MAC")
            // New entries go to the front, and matched entries are replaced in place.
            if (idx >= 0) list[idx] = entry else list.add(0, entry)
        }
        saveAll(context, list)
        // True only if an active id existed and still matches an id in the saved list.
        val activeStillValid = active?.let { id -> list.any { it.id == id } } == true
        if (!activeStillValid) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .remove(KEY_ACTIVE).apply()
        } else {
            setActiveId(context, active!!)
        }
    }

    /** Nome padrão: o usuário seguido do host da URL */
    private fun profileDisplayLabelForMac(user: String, dnsNorm: String): String {
        val host = try {
            dnsNorm.removePrefix("http://").removePrefix("https://")
                .substringBefore('/').substringBefore(':')
        } catch (_: Exception) { dnsNorm }
        return "$user$host"
    }

    fun getAll(context: Context): List<SavedUserProfile> {
        // A missing key, or JSON that Gson cannot parse, gives an empty list.
        val json = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_JSON, null) ?: return emptyList()
        val t = object : TypeToken<List<SavedUserProfile>>() {}.type
        return try {
            gson.fromJson(json, t) ?: emptyList()
        } catch (_: Exception) {
            emptyList()
        }
    }

    private fun saveAll(context: Context, list: List<SavedUserProfile>) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_JSON, gson.toJson(list)).apply()
    }

    /**
     * Adiciona ou atualiza uma conta (o mesmo dns+user+pass+mode não se repete) e a torna a ativa.
     */
    fun upsertAndSetActive(
        context: Context,
        dns: String,
        user: String,
        pass: String,
        loginMode: String
    ): SavedUserProfile {
        val dnsNorm = dns.trimEnd('/')
        val list = getAll(context).toMutableList()
        val key = accountStableKey(dnsNorm, user, pass, loginMode)
        // Matches across all login modes, unlike the MAC sync, which compares only MAC entries.
        val existing = list.firstOrNull {
            accountStableKey(it.dns, it.user, it.pass, it.loginMode) == key
        }
        val id = existing?.id ?: UUID.randomUUID().toString()
        val display = existing?.displayName.orEmpty().ifBlank { user }
        val profile = SavedUserProfile(id, display, dnsNorm, user, pass, loginMode)
        // Removes every entry with this key, which collapses duplicates, before the profile goes
        // to index 0.
        list.removeAll {
            accountStableKey(it.dns, it.user, it.pass, it.loginMode) == key
        }
        list.add(0, profile)
        saveAll(context, list)
        setActiveId(context, id)
        return profile
    }

    fun setActiveId(context: Context, id: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_ACTIVE, id).apply()
    }

    fun getActiveId(context: Context): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_ACTIVE, null)

    /** Grava os dados da conta em XTREAM_PREFS e a torna a conta ativa */
    fun applyProfileToXtreamPrefs(context: Context, p: SavedUserProfile) {
        // These keys are the ones that onMacRevokedByPanel later clears.
        context.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE).edit()
            .putString("DNS", p.dns)
            .putString("USER", p.user)
            .putString("PASS", p.pass)
            .putString("LOGIN_MODE", p.loginMode)
            .apply()
        setActiveId(context, p.id)
    }
}

/** Grava as linhas de credenciais do painel (raiz e listas) como perfis MAC salvos. */
fun mergeMacListsIntoProfiles(data: MacResponse, context: Context, defaultDns: String?) {
    // An empty result leaves the saved profiles unchanged, because the sync returns early.
    UserProfilesStore.syncMacProfilesWithCredentialItems(context, data.flattenedMacCredentials(defaultDns))
}
