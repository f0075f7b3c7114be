package com.belbenix.unitvpro

import android.content.Context
import androidx.core.content.ContextCompat
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.lang.reflect.Type
import java.util.concurrent.TimeUnit

/** Clientes HTTP do app: API Xtream por DNS, painel e o cliente dos streams. */
class NetworkManager(context: Context, dnsManager: DnsManager) {

    private val apiClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /** Streams longos: sem limite de leitura. */
    val streamingOkHttpClient: OkHttpClient = apiClient.newBuilder()
        .readTimeout(0, TimeUnit.SECONDS)
        .build()

    /** Respostas do enqueue no thread principal, como o Retrofit faz no Android. */
    private val mainExecutor = ContextCompat.getMainExecutor(context)

    private val xtreamApis = HashMap<String, XtreamApiService>()

    /** A resposta do MAC vem em formatos variados: o parser flexível lê o corpo cru. */
    private val macConverterFactory = object : Converter.Factory() {
        override fun responseBodyConverter(
            type: Type,
            annotations: Array<out Annotation>,
            retrofit: Retrofit
        ): Converter<ResponseBody, *>? =
            if (type == MacResponse::class.java) {
                Converter<ResponseBody, MacResponse?> { body -> MacCheckFlexibleParser.parse(body.string()) }
            } else null
    }

    @Synchronized
    fun getXtreamApi(dns: String): XtreamApiService {
        val base = baseUrl(dns)
        return xtreamApis.getOrPut(base) { retrofit(base).create(XtreamApiService::class.java) }
    }

    fun getPanelApi(url: String): PanelApiService =
        Retrofit.Builder()
            .baseUrl(baseUrl(url))
            .client(apiClient)
            .callbackExecutor(mainExecutor)
            .addConverterFactory(macConverterFactory)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(PanelApiService::class.java)

    private fun retrofit(base: String): Retrofit =
        Retrofit.Builder()
            .baseUrl(base)
            .client(apiClient)
            .callbackExecutor(mainExecutor)
            .addConverterFactory(GsonConverterFactory.create())
            .build()

    private fun baseUrl(url: String): String = url.trim().trimEnd('/') + "/"
}
