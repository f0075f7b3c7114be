/*
 * Stores resume positions and the last-watched episode of each series in one private
 * SharedPreferences file, and shows a dialog that asks whether to resume. Callers build a key with
 * vodKey or seriesEpisodeKey and pass that same key to getMs, saveMs and clear. getMs returns 0
 * when nothing is stored. The dialog shows the saved position through formatResumeLabel.
 */
package com.belbenix.unitvpro

import android.content.Context
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import java.util.Locale

fun AppCompatActivity.showResumePlaybackDialog(
    positionMs: Long,
    onContinue: () -> Unit,
    onFromStart: () -> Unit,
) {
    // Cancelling with back or an outside tap runs onFromStart, the same as the negative button.
    val label = PlaybackProgressStore.formatResumeLabel(positionMs)
    AlertDialog.Builder(this)
        .setTitle("Continuar de onde parou?")
        .setMessage(
            "Há uma reprodução salva aos $label.\n\n" +
                "Deseja continuar de onde parou?",
        )
        .setPositiveButton("Sim") { _, _ -> onContinue() }
        .setNegativeButton("Não") { _, _ -> onFromStart() }
        .setOnCancelListener { onFromStart() }
        .setCancelable(true)
        .show()
}

/** Posição salva (ms) de filmes e episódios, e o último episódio visto de cada série. */
object PlaybackProgressStore {
    private const val PREFS = "PLAYBACK_PROGRESS"
    private const val MIN_SAVE_MS = 3000L

    fun vodKey(streamId: Int): String = "vod_$streamId"

    fun seriesEpisodeKey(seriesId: Int, episodeId: String): String = "series_${seriesId}_$episodeId"

    fun getMs(context: Context, key: String): Long = prefs(context).getLong(key, 0L)

    /** Guarda só o que vale retomar: o começo (< 3 s) não substitui o salvo; o fim (≥ 95 %) o apaga. */
    fun saveMs(context: Context, key: String, positionMs: Long, durationMs: Long) {
        // Example: durationMs 100000 makes the threshold 95000, so a position of 95000 or more
        // clears the key. A duration of 0 or less never counts as finished. Positions under 3000
        // are ignored, and any older value stays in place.
        val finished = durationMs > 0 && positionMs >= durationMs * 95 / 100
        if (finished) clear(context, key)
        else if (positionMs >= MIN_SAVE_MS) prefs(context).edit().putLong(key, positionMs).apply()
    }

    fun clear(context: Context, key: String) {
        prefs(context).edit().remove(key).apply()
    }

    fun getLastSeriesEpisodeId(context: Context, seriesId: Int): String? =
        prefs(context).getString("last_episode_$seriesId", null)

    fun saveLastSeriesEpisodeId(context: Context, seriesId: Int, episodeId: String) {
        prefs(context).edit().putString("last_episode_$seriesId", episodeId).apply()
    }

    /** 65000 → "01:05"; 3725000 → "1:02:05". */
    fun formatResumeLabel(ms: Long): String {
        // Integer division drops the sub-second part. For 3725000 ms, total is 3725, which gives
        // h=1, m=2 and s=5.
        val total = ms / 1000
        val h = total / 3600
        val m = (total % 3600) / 60
        val s = total % 60
        // Locale.ROOT keeps the digits independent of the device locale. Hours are not
        // zero-padded, but minutes and seconds are.
        return if (h > 0) String.format(Locale.ROOT, "%d:%02d:%02d", h, m, s)
        else String.format(Locale.ROOT, "%02d:%02d", m, s)
    }

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
