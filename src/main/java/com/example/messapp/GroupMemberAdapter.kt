/*
 * Fills a RecyclerView with group members, one row each showing the display name, an avatar and a
 * remove button. The avatar is loaded through Coil when the member has a URL. If there is no URL,
 * or the load fails, a letter avatar is drawn from the username and display name instead. Removal
 * is only signalled: the button passes the member's username to onRemove, and the caller decides
 * what happens to the list.
 */
package com.example.messapp

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import coil.Coil
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult

import com.google.android.material.imageview.ShapeableImageView

/**
 * isCreator is fixed when the adapter is built, so the remove button is shown or hidden on every
 * row at once.
 */
class GroupMemberAdapter(
    private val members: List<UserShort>,
    private val isCreator: Boolean,
    private val onRemove: (String) -> Unit
) : RecyclerView.Adapter<GroupMemberAdapter.VH>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        // The parent is passed so the row gets its layout params, but it is not attached here
        // because RecyclerView attaches rows itself.
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_group_member, parent, false)
        return VH(v)
    }

    /**
     * Rows are recycled, so each bind sets the name, the avatar and the button state again.
     */
    override fun onBindViewHolder(holder: VH, position: Int) {
        val user = members[position]
        holder.textUsername.text = user.displayName

        // Аватарка (и по фото, и по букве)
        if (!user.avatarUrl.isNullOrBlank()) {
            // Absolute URLs pass through; otherwise the path is appended with no separator, so
            // "/a/1.png" becomes the server address + "/a/1.png" and needs its own leading slash.
            val avatarFullUrl = if (user.avatarUrl.startsWith("http"))
                user.avatarUrl
            else
                "${MessagingClient.serverUrl}${user.avatarUrl}"

            Coil.imageLoader(holder.imageAvatar.context).enqueue(
                ImageRequest.Builder(holder.imageAvatar.context)
                    .data(avatarFullUrl)
                    .target(holder.imageAvatar)
                    .listener(object : ImageRequest.Listener {
                        override fun onStart(request: ImageRequest) {}
                        override fun onCancel(request: ImageRequest) {}
                        // A failed load ends with the same letter avatar as a member with no URL.
                        override fun onError(request: ImageRequest, result: ErrorResult) {
                            AvatarHelper.setLetterAvatar(holder.imageAvatar, user.username, user.displayName)
                        }
                        override fun onSuccess(request: ImageRequest, result: SuccessResult) {}
                    })
                    .build()
            )
        } else {
            AvatarHelper.setLetterAvatar(holder.imageAvatar, user.username, user.displayName)
        }

        // Кнопка удаления только для создателя группы
        if (isCreator) {
            holder.buttonRemove.visibility = View.VISIBLE
            // The listener is set again on each bind, so a recycled row removes its current member
            // rather than the one it showed before.
            holder.buttonRemove.setOnClickListener {
                onRemove(user.username)
            }
        } else {
            // GONE rather than INVISIBLE, so the button takes no space in the row.
            holder.buttonRemove.visibility = View.GONE
        }
    }

    override fun getItemCount() = members.size

    /**
     * Finds the three views once when the row is inflated, so later binds do not search the layout
     * again.
     */
    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val imageAvatar: ShapeableImageView = v.findViewById(R.id.imageAvatar)
        val textUsername: TextView = v.findViewById(R.id.textUsername)
        val buttonRemove: ImageButton = v.findViewById(R.id.buttonRemove)
    }
}
