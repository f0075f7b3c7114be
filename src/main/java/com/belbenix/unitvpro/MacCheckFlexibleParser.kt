/*
 * Turns a credential-check JSON reply of uncertain shape into a MacResponse carrying a
 * deduplicated list of MacCredentialItem entries. parse chooses a path by root type: an array
 * becomes items directly, an object goes through parseRootObject, and anything else falls back to
 * plain Gson mapping. parseRootObject fills one LinkedHashMap keyed by mergeKey from several
 * sources in a fixed order: a "profiles" array, a recursive scan, Gson's own lists, and then the
 * flat top-level fields. Later sources replace earlier entries with the same DNS, user and
 * password. Every field read goes through stringField, which matches keys case-insensitively.
 */
package com.belbenix.unitvpro

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive

/**
 * Lê JSON com formatos vários (objetos aninhados, arrays como raiz, chaves dinâmicas).
 */
object MacCheckFlexibleParser {

    /**
     * One shared Gson instance, used for every fallback and base mapping into MacResponse.
     */
    private val gson = Gson()

    /** Nomes de chaves que nunca são identificadores de perfil. */
    private val OBJECT_KEY_NOT_PROFILE_ID: Set<String> = setOf(
        "data", "result", "lista", "list", "lists", "items", "profiles", "mac", "user",
        "meta", "response", "error", "success", "status", "credentials", "accounts",
        "config", "info", "details", "payload", "body", "content", "children", "rows",
        "linhas", "perfis", "subscriptions", "user_info", "server_info", "message",
        "active", "mac_lists", "mac_accounts", "account", "device", "dispositivo",
        "panel", "chatbot", "", "header", "footer", "extra", "params", "query", "request",
        "response_data"
    )

    /**
     * Order matters: stringField returns the first key in this array that holds a non-empty text
     * or number, so earlier names take priority when an object has several.
     */
    private val USER_KEYS = arrayOf(
        "username", "user", "usuario", "login", "", "perfil", "account", "usuario_xtream",
        "nome_usuario", "", "member_id", "client_id", "profile_id", "profileid",
        "perfil_id", "codigo_usuario", "xtream_user", "xtream_username", "stream_user",
        "nome", "subscriber", "subscriber_id", "line_id", "lineid", "lista_id", "list_id"
    )

    /**
     * Same first-match priority as USER_KEYS, applied to the password field.
     */
    private val PASS_KEYS = arrayOf(
        "password", "pass", "senha", "", "token", "secret", "passcode",
        "access_code", "codigo", "pin", "key"
    )

    /**
     * Same first-match priority; a DNS value is optional everywhere except in
     * ingestPhpProfilesArray.
     */
    private val DNS_KEYS = arrayOf(
        "dns", "dns_assigned", "url", "server", "link", "host", "servidor", "dns_url",
        "base_url", "portal", "server_dns", "dns_address", "endpoint", "api_url",
        "m3u_url", "server_url"
    )

    fun parse(json: String): MacResponse? {
        val trimmed = json.trim()
        if (trimmed.isEmpty()) return null
        return try {
            val root = JsonParser.parseString(trimmed)
            when {
                root is JsonArray -> parseRootArray(root)
                root is JsonObject -> {
                    // "error": false or null sits beside a good answer; only a real error discards it.
                    if (root.get("error")?.let { !it.isJsonNull && it != JsonPrimitive(false) } == true) null
                    else parseRootObject(root) ?: gson.fromJson(trimmed, MacResponse::class.java)
                }
                else -> gson.fromJson(trimmed, MacResponse::class.java)
            }
        } catch (_: Exception) {
            // Reached when the text is not valid JSON or a helper throws; Gson gets a second try,
            // and if that also throws the result is null.
            try {
                gson.fromJson(trimmed, MacResponse::class.java)
            } catch (_: Exception) {
                null
            }
        }
    }

    private fun parseRootArray(arr: JsonArray): MacResponse? {
        val items = ArrayList<MacCredentialItem>()
        for (el in arr) {
            // Primitives and nested arrays in the root array are skipped without error.
            if (!el.isJsonObject) continue
            // The empty property key means an element needs its own user and password fields.
            // Items are not passed through mergeKey here, so duplicates are kept.
            credentialFromObjectOrKeyed(el.asJsonObject, "")?.let { items.add(it) }
        }
        // An array with no usable credential yields null rather than an empty response.
        if (items.isEmpty()) return null
        return MacResponse(true, null, null, null, null, items)
    }

    private fun parseRootObject(obj: JsonObject): MacResponse? {
        val scanned = LinkedHashMap<String, MacCredentialItem>()
        val rootDnsEarly = stringField(obj, *DNS_KEYS)?.trim()?.takeIf { it.isNotEmpty() }

        // Formato { "profiles": [ ... ] }: perfis lidos com o DNS da raiz como reserva.
        // Depois disso o array sai da varredura, que o leria de novo sem esse DNS.
        var rest = obj
        if (obj.has("profiles") && obj.get("profiles")?.isJsonArray == true) {
            ingestPhpProfilesArray(obj.getAsJsonArray("profiles"), rootDnsEarly, scanned)
            // A deep copy is taken so the caller's object stays intact; obj is still read later
            // for flat fields and "active".
            rest = obj.deepCopy().apply { remove("profiles") }
        }

        // Runs after the profiles pass, so a profile found again by the scan replaces the earlier
        // entry under the same key.
        collectCredentialsRecursive(rest, 0, scanned)

        var base: MacResponse? = null
        try {
            // Gson mapping may fail on unexpected field types; in that case only the scanned data
            // is used.
            base = gson.fromJson(rest, MacResponse::class.java)
        } catch (_: Exception) {
            // ignore
        }
        base?.lists?.forEach { item ->
            val key = mergeKey(item) ?: return@forEach
            // A repeated key overwrites the value but keeps its first insertion position in the
            // LinkedHashMap.
            scanned[key] = item
        }

        // Flat fields come from the original obj, so a top-level user and password pair is
        // honoured even when a profiles array was present.
        val flatUser = stringField(obj, *USER_KEYS)
        val flatPass = stringField(obj, *PASS_KEYS)
        val flatDns = stringField(obj, *DNS_KEYS)

        if (!flatUser.isNullOrBlank() && !flatPass.isNullOrBlank()) {
            val item = MacCredentialItem(flatUser, flatPass, flatDns, null)
            val key = mergeKey(item)
            // Added last, so the flat credential wins over any scanned entry with the same key.
            if (key != null) scanned[key] = item
        }

        val listsOut = scanned.values.toList().ifEmpty { null }
        // When "active" is absent, a non-empty list alone makes the response active.
        val active = extractActive(obj, !listsOut.isNullOrEmpty())

        return MacResponse(
            active = active || !listsOut.isNullOrEmpty(),
            message = base?.message ?: stringField(obj, "message", "msg", "mensagem", "error"),
            username = base?.username ?: flatUser,
            password = base?.password ?: flatPass,
            dns = base?.dns ?: flatDns,
            lists = listsOut
        )
    }

    /** Lê perfis de um array; sem DNS próprio usa o DNS da raiz e descarta o perfil se nenhum existir. */
    private fun ingestPhpProfilesArray(
        arr: JsonArray,
        rootDnsFallback: String?,
        out: LinkedHashMap<String, MacCredentialItem>
    ) {
        val root = rootDnsFallback?.trim()?.takeIf { it.isNotEmpty() }
        for (el in arr) {
            if (!el.isJsonObject) continue
            val o = el.asJsonObject
            val u = stringField(o, *USER_KEYS)?.trim()?.takeIf { it.isNotEmpty() } ?: continue
            val p = stringField(o, *PASS_KEYS)?.trim()?.takeIf { it.isNotEmpty() } ?: continue
            val rowDns = stringField(o, *DNS_KEYS)?.trim()?.takeIf { it.isNotEmpty() }
            // The row's own DNS wins, and the root DNS is used only when the row has none. For
            // example, a row with user "a" and pass "1" under a root dns of "h" becomes key
            // "h|a|1".
            val d = rowDns ?: root ?: continue
            val lbl = stringField(o, "label", "display_name", "nome_exibicao", "titulo")
            val item = MacCredentialItem(u, p, d, lbl)
            val key = mergeKey(item) ?: continue
            out[key] = item
        }
    }

    /**
     * Desce a árvore à procura de objetos com username/password típicos.
     */
    private fun collectCredentialsRecursive(
        node: JsonObject,
        depth: Int,
        out: LinkedHashMap<String, MacCredentialItem>
    ) {
        // Depths 0 through 6 are visited, so the scan covers seven nested levels of objects.
        if (depth > 6) return
        for ((key, value) in node.entrySet()) {
            when {
                value.isJsonArray -> {
                    // Array elements are converted but not descended into, so credentials nested
                    // inside an array element's children are not found here.
                    for (el in value.asJsonArray) {
                        if (!el.isJsonObject) continue
                        val o = el.asJsonObject
                        credentialFromObjectOrKeyed(o, "")?.let { item ->
                            val k = mergeKey(item) ?: return@let
                            out[k] = item
                        }
                    }
                }
                value.isJsonObject -> {
                    val child = value.asJsonObject
                    // The property name is passed along, so {"tv1": {"senha": "9"}} can yield user
                    // "tv1".
                    credentialFromObjectOrKeyed(child, key)?.let { item ->
                        val k = mergeKey(item) ?: return@let
                        out[k] = item
                    }
                    // Recursion happens even when the child was itself a credential, so nested
                    // profiles are still collected.
                    collectCredentialsRecursive(child, depth + 1, out)
                }
                else -> {}
            }
        }
    }

    private fun mergeKey(item: MacCredentialItem): String? {
        // Items without a non-blank user or password get no key and are dropped by every caller.
        val u = item.username?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val p = item.password?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        // A missing DNS becomes an empty segment, so user "a" and pass "1" give the key "|a|1",
        // which stays distinct from "h|a|1".
        val d = item.dns?.trim()?.takeIf { it.isNotEmpty() }.orEmpty()
        return "$d|$u|$p"
    }

    private fun credentialFromObjectOrKeyed(o: JsonObject, propertyKey: String): MacCredentialItem? {
        credentialFromObject(o)?.let { return it }
        val pass = stringField(o, *PASS_KEYS) ?: return null
        val dns = stringField(o, *DNS_KEYS)
        val fromFields = stringField(o, *USER_KEYS)
        if (!fromFields.isNullOrBlank()) {
            val lbl = stringField(o, "label", "display_name", "nome_exibicao", "titulo")
            return MacCredentialItem(fromFields, pass, dns, lbl)
        }
        // Sem campo de usuário, a chave do objeto pai serve de identificador do perfil.
        val pk = propertyKey.trim()
        if (pk.isEmpty()) return null
        val pkLower = pk.lowercase()
        // Generic container names such as "data" or "items" are rejected, so a wrapper object
        // holding only a password is not taken for a profile.
        if (pkLower in OBJECT_KEY_NOT_PROFILE_ID || looksLikeHardwareMac(pk)) return null
        return MacCredentialItem(pk, pass, dns, null)
    }

    private fun credentialFromObject(o: JsonObject): MacCredentialItem? {
        val u = stringField(o, *USER_KEYS) ?: return null
        val p = stringField(o, *PASS_KEYS) ?: return null
        val d = stringField(o, *DNS_KEYS)
        val lbl = stringField(o, "label", "display_name", "nome_exibicao", "titulo")
        return MacCredentialItem(u, p, d, lbl)
    }

    /** Descarta chaves com aparência de endereço MAC de hardware. */
    private fun looksLikeHardwareMac(s: String): Boolean {
        val t = s.trim()
        if (!t.contains(':')) return false
        val parts = t.split(*charArrayOf())
        if (parts.size < 5) return false
        return parts.all { part ->
            part.length in 1..2 && part.all { c ->
                c in '0'..'9' || c in 'a'..'f' || c in 'A'..'F'
            }
        }
    }

    private fun stringField(o: JsonObject, vararg keys: String): String? {
        // Lower-cased names map back to the real keys, so "Username" matches "username". If two
        // keys differ only in case, the last one seen wins.
        val byLower = o.keySet().associateBy { it.lowercase() }
        for (k in keys) {
            val real = byLower[k.lowercase()] ?: continue
            val elm = o.get(real) ?: continue
            if (elm.isJsonNull || !elm.isJsonPrimitive) continue
            val prim = elm.asJsonPrimitive
            // Booleans are never treated as values, so "password": true is ignored and the next
            // key is tried.
            if (prim.isBoolean) continue
            val s = when {
                prim.isString -> prim.asString.trim()
                prim.isNumber -> prim.asNumber.toString().trim()
                else -> continue
            }
            // Blank strings fall through to the next candidate key instead of ending the search.
            if (s.isNotEmpty()) return s
        }
        return null
    }

    private fun extractActive(obj: JsonObject, hasCredentialLists: Boolean): Boolean {
        // With no "active" key, the answer is inferred from the presence of credential lists or a
        // flat user and password.
        if (!obj.has("active")) {
            if (hasCredentialLists) return true
            val u = stringField(obj, *USER_KEYS)
            val p = stringField(obj, *PASS_KEYS)
            return !u.isNullOrEmpty() && !p.isNullOrEmpty()
        }
        val v = obj.get("active") ?: return false
        if (v.isJsonNull) return false
        // An object or array under "active" is judged only by whether credentials were found.
        if (!v.isJsonPrimitive) return hasCredentialLists
        val p = v.asJsonPrimitive
        return when {
            p.isBoolean -> p.asBoolean
            // asInt truncates, so 2 gives true while 0 and 0.5 give false.
            p.isNumber -> p.asInt != 0
            p.isString -> {
                when (p.asString.trim().lowercase()) {
                    "true", "1", "yes", "sim", "ativo" -> true
                    else -> false
                }
            }
            else -> false
        }
    }
}
