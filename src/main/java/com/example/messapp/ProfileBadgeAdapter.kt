/*
 * Shows badge choices in a RecyclerView, each as an icon with a border on the selected one, and a
 * null entry means no badge. A tap only reports the badge to onSelect, so the caller must pass the
 * new selection to update to move the border.
 */
package com.example.messapp

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

class ProfileBadgeAdapter(
    private var badges: List<String?>,
    private var selectedBadge: String?,
    private val onSelect: (String?) -> Unit
) : RecyclerView.Adapter<ProfileBadgeAdapter.VH>() {

    /**
     * Replaces both the list and the selection, then redraws every row, since either change can
     * move the visible border.
     */
    fun update(newBadges: List<String?>, newSelected: String?) {
        badges = newBadges
        selectedBadge = newSelected
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_badge_profile, parent, false)
        return VH(view)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val badge = badges[position]
        if (badge == null) {
            holder.imageBadge.setImageResource(R.drawable.ic_badge_none)
        } else {
            val iconRes = BadgeHelper.iconFor(badge)
            if (iconRes != null) {
                holder.imageBadge.setImageResource(iconRes)
            } else {
                holder.imageBadge.setImageResource(R.drawable.ic_badge_none)
            }
        }
        // Null equals null here, so when selectedBadge is null the no-badge entry gets the border.
        holder.selectedBorder.visibility =
            if (badge == selectedBadge) View.VISIBLE else View.GONE
        holder.itemView.setOnClickListener { onSelect(badge) }
    }

    override fun getItemCount() = badges.size

    class VH(view: View) : RecyclerView.ViewHolder(view) {
        val imageBadge: ImageView = view.findViewById(R.id.imageBadge)
        val selectedBorder: View = view.findViewById(R.id.selectedBorder)
    }
}
