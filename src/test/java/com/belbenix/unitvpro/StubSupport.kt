package com.belbenix.unitvpro

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.junit.Before
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StubServer
import java.util.concurrent.TimeUnit

/** One stand-in server for the whole run; the app's panel and TMDB settings point at it. */
object Stub {
    val server: StubServer = StubServer().start().also {
        System.setProperty("unitv.panel.url", it.panelUrl)
        System.setProperty("unitv.tmdb.url", it.tmdbUrl)
    }
    val xtream get() = server.baseUrl
}

/**
 * Robolectric test on the stand-ins: the stub starts before the first application is made, and
 * each test begins with fresh stub state and an empty catalogue in memory.
 */
@RunWith(RobolectricTestRunner::class)
abstract class StubTest {
    @Before
    fun resetState() = resetAppState()

    companion object {
        @BeforeClass
        @JvmStatic
        fun startStub() {
            Stub.server
        }
    }
}

fun resetAppState() {
    Stub.server.reset()
    // Glide keeps one instance per process; a new application per test needs a new one.
    Glide.tearDown()
    DataHolder.clearStreamingData()
    DataHolder.globalMessage = null
    DataHolder.supportWhatsapp = null
    DataHolder.eventsUrl = null
    DataHolder.newsBannerUrl = null
    DataHolder.appLogoUrl = null
    DataHolder.appBackgroundUrl = null
}

val appContext: Context get() = RuntimeEnvironment.getApplication()

/** Runs the main looper (advancing its clock with real time) until [condition] holds. */
fun waitUntil(seconds: Long = 30, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in $seconds s" }
        shadowOf(Looper.getMainLooper()).idleFor(25, TimeUnit.MILLISECONDS)
        Thread.sleep(25)
    }
}

/** Lets the app run for [ms] more, for answers that are not awaited by a condition. */
fun settle(ms: Long) {
    val end = System.currentTimeMillis() + ms
    waitUntil { System.currentTimeMillis() > end }
}

/** A saved account, as LoginActivity leaves it. */
fun saveAccount(mode: String = "USER", dns: String = Stub.xtream, user: String = "demo", pass: String = "demo123") {
    appContext.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE).edit()
        .putString("DNS", dns).putString("USER", user).putString("PASS", pass).putString("LOGIN_MODE", mode).commit()
}

const val USER = "demo"
const val PASS = "demo123"

/** The stub's catalogue in DataHolder, as LoginActivity's sync leaves it (without its pauses). */
fun loadCatalog() = runBlocking {
    val api = UnitVApp.instance.networkManager.getXtreamApi(Stub.xtream)
    DataHolder.liveCategories = api.getLiveCategoriesSuspend(USER, PASS).body()!!
    DataHolder.vodCategories = api.getVodCategoriesSuspend(USER, PASS).body()!!
    DataHolder.seriesCategories = api.getSeriesCategoriesSuspend(USER, PASS).body()!!
    DataHolder.liveStreams = api.getLiveStreamsSuspend(USER, PASS).body()!!
    DataHolder.allMovies = api.getVodStreamsSuspend(USER, PASS).body()!!
    DataHolder.allSeries = api.getSeriesSuspend(USER, PASS).body()!!
    DataHolder.isDataLoaded = true
}

/** The view of [pos] as the adapter binds it, for clicking or reading. */
@Suppress("UNCHECKED_CAST")
fun RecyclerView.item(pos: Int): View {
    val adapter = adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
    val holder = adapter.createViewHolder(this, adapter.getItemViewType(pos))
    adapter.bindViewHolder(holder, pos)
    return holder.itemView
}

fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()

fun Activity.started(): Intent? = shadowOf(this).nextStartedActivity

fun Intent?.target(): String? = this?.component?.className

fun <T : Activity> launch(type: Class<T>, intent: Intent? = null): T =
    Robolectric.buildActivity(type, intent).setup().get()

fun latestToast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

fun latestDialog(): Dialog? = ShadowDialog.getLatestDialog()

fun stubAsked(fragment: String) = Stub.server.requests.toList().any { fragment in it }
