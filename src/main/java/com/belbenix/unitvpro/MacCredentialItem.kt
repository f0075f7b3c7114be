package com.belbenix.unitvpro

import com.google.gson.annotations.SerializedName

/**
 * Um usuário/senha com DNS e rótulo; as anotações aceitam sinônimos dos nomes de campo.
 */
data class MacCredentialItem(
    @SerializedName("username", alternate = ["user", "usuario", "login", "id", "perfil"])
    val username: String? = null,
    @SerializedName("password", alternate = ["pass", "senha", "pwd"])
    val password: String? = null,
    @SerializedName("dns", alternate = ["url", "server", "link", "host", "servidor", "dns_url", "dns_assigned"])
    val dns: String? = null,
    @SerializedName("label", alternate = ["display_name", "nome", "titulo", "nome_exibicao"])
    val label: String? = null
)
