package com.belbenix.unitvpro

import android.content.Context

/** Servidores Xtream que o painel lista (`dns`), com o atual e o avanço para o próximo. */
class DnsManager(context: Context) {
    private val prefs = context.getSharedPreferences("DNS_PREFS", Context.MODE_PRIVATE)
    private var dnsList: List<String> = prefs.getString(KEY_LIST, null)?.split('\n')?.filter { it.isNotBlank() } ?: emptyList()
    private var index = prefs.getInt(KEY_INDEX, 0)

    /** Lista vinda do painel; a mesma lista mantém o servidor atual. */
    @Synchronized
    fun setDnsList(list: List<String>) {
        val clean = list.map { it.trim().trimEnd('/') }.filter { it.isNotEmpty() }
        if (clean.isEmpty() || clean == dnsList) return
        dnsList = clean
        index = 0
        save()
    }

    @Synchronized
    fun getCurrentDns(): String? = dnsList.getOrNull(index)

    @Synchronized
    fun getDnsCount(): Int = dnsList.size

    /** Passa ao próximo servidor; false quando não resta nenhum. */
    @Synchronized
    fun fallback(): Boolean {
        if (index + 1 >= dnsList.size) return false
        index++
        save()
        return true
    }

    @Synchronized
    fun clear() {
        dnsList = emptyList()
        index = 0
        prefs.edit().clear().apply()
    }

    private fun save() {
        prefs.edit().putString(KEY_LIST, dnsList.joinToString("\n")).putInt(KEY_INDEX, index).apply()
    }

    private companion object {
        const val KEY_LIST = "dns_list"
        const val KEY_INDEX = "dns_index"
    }
}
