package com.belbenix.unitvpro

import com.google.gson.annotations.SerializedName

data class MacResponse(
    val active: Boolean,
    val message: String? = null,
    val username: String? = null,
    val password: String? = null,
    val dns: String? = null,
    @SerializedName(value = "lists", alternate = ["accounts", "credentials", "mac_lists", "rows", "linhas", "perfis", "profiles", "subscriptions", "mac_accounts"])
    val lists: List<MacCredentialItem>? = null,
) {
    /**
     * Inclui a conta plana (username/password/dns no raiz) e todas as entradas em [lists], se houver.
     * Dedup por [accountStableKey] (DNS + user + senha): o mesmo login no raiz e
     * repetido em [lists] não deve gerar duas contas.
     */
    fun flattenedMacCredentials(appDefaultDns: String?): List<MacCredentialItem> {
        val dd = appDefaultDns?.trim()?.takeIf { it.isNotEmpty() }
        /** DNS explícito em [dns] para montar URLs do Xtream; senão herda o default do app. */
        val rootDns = dns?.trim()?.takeIf { it.isNotEmpty() } ?: dd
        val out = LinkedHashMap<String, MacCredentialItem>()

        fun add(item: MacCredentialItem) {
            val u = item.username?.trim()?.takeIf { it.isNotEmpty() } ?: return
            val p = item.password?.trim()?.takeIf { it.isNotEmpty() } ?: return
            val d =
                item.dns?.trim()?.takeIf { it.isNotEmpty() }
                    ?: rootDns
                    ?: dd
                    ?: return
            val normalized = MacCredentialItem(username = u, password = p, dns = d, label = item.label)
            val k = accountStableKey(d, u, p, "MAC")
            out[k] = normalized
        }

        lists?.forEach { add(it) }

        val ru = username?.trim()?.takeIf { it.isNotEmpty() }
        val rp = password?.trim()?.takeIf { it.isNotEmpty() }
        if (ru != null && rp != null) {
            val rd = rootDns ?: dd
            if (rd != null) {
                add(MacCredentialItem(username = ru, password = rp, dns = rd, label = null))
            }
        }
        return out.values.toList()
    }

    fun resolvedCredentialRows(defaultDns: String?): List<Triple<String, String, String>> =
        flattenedMacCredentials(defaultDns).map { Triple(it.dns!!, it.username!!, it.password!!) }
}
