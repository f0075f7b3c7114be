/*
 * Plays live channels full screen with an ExoPlayer that downloads through the app's streaming
 * OkHttp client, which has no read timeout. onCreate builds the player, lists the channels that
 * share the starting channel's category, and starts playback through playChannel. Each later pick
 * from that list calls playChannel again, which swaps the media item and rewrites the activity
 * result. The player exists from onCreate until onDestroy releases it.
 */
package com.belbenix.unitvpro

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * TV ao vivo em tela cheia (extras STREAM_ID e CHANNEL_NAME). A lista lateral troca de canal; ao
 * voltar, devolve RESULT_OK com o último canal em extra_return_stream_id.
 */
@UnstableApi
class TvPlayerActivity : AppCompatActivity() {

    private var player: ExoPlayer? = null
    private var dns = ""; private var user = ""; private var pass = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tv_player)
        val prefs = getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE)
        dns = prefs.getString("DNS", "") ?: ""; user = prefs.getString("USER", "") ?: ""; pass = prefs.getString("PASS", "") ?: ""

        val dataSourceFactory = OkHttpDataSource.Factory(UnitVApp.instance.networkManager.streamingOkHttpClient)
        player = ExoPlayer.Builder(this)
            .setMediaSourceFactory(DefaultMediaSourceFactory(this).setDataSourceFactory(dataSourceFactory))
            .build()
        findViewById<PlayerView>(R.id.player_view).player = player

        val streamId = intent.getIntExtra("STREAM_ID", -1)
        // If STREAM_ID is missing (-1) or not found in DataHolder, current is null and the side
        // list shows every live channel.
        val current = DataHolder.liveStreams.find { it.streamId == streamId }
        val rvChannels = findViewById<RecyclerView>(R.id.menu_channel_list)
        rvChannels.layoutManager = LinearLayoutManager(this)
        rvChannels.adapter = ChannelAdapter(
            DataHolder.liveStreams.filter { current == null || it.categoryId == current.categoryId },
            onChannelClick = { playChannel(it.streamId, it.name) }
        )
        // The title falls back to the channel's own name, then to an empty string.
        playChannel(streamId, intent.getStringExtra("CHANNEL_NAME") ?: current?.name.orEmpty())
    }

    private fun playChannel(streamId: Int, name: String) {
        findViewById<TextView>(R.id.tv_overlay_now_channel).text = name
        // The result is rewritten on every switch, so the caller receives whichever channel played
        // last when this screen finishes.
        setResult(RESULT_OK, Intent().putExtra("extra_return_stream_id", streamId))
        player?.setMediaItem(MediaItem.fromUri("$dns/live/$user/$pass/$streamId.ts"))
        player?.prepare()
        player?.play()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releasing frees the decoders and connections. Setting the field to null turns any later
        // player?. call into a no-op.
        player?.release()
        player = null
    }
}
