/*
 * Binds saved profiles into tiles that show a name, a badge and a gradient avatar, and reports
 * taps through onSelect. The profile whose stableKey matches currentStableKey is dimmed, badged,
 * and made unclickable and unfocusable, so requestFocusFirstSelectableTile passes over it. The
 * avatar palette is picked from the stable key, so a profile gets the same gradient on every bind.
 */
package com.belbenix.unitvpro

import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView

class SavedProfilesAdapter(
    private val profiles: List<SavedUserProfile>,
    private val currentStableKey: String?,
    private val onSelect: (SavedUserProfile) -> Unit
) : RecyclerView.Adapter<SavedProfilesAdapter.VH>() {

    /**
     * Start and end colour pairs for the avatar gradient, indexed by the stable key's hash.
     */
    private val gradientColors: Array<IntArray> = arrayOf(
        intArrayOf(0xFF42A5F5.toInt(), 0xFF1565C0.toInt()),
        intArrayOf(0xFFFFCA28.toInt(), 0xFFF57F17.toInt()),
        intArrayOf(0xFF66BB6A.toInt(), 0xFF1B5E20.toInt()),
        intArrayOf(0xFFAB47BC.toInt(), 0xFF4A148C.toInt()),
        intArrayOf(0xFFEF5350.toInt(), 0xFFB71C1C.toInt()),
        intArrayOf(0xFF26C6DA.toInt(), 0xFF006064.toInt()),
        intArrayOf(0xFFFF7043.toInt(), 0xFFBF360C.toInt()),
        intArrayOf(0xFF7E57C2.toInt(), 0xFF311B92.toInt())
    )

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val flAvatar: FrameLayout = v.findViewById(R.id.fl_avatar)
        val tvName: TextView = v.findViewById(R.id.tv_profile_name)
        val tvCurrent: TextView = v.findViewById(R.id.tv_current_badge)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_profile_netflix_tile, parent, false)
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val p = profiles[position]
        holder.tvName.text = p.displayName
        // A null currentStableKey means no tile is current, so every tile stays selectable.
        val isCurrent = currentStableKey != null && p.stableKey() == currentStableKey
        val interactive = !isCurrent

        holder.tvCurrent.isVisible = isCurrent
        applyAvatarGradient(holder.flAvatar, p.stableKey())

        holder.itemView.contentDescription = p.displayName
        // The listener, clickability and focus flags are all set on every bind, because a recycled
        // holder can move between current and non-current profiles.
        holder.itemView.setOnClickListener {
            if (!isCurrent) {
                onSelect(p)
            }
        }

        holder.itemView.isClickable = interactive
        holder.itemView.isFocusable = interactive
        holder.itemView.isFocusableInTouchMode = false

        holder.itemView.alpha = if (isCurrent) 0.72f else 1f
    }

    override fun getItemCount(): Int = profiles.size

    private fun applyAvatarGradient(target: FrameLayout, stableKey: String) {
        val ctx = target.context
        // Masking the sign bit keeps the index non-negative: a hash of -5 becomes 2147483643,
        // which modulo the 8 palettes gives 3.
        val pal = gradientColors[(stableKey.hashCode() and 0x7fff_ffff) % gradientColors.size]
        val grad = GradientDrawable(
            GradientDrawable.Orientation.TL_BR,
            intArrayOf(pal[0], pal[1])
        ).apply { cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6f, ctx.resources.displayMetrics) }
        target.background = grad
    }
}
