package com.belbenix.unitvpro

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

/**
 * Every way of closing the dialog ends in exactly one callback. Back or tapping outside counts as
 * "from start", so the caller never waits on a choice that is not made.
 */
fun AppCompatActivity.showResumePlaybackDialog(
    positionMs: Long,
    onContinue: () -> Unit,
    onFromStart: () -> Unit,
) {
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
