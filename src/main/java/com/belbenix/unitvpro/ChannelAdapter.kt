/*
 * Shows live streams as rows of the item_channel layout in a RecyclerView. Each row has a 1-based
 * row number, the name, a logo loaded by Glide and a star that shows whether FavoriteManager holds
 * the stream's id. Tapping a row passes its stream to onChannelClick. Tapping the star toggles the
 * stored favorite, redraws that row and then calls onFavoriteToggle. The focus listener highlights
 * the focused row, and updateList replaces the whole list.
 */
package com.belbenix.unitvpro

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

class ChannelAdapter(
    private var channels: List<LiveStream>,
    private val onChannelClick: (LiveStream) -> Unit,
    private val onFavoriteToggle: ((LiveStream) -> Unit)? = null,
    private val nextFocusRightId: Int = View.NO_ID
) : RecyclerView.Adapter<ChannelAdapter.ChannelViewHolder>() {

    class ChannelViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val ivLogo: ImageView = view.findViewById(R.id.iv_channel_logo)
        val tvNumber: TextView = view.findViewById(R.id.tv_channel_number)
        val tvName: TextView = view.findViewById(R.id.tv_channel_name)
        val ivFavorite: ImageView = view.findViewById(R.id.iv_favorite)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChannelViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_channel, parent, false)
        return ChannelViewHolder(view)
    }

    override fun onBindViewHolder(holder: ChannelViewHolder, position: Int) {
        val channel = channels[position]
        
        // The number is the row's list position plus one, not a value from the stream, so the
        // third row shows "3" whatever list is loaded.
        holder.tvNumber.text = (position + 1).toString()
        holder.tvName.text = channel.name

        Glide.with(holder.itemView.context)
            .load(channel.streamIcon)
            .placeholder(android.R.drawable.ic_menu_report_image)
            .into(holder.ivLogo)

        val context = holder.itemView.context

        // Each bind reads and parses the saved favorites again, so the star shows the stored state
        // at bind time.
        val isFav = FavoriteManager.isFavorite(context, channel.streamId)
        holder.ivFavorite.setImageResource(
            if (isFav) android.R.drawable.btn_star_big_on else android.R.drawable.btn_star_big_off
        )

        holder.ivFavorite.setOnClickListener {
            FavoriteManager.toggleFavorite(context, channel.streamId)
            // Rebinding the row makes it read FavoriteManager again, so the star flips. The
            // callback runs after the save, so callers see the new state.
            notifyItemChanged(position)
            onFavoriteToggle?.invoke(channel)
        }

        holder.itemView.setOnClickListener {
            onChannelClick(channel)
        }

        // Lógica para o próximo foco à direita
        if (nextFocusRightId != View.NO_ID) {
            // This is set only when an id was given, which leaves the view's own setting in place
            // otherwise.
            holder.itemView.nextFocusRightId = nextFocusRightId
        }

        // Lógica para o foco (bg_category_active quando em foco)
        holder.itemView.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                v.setBackgroundResource(R.drawable.bg_category_active)
            } else {
                // Resource 0 removes the background, so only the focused row keeps the highlight.
                v.setBackgroundResource(0)
            }
        }
    }

    override fun getItemCount() = channels.size

    fun updateList(newList: List<LiveStream>) {
        channels = newList
        // No diff is computed, so every row is rebound and every favorite star is read again.
        notifyDataSetChanged()
    }
}
