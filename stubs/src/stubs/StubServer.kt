/*
 * Stand-in for the three servers the app talks to, none of which can be reached here: the config
 * panel (/panel/: config.php and check_mac.php), an Xtream Codes server (/player_api.php and the
 * /live/, /movie/ and /series/ stream paths) and TMDB (/tmdb/movie/now_playing). It answers from
 * the JSON files in stubs/data: it checks the account, filters by category, looks items up by id,
 * Base64-encodes EPG titles as the Xtream API does and registers unknown MACs as waiting.
 * The panel's images and events page are files in stubs/data/panel.
 * In the data, "{self}" stands for this server's base URL and "{dead}" for a local port where
 * nothing listens (the panel's first DNS, so the app's DNS fallback is used).
 */
package stubs

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URLDecoder
import java.util.Base64
import java.util.Collections

class StubServer(port: Int = 0, private val dataDir: File = File("stubs/data")) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val baseUrl = "http://127.0.0.1:${server.address.port}"
    private val deadUrl = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}"
    private val gson = Gson()

    private fun load(name: String): JsonObject = JsonParser.parseString(
        File(dataDir, name).readText().replace("{self}", baseUrl).replace("{dead}", deadUrl)
    ).asJsonObject

    private val xtream = load("xtream.json")
    private val panel = load("panel.json")
    private val tmdb = load("tmdb.json")
    private var macs = panel.getAsJsonObject("macs")

    /** Every request as "path?query", in order of arrival. */
    val requests: MutableList<String> = Collections.synchronizedList(ArrayList())

    /** Back to the MAC registry of the data files, with no requests remembered. */
    fun reset() {
        macs = load("panel.json").getAsJsonObject("macs")
        requests.clear()
    }

    val panelUrl = "$baseUrl/panel/"
    val tmdbUrl = "$baseUrl/tmdb/"

    init {
        server.createContext("/") { ex ->
            val path = ex.requestURI.path
            requests.add(path + (ex.requestURI.rawQuery?.let { "?$it" } ?: ""))
            val q = query(ex)
            when {
                path == "/panel/config.php" -> json(ex, 200, panel.get("config"))
                path == "/panel/check_mac.php" -> json(ex, 200, checkMac(q["mac"].orEmpty()))
                path == "/tmdb/movie/now_playing" -> json(ex, 200, tmdb)
                path.startsWith("/panel/") && File(dataDir, path).isFile -> file(ex, File(dataDir, path))
                path == "/player_api.php" -> playerApi(ex, q)
                path.matches(Regex("/(live|movie|series)/[^/]+/[^/]+/[^/]+")) -> stream(ex, path)
                else -> json(ex, 404, JsonObject())
            }
        }
    }

    fun start(): StubServer = apply { server.start() }

    fun stop() = server.stop(0)

    /** The panel operator activates a waiting MAC with one account on this server. */
    fun activateMac(mac: String, username: String, password: String) {
        macs.add(mac, gson.toJsonTree(mapOf("active" to true, "lists" to listOf(
            mapOf("username" to username, "password" to password, "dns" to baseUrl)))))
    }

    private fun checkMac(mac: String): JsonElement {
        macs.getAsJsonObject(mac)?.let { return it }
        macs.add(mac, gson.toJsonTree(mapOf("active" to false, "message" to "MAC registrado! Aguarde ativação no painel.")))
        return macs.get(mac)
    }

    private fun account(q: Map<String, String>): JsonObject? =
        xtream.getAsJsonArray("accounts").map { it.asJsonObject }
            .firstOrNull { it["username"].asString == q["username"] && it["password"].asString == q["password"] }

    private fun playerApi(ex: HttpExchange, q: Map<String, String>) {
        val account = account(q)
        val action = q["action"]
        if (account == null) return json(ex, if (action == null) 200 else 401, gson.toJsonTree(mapOf("user_info" to mapOf("auth" to 0))))
        val category = q["category_id"]
        fun list(name: String) = JsonArray().apply {
            xtream.getAsJsonArray(name).forEach { item ->
                if (category == null || item.asJsonObject["category_id"].asString == category) add(item)
            }
        }
        fun byId(name: String, idKey: String, id: String?) =
            xtream.getAsJsonArray(name).map { it.asJsonObject }.firstOrNull { it[idKey].asString == id }
        when (action) {
            null -> json(ex, 200, gson.toJsonTree(mapOf("user_info" to account, "server_info" to mapOf("url" to baseUrl))))
            "get_live_categories", "get_vod_categories", "get_series_categories" ->
                json(ex, 200, xtream.get(action.removePrefix("get_")))
            "get_live_streams" -> json(ex, 200, list("live_streams"))
            "get_vod_streams" -> json(ex, 200, list("vod_streams"))
            "get_series" -> json(ex, 200, list("series"))
            "get_vod_info" -> byId("vod_streams", "stream_id", q["vod_id"])
                ?.let { json(ex, 200, gson.toJsonTree(mapOf("info" to it["info"], "movie_data" to it))) }
                ?: json(ex, 404, JsonObject())
            "get_series_info" -> byId("series", "series_id", q["series_id"])
                ?.let { json(ex, 200, gson.toJsonTree(mapOf("info" to it["info"], "episodes" to it["episodes"]))) }
                ?: json(ex, 404, JsonObject())
            "get_short_epg" -> {
                val listings = xtream.getAsJsonObject("epg").getAsJsonArray(q["stream_id"]) ?: JsonArray()
                json(ex, 200, gson.toJsonTree(mapOf("epg_listings" to listings.map { it.asJsonObject }.map {
                    mapOf(
                        "title" to Base64.getEncoder().encodeToString(it["title"].asString.toByteArray()),
                        "start_timestamp" to it["start"].asString,
                        "stop_timestamp" to it["stop"].asString,
                    )
                })))
            }
            else -> json(ex, 400, JsonObject())
        }
    }

    /** /live/<user>/<pass>/<id>.ts and the like: ten seconds of silent WAV for a valid account. */
    private fun stream(ex: HttpExchange, path: String) {
        val (_, user, pass) = path.split('/').drop(1)
        if (account(mapOf("username" to user, "password" to pass)) == null) return json(ex, 401, JsonObject())
        val samples = 80000
        val wav = java.nio.ByteBuffer.allocate(44 + samples * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(samples * 2).array()
        send(ex, 200, "audio/wav", wav)
    }

    /** The panel's images and events page, from stubs/data/panel. */
    private fun file(ex: HttpExchange, file: File) =
        send(ex, 200, if (file.extension == "html") "text/html; charset=utf-8" else "image/png", file.readBytes())

    private fun query(ex: HttpExchange): Map<String, String> =
        ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }

    private fun json(ex: HttpExchange, status: Int, body: JsonElement) =
        send(ex, status, "application/json; charset=utf-8", gson.toJson(body).toByteArray())

    private fun send(ex: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}

/** `mvn -q test-compile exec:java`: serves the stand-ins on port 8080 (or the first argument). */
fun main(args: Array<String>) {
    val stub = StubServer(args.firstOrNull()?.toInt() ?: 8080).start()
    println("Stubs at ${stub.baseUrl}: panel ${stub.panelUrl}, TMDB ${stub.tmdbUrl}")
}
