/*
 * Gson target for the remote config. The messageGlobal field takes its value from "message_global"
 * or any one of eight alternate JSON keys.
 */
package com.belbenix.unitvpro

import com.google.gson.annotations.SerializedName

data class ConfigResponse(
    val dns: List<String>?,
    val status: String,
    val app_logo: String?,
    val app_background: String?,
    @SerializedName(value = "message_global", alternate = ["global_message", "messageGlobal", "alert", "alerta", "mensagem", "mensagem_global", "aviso", "notice"])
    val messageGlobal: String?,
    val support_whatsapp: String?,
    val events_url: String?,
    val news_banner_url: String?
)
