/*
 * Lets the user pick an audio track or a video quality from a running ExoPlayer through a list
 * dialog. Both public entry points pass a track type and a label builder to showPicker. showPicker
 * rejects a null or idle player, then collects the supported tracks of that type from
 * currentTracks and numbers any repeated labels. Tapping an item replaces any earlier override of
 * that type with one that forces the chosen single track. Every other track-selection setting
 * stays as it was.
 */
package com.belbenix.unitvpro

import android.content.Context
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import java.util.Locale

object PlaybackTrackPicker {

    fun showAudioPicker(activity: AppCompatActivity, player: ExoPlayer?) {
        showPicker(
            activity = activity,
            player = player,
            title = activity.getString(R.string.track_picker_audio_title),
            trackType = C.TRACK_TYPE_AUDIO,
            labelFor = { format -> buildAudioLabel(activity, format) },
        )
    }

    fun showVideoQualityPicker(activity: AppCompatActivity, player: ExoPlayer?) {
        showPicker(
            activity = activity,
            player = player,
            title = activity.getString(R.string.track_picker_quality_title),
            trackType = C.TRACK_TYPE_VIDEO,
            labelFor = { format -> buildVideoLabel(activity, format) },
        )
    }

    private fun showPicker(
        activity: AppCompatActivity,
        player: ExoPlayer?,
        title: String,
        trackType: Int,
        labelFor: (Format) -> String,
    ) {
        if (player == null) {
            Toast.makeText(activity, R.string.track_picker_player_unavailable, Toast.LENGTH_SHORT).show()
            return
        }
        // An idle player has no loaded media, so there would be no tracks to list.
        if (player.playbackState == Player.STATE_IDLE) {
            Toast.makeText(activity, R.string.track_picker_load_first, Toast.LENGTH_SHORT).show()
            return
        }

        val entries = collectTrackEntries(player, trackType, labelFor)
        if (entries.isEmpty()) {
            AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(R.string.track_picker_no_tracks)
                .setPositiveButton(android.R.string.ok, null)
                .show()
            return
        }

        val labels = entries.map { it.first }.toTypedArray()
        // The tapped index goes straight into entries because labels was mapped from entries in
        // the same order.
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setItems(labels) { _, index ->
                applyOverride(player, trackType, entries[index].second)
            }
            .show()
    }

    /** Labels duplicados (ex.: dub 1/2) são numerados para o usuário distinguir. */
    private fun collectTrackEntries(
        player: ExoPlayer,
        trackType: Int,
        labelFor: (Format) -> String,
    ): List<Pair<String, TrackEntry>> {
        val out = mutableListOf<Pair<String, TrackEntry>>()
        player.currentTracks.groups.forEach { group ->
            if (group.type != trackType) return@forEach
            // Unsupported tracks are skipped, so j is the track's index inside its group, not its
            // position in the output list.
            for (j in 0 until group.length) {
                if (!group.isTrackSupported(j)) continue
                val format = group.getTrackFormat(j)
                // The group and in-group index are kept because TrackSelectionOverride needs the
                // group's mediaTrackGroup and that index.
                out.add(labelFor(format) to TrackEntry(group, j))
            }
        }
        return dedupeLabels(out)
    }

    private fun dedupeLabels(
        items: List<Pair<String, TrackEntry>>,
    ): List<Pair<String, TrackEntry>> {
        val counts = mutableMapOf<String, Int>()
        // The first occurrence of a label keeps it unchanged, and later ones get a running count.
        // Example: "English", "English", "Spanish" becomes "English", "English (2)", "Spanish".
        return items.map { (label, entry) ->
            val n = counts.getOrDefault(label, 0) + 1
            counts[label] = n
            val finalLabel = if (n == 1) label else "$label ($n)"
            finalLabel to entry
        }
    }

    private fun applyOverride(player: ExoPlayer, trackType: Int, entry: TrackEntry) {
        val override = TrackSelectionOverride(entry.group.mediaTrackGroup, listOf(entry.trackIndex))
        // clearOverridesOfType drops the earlier choice for this type, so one override per type
        // remains. buildUpon keeps all other existing parameters.
        player.trackSelectionParameters = player.trackSelectionParameters
            .buildUpon()
            .clearOverridesOfType(trackType)
            .addOverride(override)
            .build()
    }

    private data class TrackEntry(
        val group: Tracks.Group,
        val trackIndex: Int,
    )

    private fun buildAudioLabel(context: Context, format: Format): String {
        val language = format.language
            ?.takeIf { it.isNotBlank() }
            ?.let { code ->
                try {
                    // displayName names the language in the device's display locale. For example,
                    // "pt" shows as "Portuguese" on an English device. The catch falls back to the
                    // upper-cased code.
                    Locale.forLanguageTag(code).displayName
                } catch (_: Exception) {
                    code.uppercase(Locale.getDefault())
                }
            }
        val name = format.label?.takeIf { it.isNotBlank() }
        val parts = mutableListOf<String>()
        /**
         * Only one branch adds to parts, so joinToString never inserts its own separator. The " ·
         * " comes only from the combined name and language.
         */
        if (!name.isNullOrEmpty() && !language.isNullOrEmpty()) {
            parts.add("$name · $language")
        } else if (!name.isNullOrEmpty()) {
            parts.add(name)
        } else if (!language.isNullOrEmpty()) {
            parts.add(language)
        } else {
            parts.add(context.getString(R.string.track_picker_audio_default))
        }
        return parts.joinToString(" · ")
    }

    private fun buildVideoLabel(context: Context, format: Format): String {
        // Each missing piece is left out. Example: 1920×1080 at 5000000 bps gives "1920×1080 ·
        // 5000 kbps". If nothing is known, the default quality string is used.
        val dimensions = if (format.width > 0 && format.height > 0) {
            "${format.width}×${format.height}"
        } else {
            null
        }
        // Integer division truncates, so 4999 bps shows as "4 kbps".
        val bitrate = if (format.bitrate > 0) {
            "${format.bitrate / 1000} kbps"
        } else {
            null
        }
        val label = format.label?.takeIf { it.isNotBlank() }
        return listOfNotNull(dimensions, bitrate, label).joinToString(" · ")
            .ifEmpty { context.getString(R.string.track_picker_quality_default) }
    }
}
