/*
 * Moves focus to the first focusable item of a RecyclerView after its next layout pass. tryFocus
 * does the search, and one delayed second attempt runs if no bound focusable holder was found.
 */
package com.belbenix.unitvpro

import android.view.ViewTreeObserver
import androidx.recyclerview.widget.RecyclerView

/**
 * Focuses the first focusable item after the grid lays out, retrying once after a short delay.
 */
fun RecyclerView.requestFocusFirstSelectableTile() {
    viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            // The listener removes itself at once, so later layouts do not move focus again.
            viewTreeObserver.removeOnGlobalLayoutListener(this)
            if (!tryFocus(this@requestFocusFirstSelectableTile)) {
                postDelayed({ tryFocus(this@requestFocusFirstSelectableTile) }, 64)
            }
        }
    })
}

private fun tryFocus(recycler: RecyclerView): Boolean {
    val adapter = recycler.adapter ?: return false
    // Only positions with a bound holder are checked, and unfocusable tiles, such as the current
    // profile in SavedProfilesAdapter, are skipped.
    for (pos in 0 until adapter.itemCount) {
        val vh = recycler.findViewHolderForAdapterPosition(pos) ?: continue
        val target = vh.itemView
        if (target.isFocusable) {
            target.requestFocus()
            return true
        }
    }
    return false
}
