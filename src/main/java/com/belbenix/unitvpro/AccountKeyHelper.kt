/*
 * Builds a per-account file-name suffix from the account saved in XTREAM_PREFS: a SHA-256 digest
 * of the account key, cut to its first 8 bytes and written in hex.
 */
package com.belbenix.unitvpro

import android.content.Context
import java.security.MessageDigest

/** Sufixo de nome de arquivo por conta, a partir da conta salva em XTREAM_PREFS. */
object AccountKeyHelper {
    fun prefsFileSuffix(context: Context): String {
        val prefs = context.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE)
        val dns = prefs.getString("DNS", "").orEmpty()
        val user = prefs.getString("USER", "").orEmpty()
        val pass = prefs.getString("PASS", "").orEmpty()
        // Without a server address or a user name there is no account, so such a state always
        // yields the suffix "none".
        if (dns.isEmpty() || user.isEmpty()) return "none"
        val key = accountStableKey(dns, user, pass, prefs.getString("LOGIN_MODE", "USER") ?: "USER")
        val digest = MessageDigest.getInstance("SHA-256").digest(key.toByteArray())
        // Each byte is written as two hex digits, negative bytes included, so the suffix is always
        // 16 characters long.
        return digest.take(8).joinToString("") { "%02x".format(it) }
    }
}
