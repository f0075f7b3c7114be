package com.belbenix.unitvpro

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

/** Painel de configuração: config do app e verificação do MAC do aparelho. */
interface PanelApiService {
    @GET("config.php")
    fun getConfig(): Call<ConfigResponse>

    /** O corpo chega cru e em vários formatos; [NetworkManager] o entrega ao [MacCheckFlexibleParser]. */
    @GET("check_mac.php")
    fun checkMacRaw(@Query("mac") mac: String): Call<MacResponse>
}
