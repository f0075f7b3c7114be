/*
 * Holds one saved login profile and derives a key identifying the account, plus a short server
 * label for display.
 */
package com.belbenix.unitvpro

data class SavedUserProfile(
    val id: String,
    val displayName: String,
    val dns: String,
    val user: String,
    val pass: String,
    val loginMode: String,
) {
    fun stableKey(): String = accountStableKey(dns, user, pass, loginMode)

    fun shortDnsLabel(): String {
        return try {
            dns.removePrefix("http://").removePrefix("https://").substringBefore('/')
        } catch (e: Exception) {
            dns
        }
    }
}

fun accountStableKey(dns: String, user: String, pass: String, loginMode: String): String {
    val d = dns.trimEnd('/')
    // MAC logins include the password in the key, while other modes key only on the trimmed server
    // and the user.
    return if (loginMode == "MAC") {
        "$d|$user|$pass"
    } else {
        "$d|$user"
    }
}
