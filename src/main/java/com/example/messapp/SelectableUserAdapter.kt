/*
 * Binds a fixed list of users to checkable rows. The adapter keeps no selection of its own: it
 * asks isSelected on every bind and reports each tap to onToggle. A tap shows its new state only
 * if onToggle has already changed what isSelected returns by the time the row is rebound.
 */
package com.example.messapp

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.imageview.ShapeableImageView

/** Users with a check mark; a tap hands the username to onToggle and redraws the row. */
class SelectableUserAdapter(
    private val items: List<UserShort>,
    private val isSelected: (String) -> Boolean,
    private val onToggle: (String) -> Unit
) : RecyclerView.Adapter<SelectableUserAdapter.VH>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_selectable_user, parent, false))

    /**
     * Sets a new click listener on every bind, so a recycled row never keeps the username of the
     * user it showed before.
     */
    override fun onBindViewHolder(holder: VH, position: Int) {
        val user = items[position]
        holder.textName.text = user.displayName
        holder.textUsername.text = "@${user.username}"
        holder.checkSelected.isChecked = isSelected(user.username)
        AvatarHelper.loadAvatar(holder.imageAvatar, user.username, user.displayName, user.avatarUrl)
        holder.itemView.setOnClickListener {
            onToggle(user.username)
            // Uses the holder's current position rather than the bind-time position, which may be
            // stale if rows have shifted since binding.
            notifyItemChanged(holder.bindingAdapterPosition)
        }
    }

    override fun getItemCount() = items.size

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val imageAvatar: ShapeableImageView = v.findViewById(R.id.imageAvatar)
        val textName: TextView = v.findViewById(R.id.textName)
        val textUsername: TextView = v.findViewById(R.id.textUsername)
        val checkSelected: CheckBox = v.findViewById(R.id.checkSelected)
    }
}
