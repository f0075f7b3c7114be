/*
 * Reads the server address and login from shared preferences and the launch details from the
 * intent, then builds one ExoPlayer on the shared streaming OkHttp client. It keeps a per-title
 * playback position in PlaybackProgressStore. onCreate either seeks straight to a stored position
 * or holds the player paused until the first STATE_READY, where the listener offers to resume or
 * restart. When the intent carries an episode list, the next-episode button swaps the media item
 * on the same player. Position is written on pause, stop and destroy, and before each episode
 * switch.
 */
package com.belbenix.unitvpro

import android.os.Bundle
import android.view.WindowManager
import android.widget.Button
import android.widget.ProgressBar
import androidx.annotation.OptIn
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

/**
 * Plays a single stream URL. Series episodes are built as "<dns>/series/<user>/<pass>/<id>.<ext>",
 * falling back to "mp4" when no extension is known.
 */
@OptIn(UnstableApi::class)
class PlayerActivity : AppCompatActivity() {

    private lateinit var playerView: PlayerView
    private lateinit var loading: ProgressBar
    private lateinit var btnNextEpisode: Button

    /**
     * Null until initializePlayer runs and again after onDestroy releases it, so every use goes
     * through a null check.
     */
    private var player: ExoPlayer? = null

    private var dns = ""
    private var user = ""
    private var pass = ""

    /** Key to save progress under (set in [onCreate]). */
    private var progressKey: String? = null
    /**
     * Parsed from the JSON extra; the order of this list decides which episode counts as the next
     * one.
     */
    private var seriesEpisodeRefs: List<SeriesEpisodeRef> = emptyList()
    /**
     * Stays -1 when absent; only values above zero enable series progress keys and the
     * next-episode button.
     */
    private var seriesIdForProgress: Int = -1
    /**
     * Replaced on each episode switch; it is used both to find the next episode and to build the
     * series progress key.
     */
    private var currentEpisodeId: String? = null

    /** After we ask Resume/Restart, defer initial play until user chooses. */
    private var suppressResumePlay = false
    /** Show resume dialog once when STATE_READY. */
    private var resumeDialogScheduled = false
    /** Waiting for user choice (and still suppress until choice). */
    private var waitForResumeDialog = false
    /**
     * Position offered by the resume dialog; it stays 0 when no dialog is asked for.
     */
    private var pendingResumeMs = 0L
    /** Re-prepares after network errors since playback was last ready. */
    private var errorRetries = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_player)

        playerView = findViewById(R.id.player_view)
        loading = findViewById(R.id.loading)
        btnNextEpisode = findViewById(R.id.btn_next_episode)

        val prefs = getSharedPreferences("XTREAM_PREFS", MODE_PRIVATE)
        // Trailing slashes are stripped so the episode URLs built in playEpisodeAtIndex get
        // exactly one slash after the server root.
        dns = (prefs.getString("DNS", "") ?: "").trimEnd('/')
        user = prefs.getString("USER", "") ?: ""
        pass = prefs.getString("PASS", "") ?: ""

        val url = intent.getStringExtra(EXTRA_VIDEO_URL).orEmpty()
        val startPos = intent.getLongExtra(EXTRA_START_POSITION, 0L)
        val vodStreamId = intent.getIntExtra(EXTRA_VOD_STREAM_ID, -1)
        seriesIdForProgress = intent.getIntExtra(EXTRA_SERIES_ID, -1)
        currentEpisodeId = intent.getStringExtra(EXTRA_EPISODE_ID)
        
        val episodesJson = intent.getStringExtra(EXTRA_SERIES_EPISODES_JSON)
        if (!episodesJson.isNullOrBlank()) {
            // The TypeToken keeps the generic list type for Gson; fromJson can return null, for
            // example for the JSON literal null, hence the fallback to an empty list.
            val type: Type = object : TypeToken<List<SeriesEpisodeRef>>() {}.type
            seriesEpisodeRefs = Gson().fromJson<List<SeriesEpisodeRef>>(episodesJson, type) ?: emptyList()
        }

        // A VOD id wins over series data. A series episode needs both a positive series id and a
        // non-blank episode id; otherwise nothing is saved or offered for resume.
        progressKey = when {
            vodStreamId > 0 -> PlaybackProgressStore.vodKey(vodStreamId)
            seriesIdForProgress > 0 && !currentEpisodeId.isNullOrBlank() ->
                PlaybackProgressStore.seriesEpisodeKey(seriesIdForProgress, currentEpisodeId!!)
            else -> null
        }

        val savedMs = progressKey?.let { PlaybackProgressStore.getMs(this, it) } ?: 0L
        // The larger of the stored and requested positions is used: stored 45000 with a start of
        // 10000 gives 45000. The dialog is asked for only at 3000 ms or more, and only when a key
        // exists.
        val effectiveResume = maxOf(savedMs, startPos)
        val askResume = progressKey != null && effectiveResume >= 3000L
        
        waitForResumeDialog = askResume
        // All four resume fields come from the same decision; the listener needs both flags true
        // to show the dialog.
        resumeDialogScheduled = askResume
        pendingResumeMs = if (askResume) effectiveResume else 0L
        suppressResumePlay = askResume
        
        // While the dialog is pending nothing is sought now, because the dialog's choice does the
        // seek. Otherwise any position under 3000 ms, or the intent position when there is no key,
        // is sought directly.
        val seekAtStart = if (askResume) 0L else effectiveResume.coerceAtLeast(0L)

        // The button has to be set up after the episode list and current id are read, since it
        // looks up the current index.
        setupNextEpisodeButton()
        initializePlayer(url, seekToMs = seekAtStart, pauseUntilResumeChoice = askResume)
    }

    private fun setupNextEpisodeButton() {
        // The button is hidden when there is no second episode or no series id. Otherwise the
        // current episode must be found and must not be last: index 2 of 5 shows the button, and
        // index 4 hides it.
        if (seriesEpisodeRefs.size < 2 || seriesIdForProgress <= 0) {
            btnNextEpisode.isVisible = false
            return
        }

        val currentIndex = indexOfCurrentEpisode()
        if (currentIndex < 0 || currentIndex >= seriesEpisodeRefs.size - 1) {
            btnNextEpisode.isVisible = false
            return
        }

        btnNextEpisode.isVisible = true
        // The listener captures this call's currentIndex; playEpisodeAtIndex calls this method
        // again, so the captured index follows each new episode.
        btnNextEpisode.setOnClickListener {
            playEpisodeAtIndex(currentIndex + 1)
        }
    }

    private fun indexOfCurrentEpisode(): Int {
        // Matches by id string and returns -1 when no id is set or the id is not in the list.
        val id = currentEpisodeId ?: return -1
        return seriesEpisodeRefs.indexOfFirst { it.id == id }
    }

    private fun playEpisodeAtIndex(index: Int) {
        if (index < 0 || index >= seriesEpisodeRefs.size) return
        
        // The outgoing episode is saved before progressKey and currentEpisodeId are replaced;
        // reversing the order would store the old position under the new key.
        saveCurrentProgress()
        // Clears any hold left by the first episode's resume dialog, so onResume can start
        // playback again.
        suppressResumePlay = false
        errorRetries = 0
        
        val next = seriesEpisodeRefs[index]
        currentEpisodeId = next.id
        progressKey = PlaybackProgressStore.seriesEpisodeKey(seriesIdForProgress, next.id)
        
        val ext = next.ext.ifBlank { "mp4" }
        val nextUrl = "$dns/series/$user/$pass/${next.id}.$ext"
        
        // progressKey was set to a non-null value two lines up, so the assertion holds here.
        val savedMs = PlaybackProgressStore.getMs(this, progressKey!!)
        val askResume = savedMs >= 3000L
        
        waitForResumeDialog = false // Next episodes resume from saved progress without asking
        resumeDialogScheduled = false 
        
        // The same player instance is reused, so the listener added in initializePlayer keeps
        // handling state changes and errors for the new item.
        player?.apply {
            setMediaItem(MediaItem.fromUri(nextUrl))
            prepare()
            if (askResume) {
                seekTo(savedMs)
                playWhenReady = true
            } else {
                seekTo(0L)
                playWhenReady = true
            }
        }
        
        setupNextEpisodeButton()
    }

    private fun initializePlayer(url: String, seekToMs: Long, pauseUntilResumeChoice: Boolean) {
        val okClient = UnitVApp.instance.networkManager.streamingOkHttpClient
        val okDataSourceFactory = OkHttpDataSource.Factory(okClient)
        val mediaSourceFactory = DefaultMediaSourceFactory(this)
            .setDataSourceFactory(okDataSourceFactory)
        val p = ExoPlayer.Builder(this)
            .setMediaSourceFactory(mediaSourceFactory)
            .build()

        playerView.player = p
        p.setMediaItem(MediaItem.fromUri(url))
        // The seek is set before prepare so loading starts at that position. When waiting on the
        // dialog, the player prepares at 0 and stays paused.
        if (!pauseUntilResumeChoice && seekToMs > 0L) {
            p.seekTo(seekToMs)
        }
        p.prepare()
        p.playWhenReady = !pauseUntilResumeChoice

        p.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                loading.isVisible = (state == Player.STATE_BUFFERING)
                if (state == Player.STATE_READY) errorRetries = 0
                // The dialog appears at most once: resumeDialogScheduled is cleared before showing
                // it and waitForResumeDialog after, and both start true only when onCreate asked
                // for it.
                if (state == Player.STATE_READY && resumeDialogScheduled && waitForResumeDialog) {
                    if (pendingResumeMs >= 3000L) {
                        resumeDialogScheduled = false
                        // The position and key are copied, so the callbacks act on the values for
                        // this episode even if the fields change later.
                        val ms = pendingResumeMs
                        val key = progressKey
                        // The first callback seeks to the offered position. The second clears the
                        // stored progress and starts from 0. Both lift the hold that stops
                        // onResume from starting play.
                        showResumePlaybackDialog(
                            ms,
                            {
                                suppressResumePlay = false
                                p.seekTo(ms)
                                p.playWhenReady = true
                                p.play()
                            },
                            {
                                suppressResumePlay = false
                                key?.let { PlaybackProgressStore.clear(this@PlayerActivity, it) }
                                p.seekTo(0L)
                                p.playWhenReady = true
                                p.play()
                            }
                        )
                        waitForResumeDialog = false
                    }
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                // Only these network errors retry, re-preparing and seeking back to the last
                // position, at most MAX_ERROR_RETRIES times until playback is ready again, so a
                // stream that keeps failing (a missing file, an expired account) ends stopped;
                // other errors leave playback stopped at once.
                if ((error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED ||
                    error.errorCode == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS ||
                    error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT) &&
                    errorRetries++ < MAX_ERROR_RETRIES) {
                    // The position at the failure is kept and sought after re-preparing, so the
                    // retry continues where playback stopped.
                    val current = p.currentPosition
                    p.prepare()
                    p.seekTo(current)
                    p.play()
                }
            }
        })

        player = p
    }

    /**
     * Returns without saving when there is no player or key. The last-episode marker is written
     * only once an episode has passed 3000 ms.
     */
    private fun saveCurrentProgress() {
        val p = player ?: return
        val k = progressKey ?: return
        val pos = p.currentPosition
        val dur = p.duration
        PlaybackProgressStore.saveMs(this, k, pos, dur)
        if (seriesIdForProgress > 0 && !currentEpisodeId.isNullOrBlank() && pos >= 3000L) {
            PlaybackProgressStore.saveLastSeriesEpisodeId(this, seriesIdForProgress, currentEpisodeId!!)
        }
    }

    override fun onStop() {
        // Saved here as well as in onPause, so the position is stored whichever lifecycle callback
        // runs.
        saveCurrentProgress()
        super.onStop()
    }

    override fun onDestroy() {
        // Must run before release, since the position and duration are read from the player.
        saveCurrentProgress()
        player?.release()
        player = null
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        // Pausing first makes the saved position the one where playback actually stopped.
        player?.pause()
        saveCurrentProgress()
    }

    override fun onResume() {
        super.onResume()
        // While the resume dialog is pending, returning to the activity does not start playback
        // behind it.
        if (!suppressResumePlay) {
            player?.play()
        }
    }

    companion object {
        const val EXTRA_VIDEO_URL = "VIDEO_URL"

        const val EXTRA_START_POSITION = "START_POSITION"
        const val EXTRA_VOD_STREAM_ID = "VOD_STREAM_ID"
        const val EXTRA_SERIES_ID = "SERIES_ID"
        const val EXTRA_EPISODE_ID = "EPISODE_ID"
        const val EXTRA_SERIES_EPISODES_JSON = "SERIES_EPISODES_JSON"
        private const val MAX_ERROR_RETRIES = 3
    }
}
