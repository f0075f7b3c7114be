/*
 * Drives the movie and series details screens, both players and the channel browser in Robolectric
 * against the HTTP server in Stub. The open helper first loads the demo account and catalogue.
 * Assertions read views, the intents each screen starts, the requests Stub.server recorded, and
 * the history, favourite and playback-progress stores. waitUntil polls asynchronous work such as
 * server answers and player state, so each check runs only once its condition holds.
 */
package com.belbenix.unitvpro

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Jobs 12 to 15: movie and series details, the full-screen players and the channel browser. */
class DetailsJobsTest : StubTest() {

    /**
     * Every screen reads the saved account and the catalogue in DataHolder during onCreate, so
     * both are prepared before the activity is built.
     */
    private fun <T : Activity> open(type: Class<T>, vararg extras: Pair<String, Any>): T {
        saveAccount()
        loadCatalog()
        val intent = Intent(appContext, type)
        // Int values stay Int extras, and every other value is sent as its string, so tests pass
        // ids as Int where the screen calls getIntExtra.
        extras.forEach { (k, v) -> if (v is Int) intent.putExtra(k, v) else intent.putExtra(k, v.toString()) }
        // setup() runs create, start, resume and visible, so the screen's onCreate work has
        // already begun when this returns.
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /**
     * performClick calls the listener synchronously, so its effects can be asserted on the next
     * line.
     */
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    @Test
    fun movieDetailsShowVodInfoPlayAndKeepHistoryAndFavourite() {
        val movie = open(MovieDetailsActivity::class.java, "STREAM_ID" to 201, "MOVIE_NAME" to "Rota Final", "CONTAINER" to "mp4", "CATEGORY_ID" to "10")
        // The rating arrives asynchronously from get_vod_info, so the other info fields are read
        // only after it appears.
        waitUntil { movie.text(R.id.tv_rating) == "7.5" }
        assertEquals("Ação", movie.text(R.id.tv_genres_list))
        assertEquals("Director : Ana Souza", movie.text(R.id.tv_director))
        assertEquals("Cast : Bruno Lima, Carla Dias", movie.text(R.id.tv_cast))
        // The mini player requests the file built from container "mp4" under the demo account's
        // path.
        waitUntil { stubAsked("/movie/demo/demo123/201.mp4") }
        // Starting playback is expected to put the movie first in history as VOD.
        assertEquals(ContentType.VOD, HistoryManager.getHistory(movie).first().type)

        movie.click(R.id.tv_synopsis)
        val synopsis = movie.started()!!
        assertEquals(SynopsisFullActivity::class.java.name, synopsis.target())
        assertEquals("Um motorista atravessa o país numa última entrega.", synopsis.getStringExtra("SYNOPSIS"))
        val full = Robolectric.buildActivity(SynopsisFullActivity::class.java, synopsis).setup().get()
        assertEquals("Rota Final", full.text(R.id.tv_full_title))

        movie.click(R.id.btn_favorite)
        assertTrue(HistoryManager.isFavorite(movie, 201, ContentType.VOD))
        movie.click(R.id.btn_full_screen)
        // The full-screen intent must carry the same URL the mini player uses.
        assertEquals("${Stub.xtream}/movie/demo/demo123/201.mp4", movie.started()!!.getStringExtra("VIDEO_URL"))
        waitUntil { (movie.findViewById<RecyclerView>(R.id.rv_suggested).adapter?.itemCount ?: 0) > 0 }

        val player = movie.findViewById<PlayerView>(R.id.mini_player_view).player!!
        waitUntil { player.playbackState == Player.STATE_READY }
        // The position is set to 5 s, then leaving through a suggestion must store exactly that
        // position under vodKey(201).
        player.seekTo(5_000)
        movie.findViewById<RecyclerView>(R.id.rv_suggested).item(0).performClick()
        assertEquals(5_000L, PlaybackProgressStore.getMs(movie, PlaybackProgressStore.vodKey(201)))
    }

    @Test
    fun anUnknownMovieKeepsItsPlaceholdersAndBadSessionsClose() {
        // An id the server does not know must leave the placeholders, so the rating stays empty
        // even after waiting for its request and a further settle.
        val movie = open(MovieDetailsActivity::class.java, "STREAM_ID" to 999, "MOVIE_NAME" to "?")
        waitUntil { stubAsked("vod_id=999") }
        settle(500)
        assertEquals("", movie.text(R.id.tv_rating))

        // Without STREAM_ID, the screen shows the toast and finishes at once.
        val noId = Robolectric.buildActivity(MovieDetailsActivity::class.java).setup().get()
        assertEquals("Filme indisponível ou sessão inválida.", latestToast())
        assertTrue(noId.isFinishing)
    }

    @Test
    fun seriesDetailsListSeasonsAndPlayAnEpisode() {
        val series = open(SeriesDetailsActivity::class.java, "SERIES_ID" to 301, "SERIES_NAME" to "Cidade Partida", "CATEGORY_ID" to "20")
        // Two seasons and five episodes in total, while the episode list holds three of them.
        waitUntil { series.text(R.id.tv_season_count) == "2 temp. · 5 ep." }
        assertEquals(2, series.findViewById<RecyclerView>(R.id.rv_seasons).adapter!!.itemCount)
        val episodes = series.findViewById<RecyclerView>(R.id.rv_episodes)
        assertEquals(3, episodes.adapter!!.itemCount)
        episodes.item(0).findViewById<View>(R.id.layout_episode_item).performClick()
        // The first episode plays as id 30111 with container "mkv" and is recorded as the series'
        // last episode.
        waitUntil { stubAsked("/series/demo/demo123/30111.mkv") }
        assertEquals("30111", PlaybackProgressStore.getLastSeriesEpisodeId(series, 301))
        assertEquals(ContentType.SERIES, HistoryManager.getHistory(series).first().type)
        series.click(R.id.btn_full_screen)
        assertEquals("${Stub.xtream}/series/demo/demo123/30111.mkv", series.started()!!.getStringExtra(PlayerActivity.EXTRA_VIDEO_URL))

        val mini = series.findViewById<PlayerView>(R.id.mini_player_view).player!!
        waitUntil { mini.duration > 0 && (series.findViewById<RecyclerView>(R.id.rv_suggested).adapter?.itemCount ?: 0) > 0 }
        // Pausing before the seek keeps the position from advancing, so exactly 5 000 ms gets
        // saved.
        mini.pause()
        mini.seekTo(5_000)
        series.findViewById<RecyclerView>(R.id.rv_suggested).item(0).performClick()
        assertEquals(5_000L, PlaybackProgressStore.getMs(series, PlaybackProgressStore.seriesEpisodeKey(301, "30111")))

        // 120 000 of 600 000 ms is stored. Reopening with the same intent must load episode 30111
        // again, and the continue button must set playWhenReady.
        PlaybackProgressStore.saveMs(series, PlaybackProgressStore.seriesEpisodeKey(301, "30111"), 120_000, 600_000)
        val again = Robolectric.buildActivity(SeriesDetailsActivity::class.java, series.intent).setup().get()
        val player = again.findViewById<PlayerView>(R.id.mini_player_view).player!!
        waitUntil { player.currentMediaItem?.localConfiguration?.uri.toString().endsWith("/30111.mkv") }
        again.click(R.id.btn_continue)
        assertTrue(player.playWhenReady)
    }

    @Test
    fun fullScreenPlayerOffersToResumeSavedProgress() {
        // 65 000 ms is 1 min 5 s, which is why the resume dialog's text must contain "01:05".
        PlaybackProgressStore.saveMs(appContext, PlaybackProgressStore.vodKey(201), 65_000, 600_000)
        val url = "${Stub.xtream}/movie/demo/demo123/201.mp4"
        open(PlayerActivity::class.java, PlayerActivity.EXTRA_VIDEO_URL to url, PlayerActivity.EXTRA_VOD_STREAM_ID to 201)
        waitUntil { stubAsked("/movie/demo/demo123/201.mp4") }
        waitUntil { latestDialog()?.isShowing == true }
        val message = latestDialog()!!.findViewById<TextView>(android.R.id.message)!!.text
        assertTrue(message.contains("01:05"))

        // Clearing the recorded requests makes the next wait see only the details screen's own
        // request.
        Stub.server.requests.clear()
        val details = Robolectric.buildActivity(MovieDetailsActivity::class.java, Intent(appContext, MovieDetailsActivity::class.java).putExtra("STREAM_ID", 201)).setup()
        waitUntil { stubAsked("/movie/demo/demo123/201.mp4") }
        // Destroying the details screen right after its player requests the file must leave the
        // stored 65 000 ms unchanged.
        details.pause().stop().destroy()
        assertEquals(65_000L, PlaybackProgressStore.getMs(appContext, PlaybackProgressStore.vodKey(201)))
    }

    @Test
    fun fullScreenPlayerStopsRetryingAStreamThatKeepsFailing() {
        // Stub.server rejects this path, so every attempt to load it fails.
        val url = "${Stub.xtream}/movie/demo/errada/201.mp4"
        val player = open(PlayerActivity::class.java, PlayerActivity.EXTRA_VIDEO_URL to url)
            .findViewById<PlayerView>(R.id.player_view).player!!
        // Requests are counted once the error appears. The count must stay the same after
        // settling, so no further attempts may reach the server.
        waitUntil(60) { player.playerError != null }
        val asked = Stub.server.requests.toList().count { "/errada/" in it }
        settle(3000)
        assertEquals(asked, Stub.server.requests.toList().count { "/errada/" in it })
    }

    @Test
    fun tvPlayerPlaysTheChannelAndReturnsTheOneLastChosen() {
        val tv = open(TvPlayerActivity::class.java, "STREAM_ID" to 102, "CHANNEL_NAME" to "Globo SP")
        waitUntil { stubAsked("/live/demo/demo123/102.ts") }
        assertEquals("Globo SP", tv.text(R.id.tv_overlay_now_channel))
        val menu = tv.findViewById<RecyclerView>(R.id.menu_channel_list)
        // The side menu holds the two channels of channel 102's category; choosing the second one
        // switches playback to 103.
        assertEquals(2, menu.adapter!!.itemCount)
        menu.item(1).performClick()
        waitUntil { stubAsked("/live/demo/demo123/103.ts") }
        // The result must name the last channel chosen, 103, and not the one the screen opened
        // with.
        assertEquals(Activity.RESULT_OK, shadowOf(tv).resultCode)
        assertEquals(103, shadowOf(tv).resultIntent.getIntExtra("extra_return_stream_id", -1))
    }

    @Test
    fun channelBrowserOpensAChannelOnHome() {
        val browser = open(ChannelCategoryActivity::class.java, ChannelCategoryActivity.EXTRA_CATEGORY_ID to "1", ChannelCategoryActivity.EXTRA_CATEGORY_NAME to "Globo")
        val channels = browser.findViewById<RecyclerView>(R.id.rv_full_channels)
        // Category "1" holds two channels in the loaded catalogue. Tapping the first must start
        // MainActivity with PLAY_CHANNEL_ID 102.
        assertEquals(2, channels.adapter!!.itemCount)
        channels.item(0).performClick()
        val intent = browser.started()!!
        assertEquals(MainActivity::class.java.name, intent.target())
        assertEquals(102, intent.getIntExtra("PLAY_CHANNEL_ID", -1))
    }
}
