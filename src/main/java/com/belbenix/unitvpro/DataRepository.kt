/*
 * Loads an Xtream-style catalog (live, VOD and series categories and streams) into the shared
 * DataHolder and answers UI requests from it, either from a per-account SharedPreferences cache or
 * from the network. At startup, preloadAllDataSequentially tries loadFromCache. On a hit it
 * schedules a silent background refresh. On a miss it downloads six lists one after another with
 * pauses, then calls saveToCache. The callback loaders return the in-memory list when it is
 * non-empty and otherwise use Retrofit enqueue. VOD and series filtering runs on
 * catalogFilterExecutor and is posted back through mainHandler. Series have extra fallbacks: a
 * per-category get_series, one shared global get_series with queued callers, and a
 * category-by-category sweep. clearLocalSessionCache resets that shared state and bumps
 * sessionGeneration so late answers are ignored.
 */
package com.belbenix.unitvpro

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.concurrent.Executors

// Repositório de dados responsável por gerenciar chamadas de rede e cache de dados
class DataRepository(
    private val networkManager: NetworkManager,
    private val dnsManager: DnsManager
) {
    // Filtering runs off the main thread so large catalogs do not block the UI.
    private val catalogFilterExecutor = Executors.newFixedThreadPool(2)
    /**
     * Results filtered on catalogFilterExecutor are posted through this handler, so callers of
     * loadVodStreams, loadSeries and the backfill always receive them on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /** Set once a global `get_series` request succeeded, so it is not repeated. */
    @Volatile
    private var seriesGlobalFallbackAttempted = false

    /** Callers waiting on the single in-flight global `get_series` request. */
    private val seriesGlobalBackfillLock = Any()
    /**
     * Each entry pairs the category a caller wanted with its callback. The list is only touched
     * inside synchronized(seriesGlobalBackfillLock), and it is drained all at once when the global
     * request finishes.
     */
    private val pendingSeriesGlobalBackfill = ArrayList<Pair<String, (List<SeriesStream>) -> Unit>>()
    /**
     * Guarded by seriesGlobalBackfillLock. Only the caller that flips it from false to true sends
     * the global request; later callers just join the queue.
     */
    private var seriesGlobalBackfillInFlight = false

    /** Grows with each cleared session, so answers asked for by an earlier session are dropped. */
    @Volatile
    private var sessionGeneration = 0

    /** The background refresh scheduled by a cache hit; a cleared session cancels it. */
    private var silentRefreshJob: Job? = null

    /**
     * Two pacing values and a cap for the series sweeps. The coroutine sweep waits 100 ms between
     * categories and the callback sweep waits 60 ms. Both look at no more than 400 categories, so
     * a full suspend sweep spends at least 400 × 100 ms = 40 s in pauses alone.
     */
    companion object {
        private const val SERIES_AGGREGATE_DELAY_MS = 100L
        private const val MAX_CATEGORIES_TO_AGGREGATE = 400
        private const val AGGREGATE_STEP_DELAY_MS = 60L
    }

    /** Normaliza IDs de categoria Xtream (trim; nulo vira vazio). */
    private fun normalizeXtreamCategoryId(raw: String?): String = raw?.trim().orEmpty()

    /** Compara IDs de categoria de forma tolerante (ex.: "1" vs "01", espaços, numérico). */
    private fun xtreamCategoryIdsMatch(streamValue: String?, categoryWant: String): Boolean {
        // A blank wanted id never matches anything, so a blank filter cannot select streams by
        // accident; callers treat "0" or empty as "all" before reaching here.
        val b = categoryWant.trim()
        if (b.isEmpty()) return false
        val a = normalizeXtreamCategoryId(streamValue)
        if (a == b) return true
        // Numeric fallback: want "07" and stream " 7" trim to "07" and "7", which differ as
        // strings but both parse to 7, so they match. Non-numeric ids only match when exactly
        // equal after trimming, with case preserved.
        val na = a.toIntOrNull()
        val nb = b.toIntOrNull()
        return na != null && nb != null && na == nb
    }

    /**
     * Tries three tiers in order. "0" or empty returns the whole list. Otherwise it returns
     * streams whose categoryId matches. If none match, it looks up the category in
     * DataHolder.vodCategories and returns streams whose categoryName normalizes, via
     * CategoryNameUtils.normalizeForMatch, to the same value as that category's name. Otherwise it
     * returns an empty list.
     */
    private fun filterVodStreamsLocal(full: List<VodStream>, categoryId: String): List<VodStream> {
        val want = categoryId.trim()
        // "0" and empty both mean "all categories", the same convention used by
        // fetchVodStreamsFromNetwork and seriesQueryCategoryId.
        if (want == "0" || want.isEmpty()) return full
        val byId = full.filter { xtreamCategoryIdsMatch(it.categoryId, want) }
        if (byId.isNotEmpty()) return byId
        // The name fallback depends on DataHolder.vodCategories having been loaded; with no
        // categories in memory, catMeta is null and the result is empty.
        val catMeta = DataHolder.vodCategories.find { xtreamCategoryIdsMatch(it.categoryId, want) }
        if (catMeta != null) {
            val wantName = CategoryNameUtils.normalizeForMatch(catMeta.categoryName)
            if (wantName.isNotEmpty()) {
                val byName = full.filter { v ->
                    val n = v.categoryName
                    !n.isNullOrBlank() &&
                        CategoryNameUtils.normalizeForMatch(n) == wantName
                }
                if (byName.isNotEmpty()) return byName
            }
        }
        // An empty result here is what makes loadVodStreams go to the network for that category.
        return emptyList()
    }

    /**
     * Symmetric match with one guard. Equal strings match, and so does a series name that contains
     * the category name. The reverse case, where the category name contains the series name, only
     * counts when the category name has at least 4 characters. Example: series "do" and category
     * "doc" give false, because "doc" has length 3. Series "drama" and category "drama kr" give
     * true.
     */
    private fun normalizedSeriesCategoryNameLooselyMatches(seriesNorm: String, categoryNorm: String): Boolean {
        if (seriesNorm.isEmpty() || categoryNorm.isEmpty()) return false
        if (seriesNorm == categoryNorm) return true
        if (seriesNorm.contains(categoryNorm)) return true
        return categoryNorm.length >= 4 && categoryNorm.contains(seriesNorm)
    }

    /**
     * Same tiers as the VOD filter, but the name tier uses the loose matcher above. It can
     * therefore also return series from other ids whose normalized category name contains, or is
     * contained in, the wanted one.
     */
    private fun filterSeriesStreamsLocal(all: List<SeriesStream>, categoryId: String): List<SeriesStream> {
        val want = categoryId.trim()
        if (want == "0" || want.isEmpty()) return all
        val byId = all.filter { xtreamCategoryIdsMatch(it.categoryId, want) }
        if (byId.isNotEmpty()) return byId
        // With no metadata for this id, byId is empty here, so the result is an empty list.
        val catMeta = DataHolder.seriesCategories.find { xtreamCategoryIdsMatch(it.categoryId, want) } ?: return byId
        val wantName = CategoryNameUtils.normalizeForMatch(catMeta.categoryName)
        if (wantName.isEmpty()) return byId
        // Scans the whole catalog again by name, since no stream carried a matching id.
        return all.filter { sr ->
            val n = sr.categoryName
            !n.isNullOrBlank() &&
                run {
                    val sn = CategoryNameUtils.normalizeForMatch(n)
                    sn == wantName || normalizedSeriesCategoryNameLooselyMatches(sn, wantName)
                }
        }
    }

    // Tag para logs do repositório
    private val TAG = "DataRepository"

    // URL base do painel de configuração
    private val PANEL_URL = System.getProperty("unitv.panel.url", "https://config-panel.example/")

    // Instância do Gson para processamento de JSON
    private val gson = Gson()

    // Configurações para persistência de cache em disco
    private val CACHE_PREFS = "app_cache_unitv"
    /**
     * Holds the account key stored alongside the cached lists. loadFromCache compares it for exact
     * equality before trusting anything else in the prefs.
     */
    private val KEY_CACHE_ACCOUNT = "cache_account_key"

    private fun cacheAccountKey(dns: String, user: String, pass: String) =
        dns.trimEnd('/') + "|" + user + "|" + pass

    /**
     * Apaga o cache em disco e zera listas em memória.
     */
    fun clearLocalSessionCache(context: Context) {
        // commit() writes synchronously, so the disk cache is already gone when this method
        // returns. That ordering matters if a new login follows right away.
        try {
            context.getSharedPreferences(CACHE_PREFS, Context.MODE_PRIVATE).edit().clear().commit()
        } catch (e: Exception) {
            // A prefs failure is only logged; the in-memory reset below still runs.
            Log.e(TAG, "Erro ao limpar prefs de cache: ${e.message}")
        }
        // Queued backfill callers are dropped without being called, and the in-flight flag is
        // released so the next session can start its own global request.
        synchronized(seriesGlobalBackfillLock) {
            pendingSeriesGlobalBackfill.clear()
            seriesGlobalBackfillInFlight = false
        }
        // Lets the next session try the global get_series again.
        seriesGlobalFallbackAttempted = false
        // Any global get_series still in flight captured the old value, so its callbacks return
        // early instead of writing into the new session's data.
        sessionGeneration++
        silentRefreshJob?.cancel()
        // The in-memory catalog is reset last, after every path that could write into it has been
        // invalidated.
        DataHolder.clearStreamingData()
    }

    /**
     * Restaura [DataHolder] do cache em disco da mesma conta, sem exigir um download completo.
     */
    fun tryRestoreDataHolderFromDisk(context: Context, dns: String, user: String, pass: String): Boolean {
        // Already loaded with live streams means nothing to restore; note that this path does not
        // check which account the data belongs to.
        if (DataHolder.isDataLoaded && DataHolder.liveStreams.isNotEmpty()) return true
        // loadFromCache writes into DataHolder as a side effect and returns true only when the
        // stored account key matches and the cached live streams are non-empty.
        val ok = loadFromCache(context, dns, user, pass)
        if (ok) {
            DataHolder.isDataLoaded = true
        }
        return ok
    }

    // Obtém o serviço da API Xtreamcodes através do gerenciador de rede
    fun getXtreamApi(dns: String): XtreamApiService {
        return networkManager.getXtreamApi(dns)
    }

    // Orquestra o carregamento de todos os dados necessários para o aplicativo
    // Reporta o progresso para a interface via callback onProgress
    suspend fun preloadAllDataSequentially(
        dns: String, 
        user: String, 
        pass: String, 
        onProgress: (step: Int, total: Int) -> Unit
    ) {
        // Uses the application context so the cache can be read and written without holding an
        // Activity.
        val context = UnitVApp.instance.applicationContext
        
        // Tenta carregar do cache primeiro para resposta instantânea
        if (loadFromCache(context, dns, user, pass)) {
            Log.d(TAG, "Dados carregados do cache local.")
            // Reports 6 of 6, matching totalSteps in the full download, so the progress UI
            // completes at once.
            onProgress(6, 6) // Reporta progresso completo instantaneamente
            DataHolder.isDataLoaded = true
            
            // Agenda uma atualização em background após 10 segundos
            silentRefreshJob = CoroutineScope(Dispatchers.IO).launch {
                delay(10000)
                refreshCacheSilently(dns, user, pass)
            }
            return
        }

        // Cache miss or account mismatch: do the full sequential download off the main thread.
        withContext(Dispatchers.IO) {
            downloadFullCatalogToMemoryAndDisk(dns, user, pass, onProgress)
        }
    }

    /**
     * Baixa o catálogo completo, popula [DataHolder] e atualiza o cache em disco (sobrescrita).
     */
    suspend fun forceRefreshAllDataFromNetwork(
        dns: String,
        user: String,
        pass: String,
        onProgress: (step: Int, total: Int) -> Unit
    ) {
        // Skips the cache check entirely and always downloads, then overwrites the disk cache.
        withContext(Dispatchers.IO) {
            downloadFullCatalogToMemoryAndDisk(dns, user, pass, onProgress)
        }
    }

    private suspend fun downloadFullCatalogToMemoryAndDisk(
        dns: String,
        user: String,
        pass: String,
        onProgress: (step: Int, total: Int) -> Unit
    ) {
        val context = UnitVApp.instance.applicationContext
        // Six steps, each reporting progress after its request. The pauses are 1.5 + 1.5 + 2 + 5 +
        // 5 = 15 s in total, not counting request time.
        val totalSteps = 6
        var currentStep = 0

        // Requests are spaced out with pauses between them
        
        loadLiveCategoriesSuspend(dns, user, pass)
        onProgress(++currentStep, totalSteps)
        delay(1500)

        loadVodCategoriesSuspend(dns, user, pass)
        onProgress(++currentStep, totalSteps)
        delay(1500)

        // Series categories are fetched before loadSeriesSuspend because its aggregation fallback
        // iterates over them.
        loadSeriesCategoriesSuspend(dns, user, pass)
        onProgress(++currentStep, totalSteps)
        delay(2000)

        loadLiveStreamsSuspend(dns, user, pass)
        onProgress(++currentStep, totalSteps)
        delay(5000)

        loadVodStreamsSuspend(dns, user, pass)
        onProgress(++currentStep, totalSteps)
        delay(5000)

        loadSeriesSuspend(dns, user, pass)
        onProgress(++currentStep, totalSteps)

        // The cache is saved with whatever lists ended up in DataHolder, including lists left
        // unchanged by failed steps. isDataLoaded is set only after the save has been queued.
        saveToCache(context, dns, user, pass)
        DataHolder.isDataLoaded = true
    }

    /**
     * Silently refreshes all APIs in the background, with long pauses between requests.
     */
    private suspend fun refreshCacheSilently(dns: String, user: String, pass: String) {
        // Same six requests as the full download, with longer pauses of 5 + 5 + 8 + 8 + 8 = 34 s.
        // Each result goes through replaceListIfNotWiping so a transient empty answer does not
        // erase what the UI is showing.
        try {
            val api = networkManager.getXtreamApi(dns)
            
            val lCat = api.getLiveCategoriesSuspend(user, pass)
            replaceListIfNotWiping("liveCategories", lCat, DataHolder.liveCategories) { DataHolder.liveCategories = it }
            delay(5000)
            
            val vCat = api.getVodCategoriesSuspend(user, pass)
            replaceListIfNotWiping("vodCategories", vCat, DataHolder.vodCategories) { DataHolder.vodCategories = it }
            delay(5000)
            
            val sCat = api.getSeriesCategoriesSuspend(user, pass)
            replaceListIfNotWiping("seriesCategories", sCat, DataHolder.seriesCategories) { DataHolder.seriesCategories = it }
            delay(8000)
            
            val lStr = api.getLiveStreamsSuspend(user, pass)
            replaceListIfNotWiping("liveStreams", lStr, DataHolder.liveStreams) { DataHolder.liveStreams = it }
            delay(8000)
            
            val vStr = api.getVodStreamsSuspend(user, pass)
            replaceListIfNotWiping("allMovies", vStr, DataHolder.allMovies) { DataHolder.allMovies = it }
            delay(8000)
            
            val sStr = api.getSeriesSuspend(user, pass)
            replaceListIfNotWiping("allSeries", sStr, DataHolder.allSeries) { DataHolder.allSeries = it }
            
            // The per-category sweep only runs when the global series list is still empty but
            // categories are known.
            if (DataHolder.allSeries.isEmpty() && DataHolder.seriesCategories.isNotEmpty()) {
                aggregateSeriesSuspend(api, user, pass)
            }
            
            // Saves all six lists, including any that were kept unchanged.
            saveToCache(UnitVApp.instance.applicationContext, dns, user, pass)
            Log.d(TAG, "Cache atualizado em background silencioso.")
        } catch (e: Exception) {
            Log.e(TAG, "Erro na atualização silenciosa: ${e.message}")
        }
    }

    /** Evita que uma resposta vazia transitória apague a lista em memória (ex.: VOD). */
    private fun <T> replaceListIfNotWiping(
        label: String,
        response: Response<List<T>>,
        current: List<T>,
        apply: (List<T>) -> Unit
    ) {
        // Keeps the current list when the response fails, when the body is null, or when the body
        // is empty while the current list is not. Example: 1200 movies in memory and the server
        // returns [] means the 1200 are kept and a warning is logged. An empty body over an empty
        // list is applied, which changes nothing.
        if (!response.isSuccessful) return
        val body = response.body() ?: return
        if (body.isEmpty() && current.isNotEmpty()) {
            Log.w(TAG, "refresh: mantendo $label (${current.size} itens); servidor devolveu lista vazia.")
            return
        }
        apply(body)
    }

    /**
     * Stores the account key, all six lists as JSON and a timestamp in one edit. apply() writes in
     * the background, so the data may not be on disk yet when this returns.
     */
    private fun saveToCache(context: Context, dns: String, user: String, pass: String) {
        try {
            val prefs = context.getSharedPreferences(CACHE_PREFS, Context.MODE_PRIVATE)
            with(prefs.edit()) {
                putString(KEY_CACHE_ACCOUNT, cacheAccountKey(dns, user, pass))
                putString("live_cat", gson.toJson(DataHolder.liveCategories))
                putString("vod_cat", gson.toJson(DataHolder.vodCategories))
                putString("series_cat", gson.toJson(DataHolder.seriesCategories))
                putString("live_streams", gson.toJson(DataHolder.liveStreams))
                putString("vod_streams", gson.toJson(DataHolder.allMovies))
                putString("series_streams", gson.toJson(DataHolder.allSeries))
                // Time of the save in epoch milliseconds.
                putLong("last_update", System.currentTimeMillis())
                apply()
            }
            Log.i(TAG, "Dados salvos no cache local.")
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao salvar cache: ${e.message}")
        }
    }

    private fun loadFromCache(context: Context, dns: String, user: String, pass: String): Boolean {
        try {
            val prefs = context.getSharedPreferences(CACHE_PREFS, Context.MODE_PRIVATE)
            // Having no live_streams key is taken to mean no cache exists at all.
            if (!prefs.contains("live_streams")) return false

            val expected = cacheAccountKey(dns, user, pass)
            val stored = prefs.getString(KEY_CACHE_ACCOUNT, null)
            // A missing key or one written by another account, server or password rejects the
            // cache before any list is touched.
            if (stored == null || stored != expected) {
                Log.d(TAG, "Cache ignorado: conta diferente da sessão atual.")
                return false
            }

            // A missing key falls back to "[]"; the ?: emptyList() covers a stored value that
            // deserializes to null.
            DataHolder.liveCategories = gson.fromJson<List<Category>>(prefs.getString("live_cat", "[]"), object : TypeToken<List<Category>>() {}.type) ?: emptyList()
            DataHolder.vodCategories = gson.fromJson<List<Category>>(prefs.getString("vod_cat", "[]"), object : TypeToken<List<Category>>() {}.type) ?: emptyList()
            DataHolder.seriesCategories = gson.fromJson<List<Category>>(prefs.getString("series_cat", "[]"), object : TypeToken<List<Category>>() {}.type) ?: emptyList()
            DataHolder.liveStreams = gson.fromJson<List<LiveStream>>(prefs.getString("live_streams", "[]"), object : TypeToken<List<LiveStream>>() {}.type) ?: emptyList()
            DataHolder.allMovies = gson.fromJson<List<VodStream>>(prefs.getString("vod_streams", "[]"), object : TypeToken<List<VodStream>>() {}.type) ?: emptyList()
            DataHolder.allSeries = gson.fromJson<List<SeriesStream>>(prefs.getString("series_streams", "[]"), object : TypeToken<List<SeriesStream>>() {}.type) ?: emptyList()

            // Success depends only on live streams being non-empty. When this returns false here,
            // DataHolder has already been overwritten with the cached lists.
            return DataHolder.liveStreams.isNotEmpty()
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao carregar cache: ${e.message}")
            return false
        }
    }

    // Métodos suspend para carregamento sequencial (usados no preload)
    private suspend fun loadLiveCategoriesSuspend(dns: String, user: String, pass: String) {
        // On a successful response the list is replaced, with a null body becoming empty. A
        // non-successful response leaves the old list. Exceptions are printed and swallowed so the
        // preload sequence continues.
        try { getXtreamApi(dns).getLiveCategoriesSuspend(user, pass).let { if (it.isSuccessful) DataHolder.liveCategories = it.body() ?: emptyList() } } catch (e: Exception) { e.printStackTrace() }
    }

    private suspend fun loadVodCategoriesSuspend(dns: String, user: String, pass: String) {
        try { getXtreamApi(dns).getVodCategoriesSuspend(user, pass).let { if (it.isSuccessful) DataHolder.vodCategories = it.body() ?: emptyList() } } catch (e: Exception) { e.printStackTrace() }
    }

    private suspend fun loadSeriesCategoriesSuspend(dns: String, user: String, pass: String) {
        try { getXtreamApi(dns).getSeriesCategoriesSuspend(user, pass).let { if (it.isSuccessful) DataHolder.seriesCategories = it.body() ?: emptyList() } } catch (e: Exception) { e.printStackTrace() }
    }

    private suspend fun loadLiveStreamsSuspend(dns: String, user: String, pass: String) {
        try { getXtreamApi(dns).getLiveStreamsSuspend(user, pass).let { if (it.isSuccessful) DataHolder.liveStreams = it.body() ?: emptyList() } } catch (e: Exception) { e.printStackTrace() }
    }

    private suspend fun loadVodStreamsSuspend(dns: String, user: String, pass: String) {
        try { getXtreamApi(dns).getVodStreamsSuspend(user, pass).let { if (it.isSuccessful) DataHolder.allMovies = it.body() ?: emptyList() } } catch (e: Exception) { e.printStackTrace() }
    }

    private suspend fun loadSeriesSuspend(dns: String, user: String, pass: String) {
        try {
            val api = getXtreamApi(dns)
            // A successful response replaces allSeries even when empty, which is exactly the case
            // the fallback below handles.
            api.getSeriesSuspend(user, pass).let { if (it.isSuccessful) DataHolder.allSeries = it.body() ?: emptyList() }
            // Some servers answer the global series call with nothing; fetching per category can
            // rebuild the catalog when categories are known.
            if (DataHolder.allSeries.isEmpty() && DataHolder.seriesCategories.isNotEmpty()) {
                aggregateSeriesSuspend(api, user, pass)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Builds a map keyed by seriesId, seeded with any existing series that have a positive id. It
     * then fetches each category in order, up to 400, pausing 100 ms between them. A failure in
     * one category is logged and the sweep moves on.
     */
    private suspend fun aggregateSeriesSuspend(api: XtreamApiService, user: String, pass: String) {
        val categories = DataHolder.seriesCategories
            .filter { it.categoryId.isNotBlank() }
            .take(MAX_CATEGORIES_TO_AGGREGATE)
        if (categories.isEmpty()) return

        val byId = LinkedHashMap<Int, SeriesStream>()
        DataHolder.allSeries.forEach { if (it.seriesId > 0) byId[it.seriesId] = it }

        for (cat in categories) {
            val catId = cat.categoryId.trim()
            if (catId.isEmpty()) continue
            try {
                val response = api.getSeriesSuspend(user, pass, seriesCategoryId = catId)
                if (response.isSuccessful) {
                    // A null body on success counts as an empty category.
                    val list = response.body() ?: emptyList()
                    list.forEach { s ->
                        if (s.seriesId == 0) return@forEach
                        // Stamps the category being swept onto series that came back without one,
                        // so later local filtering by id can find them.
                        val t = if (s.categoryId.isNullOrBlank()) s.copy(categoryId = catId) else s
                        val prev = byId[t.seriesId]
                        // The first occurrence of an id keeps all its fields. A later occurrence
                        // only fills a blank categoryId or categoryName. Example: series 55 seen
                        // first in category "3" and then in "9" stays in "3".
                        byId[t.seriesId] = if (prev == null) t else enrichSeriesStreamCategoryMeta(prev, t)
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "aggregateSeriesSuspend cat=${catId}: ${e.message}")
            }
            delay(SERIES_AGGREGATE_DELAY_MS)
        }
        // Leaves allSeries untouched when nothing was collected at all.
        if (byId.isNotEmpty()) {
            DataHolder.allSeries = byId.values.toList()
            Log.i(TAG, "aggregateSeriesSuspend: ${byId.size} séries (${categories.size} categorias)")
        }
    }

    // Métodos com callback para carregamento sob demanda via interface
    fun loadLiveCategories(dns: String, user: String, pass: String, callback: (List<Category>) -> Unit) {
        // A non-empty in-memory list is returned synchronously on the caller's thread; an empty
        // one always triggers a request.
        if (DataHolder.liveCategories.isNotEmpty()) {
            callback(DataHolder.liveCategories)
            return
        }
        getXtreamApi(dns).getLiveCategories(user, pass).enqueue(
            object : Callback<List<Category>> {
                override fun onResponse(call: Call<List<Category>>, response: Response<List<Category>>) {
                    // A failed or empty answer gives the caller an empty list and does not
                    // overwrite what is already stored.
                    val list = if (response.isSuccessful) response.body() ?: emptyList() else emptyList()
                    if (list.isNotEmpty()) {
                        DataHolder.liveCategories = list
                    }
                    callback(list)
                }

                override fun onFailure(call: Call<List<Category>>, t: Throwable) {
                    callback(emptyList())
                }
            }
        )
    }

    fun loadLiveStreams(dns: String, user: String, pass: String, callback: (List<LiveStream>) -> Unit) {
        if (DataHolder.liveStreams.isNotEmpty()) {
            callback(DataHolder.liveStreams)
            return
        }
        getXtreamApi(dns).getLiveStreams(user, pass).enqueue(
            object : Callback<List<LiveStream>> {
                override fun onResponse(call: Call<List<LiveStream>>, response: Response<List<LiveStream>>) {
                    val list = if (response.isSuccessful) response.body() ?: emptyList() else emptyList()
                    if (list.isNotEmpty()) {
                        DataHolder.liveStreams = list
                    }
                    callback(list)
                }

                override fun onFailure(call: Call<List<LiveStream>>, t: Throwable) {
                    callback(emptyList())
                }
            }
        )
    }

    /**
     * With movies in memory, filtering runs off the main thread. An empty result for a specific
     * category falls back to the network, while "0" or empty always answers with the full list.
     * Without movies in memory, the request goes straight to the network.
     */
    fun loadVodStreams(dns: String, user: String, pass: String, categoryId: String, callback: (List<VodStream>) -> Unit) {
        val want = categoryId.trim()
        if (DataHolder.allMovies.isNotEmpty()) {
            catalogFilterExecutor.execute {
                // Reads DataHolder.allMovies when the task runs, not when it was queued, so a
                // concurrent refresh may already be reflected.
                val full = DataHolder.allMovies
                val filtered = filterVodStreamsLocal(full, want)
                mainHandler.post {
                    // This runs on the main thread, so the network fallback is also started from
                    // there.
                    if (filtered.isEmpty() && want != "0" && want.isNotEmpty()) {
                        fetchVodStreamsFromNetwork(dns, user, pass, want, callback)
                    } else {
                        callback(filtered)
                    }
                }
            }
            return
        }
        fetchVodStreamsFromNetwork(dns, user, pass, want, callback)
    }

    private fun fetchVodStreamsFromNetwork(
        dns: String,
        user: String,
        pass: String,
        categoryId: String,
        callback: (List<VodStream>) -> Unit
    ) {
        // "0" or empty sends no category parameter to get_vod_streams. The result goes only to the
        // callback and is never stored in DataHolder.allMovies.
        val apiCat = if (categoryId == "0" || categoryId.isEmpty()) null else categoryId
        getXtreamApi(dns).getVodStreams(user, pass, "get_vod_streams", apiCat).enqueue(
            object : Callback<List<VodStream>> {
                override fun onResponse(call: Call<List<VodStream>>, response: Response<List<VodStream>>) {
                    val list = if (response.isSuccessful) response.body() ?: emptyList() else emptyList()
                    callback(list)
                }

                override fun onFailure(call: Call<List<VodStream>>, t: Throwable) {
                    callback(emptyList())
                }
            }
        )
    }

    /**
     * Séries na grelha: filtro no catálogo já em memória (após `get_series` por categoria ou cache).
     * Faz rede quando o catálogo local está vazio ou o filtro local não devolve nada.
     */
    fun loadSeries(dns: String, user: String, pass: String, categoryId: String, callback: (List<SeriesStream>) -> Unit) {
        // Follows the same pattern as loadVodStreams, but an empty local result sends any
        // category, including "0", to the network, where further series fallbacks follow.
        val want = categoryId.trim()
        if (DataHolder.allSeries.isNotEmpty()) {
            catalogFilterExecutor.execute {
                var filtered = DataHolder.allSeries
                if (want != "0" && want.isNotEmpty()) {
                    filtered = filterSeriesStreamsLocal(filtered, want)
                }
                mainHandler.post {
                    if (filtered.isNotEmpty()) {
                        callback(filtered)
                    } else {
                        fetchSeriesFromNetwork(dns, user, pass, want, callback)
                    }
                }
            }
            return
        }
        fetchSeriesFromNetwork(dns, user, pass, want, callback)
    }

    /**
     * Maps the "all" convention ("0" or empty) to no category parameter for get_series.
     */
    private fun seriesQueryCategoryId(want: String): String? =
        if (want != "0" && want.isNotEmpty()) want else null

    private fun fetchSeriesFromNetwork(
        dns: String,
        user: String,
        pass: String,
        want: String,
        callback: (List<SeriesStream>) -> Unit
    ) {
        val api = getXtreamApi(dns)
        val apiCat = seriesQueryCategoryId(want)
        // Handles a non-empty answer here. An empty or failed answer falls through to the shared
        // global backfill.
        api.getSeries(user, pass, "get_series", apiCat).enqueue(
            object : Callback<List<SeriesStream>> {
                override fun onResponse(call: Call<List<SeriesStream>>, response: Response<List<SeriesStream>>) {
                    val list = if (response.isSuccessful) response.body() ?: emptyList() else emptyList()
                    if (list.isNotEmpty()) {
                        var merged = list
                        // Category request: series without a categoryId are stamped with the
                        // wanted one, then appended to allSeries. plus followed by distinctBy
                        // keeps the first occurrence, so series already in memory win over the new
                        // copies.
                        if (want != "0" && want.isNotEmpty()) {
                            val stamped = list.map { s ->
                                if (s.categoryId.isNullOrBlank()) s.copy(categoryId = want) else s
                            }
                            DataHolder.allSeries = DataHolder.allSeries.plus(stamped).distinctBy { it.seriesId }
                            // The stamped list is filtered again. If the server returned series
                            // tagged with other ids and the filter finds nothing, the caller still
                            // gets the whole stamped response.
                            val filtered = filterSeriesStreamsLocal(stamped, want)
                            merged = if (filtered.isNotEmpty()) filtered else stamped
                        } else {
                            // A global request replaces the catalog outright.
                            DataHolder.allSeries = list
                        }
                        callback(merged)
                        return
                    }
                    enqueueGlobalSeriesBackfillAndFilter(dns, user, pass, want, callback)
                }

                override fun onFailure(call: Call<List<SeriesStream>>, t: Throwable) {
                    enqueueGlobalSeriesBackfillAndFilter(dns, user, pass, want, callback)
                }
            }
        )
    }

    /**
     * Um único `get_series` global por sessão; vários callers em fila recebem filtros locais.
     */
    private fun enqueueGlobalSeriesBackfillAndFilter(
        dns: String,
        user: String,
        pass: String,
        want: String,
        callback: (List<SeriesStream>) -> Unit
    ) {
        // After one successful global fetch this session, every later caller is answered by
        // filtering memory, with no further requests.
        if (seriesGlobalFallbackAttempted) {
            catalogFilterExecutor.execute {
                val full = DataHolder.allSeries
                val filtered = filterSeriesStreamsLocal(full, want)
                mainHandler.post { callback(filtered) }
            }
            return
        }
        // Queues this caller first. Only the caller that finds no request in flight goes on to
        // send it. Example: three screens asking for "5", "8" and "5" while nothing is in flight
        // produce one request and three queued entries.
        synchronized(seriesGlobalBackfillLock) {
            pendingSeriesGlobalBackfill.add(want to callback)
            if (seriesGlobalBackfillInFlight) return
            seriesGlobalBackfillInFlight = true
        }
        // Captured before the request so a clearLocalSessionCache during the call can be detected;
        // the queue and flag were already reset there.
        val generation = sessionGeneration
        getXtreamApi(dns).getSeries(user, pass, "get_series", null).enqueue(
            object : Callback<List<SeriesStream>> {
                override fun onResponse(call: Call<List<SeriesStream>>, response: Response<List<SeriesStream>>) {
                    if (generation != sessionGeneration) return
                    // A failed response becomes an empty list, and an empty list is not merged.
                    val full = if (response.isSuccessful) response.body() ?: emptyList() else emptyList()
                    if (full.isNotEmpty()) {
                        mergeSeriesIntoDataHolder(full)
                    }
                    // Only a successful response, even an empty one, marks the fallback as done.
                    // After an empty success, later callers filter whatever is in memory.
                    if (response.isSuccessful) {
                        seriesGlobalFallbackAttempted = true
                    }
                    // The flag is released and the queue drained in one locked step, so a caller
                    // arriving afterwards either sees the completed state or starts a fresh
                    // request.
                    val pending = synchronized(seriesGlobalBackfillLock) {
                        seriesGlobalBackfillInFlight = false
                        val copy = ArrayList(pendingSeriesGlobalBackfill)
                        pendingSeriesGlobalBackfill.clear()
                        copy
                    }
                    // Every queued caller is filtered against the same snapshot of allSeries, and
                    // each result is posted separately to the main thread.
                    catalogFilterExecutor.execute {
                        val source = DataHolder.allSeries
                        pending.forEach { (w, cb) ->
                            val filtered = filterSeriesStreamsLocal(source, w)
                            mainHandler.post { cb(filtered) }
                        }
                    }
                }

                override fun onFailure(call: Call<List<SeriesStream>>, t: Throwable) {
                    if (generation != sessionGeneration) return
                    // The fallback is not marked as done, so the next caller retries the request;
                    // everyone queued now receives an empty list.
                    val pending = synchronized(seriesGlobalBackfillLock) {
                        seriesGlobalBackfillInFlight = false
                        val copy = ArrayList(pendingSeriesGlobalBackfill)
                        pendingSeriesGlobalBackfill.clear()
                        copy
                    }
                    mainHandler.post {
                        pending.forEach { (_, cb) -> cb(emptyList()) }
                    }
                }
            }
        )
    }

    /**
     * Funde metadados de categoria entre duas linhas do mesmo seriesId.
     */
    private fun enrichSeriesStreamCategoryMeta(primary: SeriesStream, secondary: SeriesStream): SeriesStream =
        primary.copy(
            categoryId = primary.categoryId?.takeIf { it.isNotBlank() } ?: secondary.categoryId?.takeIf { it.isNotBlank() },
            categoryName = primary.categoryName?.takeIf { it.isNotBlank() } ?: secondary.categoryName?.takeIf { it.isNotBlank() },
        )

    /**
     * A null or blank implicit id returns the chunk unchanged; otherwise only series with a blank
     * categoryId are stamped.
     */
    private fun tagSeriesChunkWithImplicitCategory(
        chunk: List<SeriesStream>,
        implicitCategoryId: String?,
    ): List<SeriesStream> {
        if (implicitCategoryId.isNullOrBlank()) return chunk
        return chunk.map { s ->
            if (s.categoryId.isNullOrBlank()) s.copy(categoryId = implicitCategoryId) else s
        }
    }

    /**
     * Rebuilds allSeries as an ordered map. Existing series keep their position, new ids are
     * appended, and series with id 0 are dropped from both sides. Duplicates are resolved with
     * enrichSeriesStreamCategoryMeta, so existing non-blank category fields win. With
     * implicitCategoryIdIfMissing left null, as in the backfill call, no stamping happens.
     */
    private fun mergeSeriesIntoDataHolder(chunk: List<SeriesStream>, implicitCategoryIdIfMissing: String? = null) {
        val tagged = tagSeriesChunkWithImplicitCategory(chunk, implicitCategoryIdIfMissing)
        if (tagged.isEmpty()) return
        val map = LinkedHashMap<Int, SeriesStream>()
        DataHolder.allSeries.forEach { if (it.seriesId != 0) map[it.seriesId] = it }
        tagged.forEach { s ->
            if (s.seriesId != 0) {
                val prev = map[s.seriesId]
                map[s.seriesId] = if (prev == null) s else enrichSeriesStreamCategoryMeta(prev, s)
            }
        }
        DataHolder.allSeries = map.values.toList()
    }

    /**
     * Works like loadLiveCategories: memory first, and only a non-empty answer is stored.
     */
    fun loadSeriesCategories(dns: String, user: String, pass: String, callback: (List<Category>) -> Unit) {
        if (DataHolder.seriesCategories.isNotEmpty()) {
            callback(DataHolder.seriesCategories)
            return
        }
        getXtreamApi(dns).getSeriesCategories(user, pass).enqueue(
            object : Callback<List<Category>> {
                override fun onResponse(call: Call<List<Category>>, response: Response<List<Category>>) {
                    val list = if (response.isSuccessful) response.body() ?: emptyList() else emptyList()
                    if (list.isNotEmpty()) {
                        DataHolder.seriesCategories = list
                    }
                    callback(list)
                }

                override fun onFailure(call: Call<List<Category>>, t: Throwable) {
                    callback(emptyList())
                }
            }
        )
    }

    /**
     * Home / Início: catálogo único de séries (`get_series` global), para renderizar os carrosséis por categoria localmente.
     */
    fun ensureSeriesShowcaseLoaded(dns: String, user: String, pass: String, onDone: () -> Unit) {
        // onDone is always posted rather than called directly, so callers see the same
        // asynchronous behavior on early exits and after network work.
        val main = Handler(Looper.getMainLooper())
        // Without a server or user there is nothing to fetch.
        if (dns.isBlank() || user.isBlank()) {
            main.post { onDone() }
            return
        }
        // Any series already in memory is treated as the showcase being ready.
        if (DataHolder.allSeries.isNotEmpty()) {
            main.post { onDone() }
            return
        }
        val api = getXtreamApi(dns)
        // Categories are fetched first because the aggregation fallback needs them. The series
        // step runs whether this call succeeds or fails.
        api.getSeriesCategories(user, pass).enqueue(object : Callback<List<Category>> {
            override fun onResponse(call: Call<List<Category>>, response: Response<List<Category>>) {
                if (response.isSuccessful) {
                    // A successful answer replaces the categories even when its body is empty or
                    // null.
                    DataHolder.seriesCategories = response.body() ?: emptyList()
                }
                fetchAllSeriesForShowcase(api, dns, user, pass, main, onDone)
            }

            override fun onFailure(call: Call<List<Category>>, t: Throwable) {
                fetchAllSeriesForShowcase(api, dns, user, pass, main, onDone)
            }
        })
    }

    /**
     * A non-empty global answer is stored and persisted. An empty answer or a failure moves on to
     * the per-category sweep when categories are known. Otherwise onDone is posted with nothing
     * loaded.
     */
    private fun fetchAllSeriesForShowcase(
        api: XtreamApiService,
        dns: String,
        user: String,
        pass: String,
        main: Handler,
        onDone: () -> Unit
    ) {
        api.getSeries(user, pass, "get_series", null).enqueue(
            object : Callback<List<SeriesStream>> {
                override fun onResponse(call: Call<List<SeriesStream>>, response: Response<List<SeriesStream>>) {
                    val list = if (response.isSuccessful) response.body() ?: emptyList() else emptyList()
                    if (list.isNotEmpty()) {
                        DataHolder.allSeries = list
                    }
                    // Lista global vazia: agrega série a série por categoria.
                    if (list.isEmpty() && DataHolder.seriesCategories.isNotEmpty()) {
                        aggregateSeriesPerCategory(api, dns, user, pass, main, onDone)
                    } else {
                        if (list.isNotEmpty()) {
                            val ctx = UnitVApp.instance.applicationContext
                            // saveToCache writes every list in DataHolder, not only the series.
                            saveToCache(ctx, dns, user, pass)
                            Log.i(TAG, "Séries (get_series global) gravadas no cache local.")
                        }
                        main.post { onDone() }
                    }
                }

                override fun onFailure(call: Call<List<SeriesStream>>, t: Throwable) {
                    if (DataHolder.seriesCategories.isNotEmpty()) {
                        aggregateSeriesPerCategory(api, dns, user, pass, main, onDone)
                    } else {
                        main.post { onDone() }
                    }
                }
            }
        )
    }

    /**
     * Varredura sequencial de `get_series` por categoria.
     */
    private fun aggregateSeriesPerCategory(
        api: XtreamApiService,
        dns: String,
        user: String,
        pass: String,
        main: Handler,
        onDone: () -> Unit
    ) {
        // This is the callback version of aggregateSeriesSuspend. One request is outstanding at a
        // time, and each step is chained through main.postDelayed 60 ms after the previous answer.
        // With 400 categories that adds at least 24 s of pauses.
        val categories = DataHolder.seriesCategories
            .filter { it.categoryId.isNotBlank() }
            .take(MAX_CATEGORIES_TO_AGGREGATE)
        // With no usable categories, the cache is still saved and onDone is posted, so the caller
        // is never left waiting.
        if (categories.isEmpty()) {
            val ctx = UnitVApp.instance.applicationContext
            saveToCache(ctx, dns, user, pass)
            main.post { onDone() }
            return
        }
        val byId = LinkedHashMap<Int, SeriesStream>()
        // Starts from any series already in memory that have a positive id.
        DataHolder.allSeries.forEach { if (it.seriesId > 0) byId[it.seriesId] = it }
        aggregateSeriesPerCategoryStep(categories, byId, dns, user, pass, main, onDone, api, 0)
    }

    private fun aggregateSeriesPerCategoryStep(
        categories: List<Category>,
        byId: LinkedHashMap<Int, SeriesStream>,
        dns: String,
        user: String,
        pass: String,
        main: Handler,
        onDone: () -> Unit,
        api: XtreamApiService,
        index: Int
    ) {
        // After the last category, allSeries is replaced with the map's contents, even when it is
        // empty. The cache is then saved and onDone posted.
        if (index >= categories.size) {
            DataHolder.allSeries = byId.values.toList()
            val ctx = UnitVApp.instance.applicationContext
            saveToCache(ctx, dns, user, pass)
            Log.i(
                TAG,
                "Séries (agregadas por categoria) gravadas no cache local: ${byId.size} itens (${categories.size} cats)."
            )
            main.post { onDone() }
            return
        }
        val catId = categories[index].categoryId.trim()
        if (catId.isEmpty()) {
            main.postDelayed(
                { aggregateSeriesPerCategoryStep(categories, byId, dns, user, pass, main, onDone, api, index + 1) },
                AGGREGATE_STEP_DELAY_MS
            )
            return
        }
        // The trimmed category id is sent as the category parameter of get_series.
        api.getSeries(user, pass, "get_series", catId).enqueue(
            object : Callback<List<SeriesStream>> {
                override fun onResponse(call: Call<List<SeriesStream>>, response: Response<List<SeriesStream>>) {
                    if (response.isSuccessful) {
                        val list = response.body() ?: emptyList()
                        list.forEach { s ->
                            if (s.seriesId == 0) return@forEach
                            val t = when {
                                s.categoryId.isNullOrBlank() -> s.copy(categoryId = catId)
                                else -> s
                            }
                            val prev = byId[t.seriesId]
                            // A series already seen keeps its fields; only blank category metadata
                            // is filled in from this category's copy.
                            byId[t.seriesId] = if (prev == null) t else enrichSeriesStreamCategoryMeta(prev, t)
                        }
                    }
                    // Success and a non-successful response both advance to the next index, so one
                    // bad category does not stop the sweep.
                    main.postDelayed(
                        { aggregateSeriesPerCategoryStep(categories, byId, dns, user, pass, main, onDone, api, index + 1) },
                        AGGREGATE_STEP_DELAY_MS
                    )
                }

                // A network failure also advances the sweep, so onDone is still reached.
                override fun onFailure(call: Call<List<SeriesStream>>, t: Throwable) {
                    main.postDelayed(
                        { aggregateSeriesPerCategoryStep(categories, byId, dns, user, pass, main, onDone, api, index + 1) },
                        AGGREGATE_STEP_DELAY_MS
                    )
                }
            }
        )
    }

    /**
     * Only a successful response with a body is stored before the callback. Any failure gives the
     * callback null.
     */
    fun getPanelConfig(callback: (ConfigResponse?) -> Unit) {
        networkManager.getPanelApi(PANEL_URL).getConfig().enqueue(
            object : Callback<ConfigResponse> {
                override fun onResponse(call: Call<ConfigResponse>, response: Response<ConfigResponse>) {
                    val config = if (response.isSuccessful) response.body() else null
                    config?.let(::storePanelConfig)
                    callback(config)
                }

                override fun onFailure(call: Call<ConfigResponse>, t: Throwable) {
                    Log.e(TAG, "Erro ao obter config do painel: ${t.message}")
                    callback(null)
                }
            }
        )
    }

    /** Guarda onde o app lê: a lista de DNS no [DnsManager], os extras no [DataHolder]. */
    private fun storePanelConfig(config: ConfigResponse) {
        // A null dns list leaves DnsManager as it was.
        config.dns?.let(dnsManager::setDnsList)
        // Logo and background are only replaced by non-empty values, keeping the previous ones
        // otherwise.
        config.app_logo.takeIf { !it.isNullOrEmpty() }?.let { DataHolder.appLogoUrl = it }
        config.app_background.takeIf { !it.isNullOrEmpty() }?.let { DataHolder.appBackgroundUrl = it }
        // These fields are overwritten even when the panel sends null, clearing any earlier value.
        DataHolder.globalMessage = config.messageGlobal
        DataHolder.supportWhatsapp = config.support_whatsapp
        DataHolder.eventsUrl = config.events_url
        DataHolder.newsBannerUrl = config.news_banner_url
    }

    /**
     * Passes the MAC to the panel API. The callback gets null both for a non-successful response
     * and for a network failure, so callers cannot tell the two apart.
     */
    fun checkMac(mac: String, callback: (MacResponse?) -> Unit) {
        networkManager.getPanelApi(PANEL_URL).checkMacRaw(mac = mac).enqueue(
            object : Callback<MacResponse> {
                override fun onResponse(call: Call<MacResponse>, response: Response<MacResponse>) {
                    callback(if (response.isSuccessful) response.body() else null)
                }

                override fun onFailure(call: Call<MacResponse>, t: Throwable) {
                    callback(null)
                }
            }
        )
    }

    /**
     * Sends the credentials to the Xtream login endpoint on the given server; any failure, HTTP or
     * network, reaches the callback as null.
     */
    fun login(dns: String, user: String, pass: String, callback: (LoginResponse?) -> Unit) {
        getXtreamApi(dns).login(user, pass).enqueue(
            object : Callback<LoginResponse> {
                override fun onResponse(call: Call<LoginResponse>, response: Response<LoginResponse>) {
                    callback(if (response.isSuccessful) response.body() else null)
                }

                override fun onFailure(call: Call<LoginResponse>, t: Throwable) {
                    callback(null)
                }
            }
        )
    }

    /**
     * Fetches the short EPG for one stream id. Like the other pass-through calls, it yields null
     * on any failure and stores nothing.
     */
    fun getShortEpg(dns: String, user: String, pass: String, streamId: Int, callback: (ShortEpgResponse?) -> Unit) {
        getXtreamApi(dns).getShortEpg(user, pass, streamId).enqueue(
            object : Callback<ShortEpgResponse> {
                override fun onResponse(call: Call<ShortEpgResponse>, response: Response<ShortEpgResponse>) {
                    callback(if (response.isSuccessful) response.body() else null)
                }

                override fun onFailure(call: Call<ShortEpgResponse>, t: Throwable) {
                    callback(null)
                }
            }
        )
    }
}
