/*
 * Binds DialogInfo rows for direct chats and groups to item_dialog views, showing name, last
 * message, time and avatar. submitList replaces the whole list, and each row's tap passes all of
 * its fields to the onClick callback given at construction.
 */
package com.example.messapp

import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.imageview.ShapeableImageView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class DialogAdapter(
    private val onClick: (
        username: String, displayName: String, groupId: Long?, isGroup: Boolean,
        avatarUrl: String?, profileColor: String?, bio: String?, badges: List<String>,
        equippedBadge: String?, showBadges: Boolean, createdAt: Long?
    ) -> Unit
) : RecyclerView.Adapter<DialogAdapter.VH>() {

    private var items: List<DialogInfo> = emptyList()

    fun submitList(list: List<DialogInfo>) {
        items = list
        // Every visible row is rebound, since no diff is computed.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_dialog, parent, false))

    override fun onBindViewHolder(holder: VH, position: Int) {
        val d = items[position]
        holder.textName.text = d.displayName
        holder.textLastMessage.text = d.lastMessage
        // A timestamp of zero or less shows no time. Messages from today show hours and minutes,
        // such as 09:41; older ones show the date, such as 03.02.24.
        holder.textTime.text = if (d.lastTimestamp <= 0L) "" else {
            val pattern = if (DateUtils.isToday(d.lastTimestamp)) "HH:mm" else "dd.MM.yy"
            SimpleDateFormat(pattern, Locale.getDefault()).format(Date(d.lastTimestamp))
        }
        // A group without an id uses -1 as its avatar key.
        if (d.isGroup) AvatarHelper.setGroupAvatar(holder.imageAvatar, d.groupId ?: -1L, d.displayName)
        else AvatarHelper.loadAvatar(holder.imageAvatar, d.username, d.displayName, d.avatarUrl)
        holder.itemView.setOnClickListener {
            onClick(d.username, d.displayName, d.groupId, d.isGroup, d.avatarUrl, d.profileColor, d.bio,
                d.badges, d.equippedBadge, d.showBadges, d.createdAt)
        }
    }

    override fun getItemCount() = items.size

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val imageAvatar: ShapeableImageView = v.findViewById(R.id.imageAvatar)
        val textName: TextView = v.findViewById(R.id.textName)
        val textLastMessage: TextView = v.findViewById(R.id.textLastMessage)
        val textTime: TextView = v.findViewById(R.id.textTime)
    }
}
