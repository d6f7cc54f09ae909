/*
 * Shows a chat's messages in a RecyclerView, with a date separator row before each new calendar
 * day. The flat list of separators and messages is built on first use from the messages list and
 * cached; refresh() drops it so the next read rebuilds it. getItemCount, getItemViewType and
 * onBindViewHolder all read that cached list, so adapter positions include separators. The
 * position helpers convert between those positions, message ids and message-only indices. A long
 * press on a bubble opens a popup that hands the message to the onReply, onCopy or onDelete
 * callback.
 */
package com.example.messapp

import android.app.Activity
import android.content.Intent
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.ImageRequest
import com.google.android.material.imageview.ShapeableImageView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class MessageAdapter(
    private val messages: List<ChatMessage>,
    private val currentUser: String,
    private val isGroup: Boolean = false,
    /** Человекочитаемое имя отправителя для групповых чатов */
    private val getDisplayName: (String) -> String = { it },
    /** URL аватара отправителя — только для групповых чатов */
    private val getAvatarUrl: (String) -> String? = { null },
    private val onReply: (ChatMessage) -> Unit = {},
    private val onCopy: (ChatMessage) -> Unit = {},
    private val onDelete: (ChatMessage) -> Unit = {}
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // Null means the list must be rebuilt on the next read. messages is held by reference, so
    // changes to it appear only after refresh().
    private var cachedItems: List<Item>? = null

    // A separator goes before the first message and before each message whose day key differs from
    // the one before it. For example, days A, A, B give [Date A, Msg, Msg, Date B, Msg]. An empty
    // messages list gives an empty result. If messages are not grouped by day, the same day can
    // get several separators.
    private fun currentItems(): List<Item> {
        cachedItems?.let { return it }
        val result = ArrayList<Item>()
        var lastDayKey: String? = null
        for (m in messages) {
            val dk = dayKeyOf(m.timestamp)
            if (dk != lastDayKey) {
                // The label is worked out against the current time when the list is built, so a
                // "Сегодня" label stays as it is until the next refresh(), even past midnight.
                result.add(Item.Date(labelFor(m.timestamp)))
                lastDayKey = dk
            }
            result.add(Item.Message(m))
        }
        cachedItems = result
        return result
    }

    // Call this after the messages list changes. Without it, counts and positions keep coming from
    // the old cached list.
    fun refresh() {
        cachedItems = null
        notifyDataSetChanged()
    }

    /**
     * ID сообщения в items[position], либо null если это date-разделитель.
     */
    fun messageIdAt(position: Int): Long? =
        (currentItems().getOrNull(position) as? Item.Message)?.msg?.id

    /**
     * Индекс реального (не-date-разделитель) сообщения внутри items[0..position].
     */
    fun messageIndexAt(position: Int): Int {
        // Counts messages strictly before position. For [Date, Msg, Msg, Date, Msg] and position 3
        // the result is 2. A position past the end is clamped to the list size, and a negative one
        // gives 0.
        var idx = 0
        val items = currentItems()
        val end = position.coerceAtMost(items.size)
        for (i in 0 until end) if (items[i] is Item.Message) idx++
        return idx
    }

    /**
     * Найти позицию в items (включая date-разделители) по id сообщения.
     * Возвращает -1 если такого сообщения нет в текущем списке.
     */
    fun positionOfMessageId(id: Long): Int {
        val items = currentItems()
        for (i in items.indices) {
            // This is a linear scan, so the first item with a matching id wins.
            if (items[i] is Item.Message && (items[i] as Item.Message).msg.id == id) return i
        }
        return -1
    }

    /**
     * Найти реальную позицию в items[] по индексу сообщения.
     * Date-разделители не считаются.
     */
    fun positionOfMessageIndex(index: Int): Int {
        if (index < 0) return -1
        // Starting at -1 makes the first message index 0. For [Date, Msg, Msg, Date, Msg], index 2
        // returns position 4. An index equal to or above the message count returns -1.
        var seen = -1
        val items = currentItems()
        for (i in items.indices) {
            if (items[i] is Item.Message) {
                seen++
                if (seen == index) return i
            }
        }
        return -1
    }

    private sealed class Item {
        data class Date(val label: String) : Item()
        data class Message(val msg: ChatMessage) : Item()
    }

    // Year and day-of-year are both needed in the key, so day 5 of two different years does not
    // match. The key uses the default time zone through Calendar.getInstance().
    private fun dayKeyOf(ts: Long): String {
        val c = Calendar.getInstance().apply { timeInMillis = ts }
        return "${c.get(Calendar.YEAR)}-${c.get(Calendar.DAY_OF_YEAR)}"
    }

    private fun labelFor(ts: Long): String {
        val msgCal = Calendar.getInstance().apply { timeInMillis = ts }
        val now = Calendar.getInstance()

        val sameDay = msgCal.get(Calendar.YEAR) == now.get(Calendar.YEAR) &&
                msgCal.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)
        if (sameDay) return "Сегодня"

        // Cloning leaves now unchanged. add() rolls over the year, so on January 1 "yesterday" is
        // December 31 of the year before, which is why the year is compared as well.
        val yesterday = (now.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, -1) }
        val wasYesterday = msgCal.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR) &&
                msgCal.get(Calendar.DAY_OF_YEAR) == yesterday.get(Calendar.DAY_OF_YEAR)
        if (wasYesterday) return "Вчера"

        val sameYear = msgCal.get(Calendar.YEAR) == now.get(Calendar.YEAR)
        // The year is left out for dates in the current year, for example "5 марта" versus "5
        // марта 2023".
        val formatter = if (sameYear) dateFormatShort else dateFormatFull
        return formatter.format(Date(ts))
    }

    companion object {
        /**
         * These formatters are shared by every adapter instance. The time uses the device locale,
         * while the date labels always use Russian month names.
         */
        private val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
        private val dateFormatShort = SimpleDateFormat("d MMMM", Locale("ru"))
        private val dateFormatFull = SimpleDateFormat("d MMMM yyyy", Locale("ru"))

        /**
         * Returned by getItemViewType and checked in onCreateViewHolder, where any value other
         * than TYPE_MESSAGE gets the separator layout.
         */
        private const val TYPE_MESSAGE = 0
        private const val TYPE_DATE = 1

        /**
         * Menu item ids that the click listener in showMessageMenu matches against.
         */
        private const val MENU_REPLY = 1
        private const val MENU_COPY = 2
        private const val MENU_DELETE = 3
    }

    override fun getItemViewType(position: Int): Int =
        when (currentItems()[position]) {
            is Item.Message -> TYPE_MESSAGE
            is Item.Date -> TYPE_DATE
        }

    override fun getItemCount(): Int = currentItems().size

    // Looks up the views in item_message once per holder, so binding does not search the view tree
    // again.
    inner class MessageVH(view: View) : RecyclerView.ViewHolder(view) {
        val row: LinearLayout = view.findViewById(R.id.messageRow)
        val avatar: ShapeableImageView = view.findViewById(R.id.imageAvatar)
        val column: LinearLayout = view.findViewById(R.id.messageColumn)
        val container: View = view.findViewById(R.id.messageContainer)
        val textMessage: TextView = view.findViewById(R.id.textMessage)
        val textTime: TextView = view.findViewById(R.id.textTime)
        val imageMessage: ShapeableImageView = view.findViewById(R.id.imageMessage)

        // Имя + бейджи для группы
        val senderRow: LinearLayout = view.findViewById(R.id.senderRow)
        val textSenderName: TextView = view.findViewById(R.id.textSenderName)
        val senderBadgeContainer: LinearLayout = view.findViewById(R.id.senderBadgeContainer)

        // Полоса ответа на сообщение
        val replyContainer: LinearLayout = view.findViewById(R.id.replyContainer)
        val replyName: TextView = view.findViewById(R.id.replyName)
        val replyText: TextView = view.findViewById(R.id.replyText)
    }

    class DateVH(view: View) : RecyclerView.ViewHolder(view) {
        val textDate: TextView = view.findViewById(R.id.textDate)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == TYPE_MESSAGE) {
            val view = inflater.inflate(R.layout.item_message, parent, false)
            MessageVH(view)
        } else {
            val view = inflater.inflate(R.layout.item_date_separator, parent, false)
            DateVH(view)
        }
    }

    // The casts depend on onCreateViewHolder having made the holder type that matches
    // getItemViewType for the same position.
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val item = currentItems()[position]) {
            is Item.Message -> bindMessage(holder as MessageVH, item.msg)
            is Item.Date -> (holder as DateVH).textDate.text = item.label
        }
    }

    // Holders are recycled, so each optional part is set to VISIBLE or GONE on every bind;
    // otherwise the previous message's reply bar, image or sender row would stay on screen.
    private fun bindMessage(holder: MessageVH, msg: ChatMessage) {
        val isMine = msg.fromUser == currentUser
        // The bubble text is capped at 65% of the screen width, for example 702 px on a screen
        // 1080 px wide.
        val maxW = (holder.itemView.context.resources.displayMetrics.widthPixels * 0.65).toInt()
        holder.textMessage.maxWidth = maxW

        holder.textMessage.text = msg.text
        holder.textTime.text = timeFormat.format(Date(msg.timestamp))

        // Полоса ответа на сообщение
        val hasReply = msg.replyToId != null && (msg.replyToText != null || msg.replyToImageUrl != null)
        if (hasReply) {
            holder.replyContainer.visibility = View.VISIBLE
            // Отображаемое имя автора исходного сообщения, иначе его логин
            holder.replyName.text = msg.replyToDisplayName ?: msg.replyToUser ?: ""
            holder.replyText.text = if (!msg.replyToImageUrl.isNullOrBlank())
                "📷 Фото"
            else
                msg.replyToText ?: ""
        } else {
            holder.replyContainer.visibility = View.GONE
        }

        // Изображение
        if (!msg.imageUrl.isNullOrBlank()) {
            holder.imageMessage.visibility = View.VISIBLE
            // Relative paths get the server URL in front. The "http" check also matches "https"
            // addresses.
            val fullUrl = if (msg.imageUrl.startsWith("http")) msg.imageUrl else "${MessagingClient.serverUrl}${msg.imageUrl}"
            Coil.imageLoader(holder.imageMessage.context).enqueue(
                ImageRequest.Builder(holder.imageMessage.context).data(fullUrl).target(holder.imageMessage)
                    .placeholder(R.mipmap.ic_launcher_round)
                    .error(R.mipmap.ic_launcher_round)
                    .build()
            )
            // The listener captures this bind's fullUrl, so it is replaced on every bind that has
            // an image.
            holder.imageMessage.setOnClickListener {
                val ctx = holder.itemView.context
                ctx.startActivity(Intent(ctx, FullscreenImageActivity::class.java).putExtra("IMAGE_URL", fullUrl))
                (ctx as? Activity)?.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            }
        } else {
            holder.imageMessage.visibility = View.GONE
        }

        // ── Аватар и имя отправителя ─────────────────────────────────────
        if (isGroup && !isMine) {
            holder.avatar.visibility = View.VISIBLE
            holder.senderRow.visibility = View.VISIBLE

            AvatarHelper.loadAvatar(
                holder.avatar,
                msg.fromUser,
                getDisplayName(msg.fromUser),
                getAvatarUrl(msg.fromUser)
            )

            holder.textSenderName.text = getDisplayName(msg.fromUser)
            holder.textSenderName.setTextColor(AvatarHelper.colorFor(msg.fromUser))

            // Экипированный бейдж отправителя
            val equippedList = msg.fromUserEquippedBadge?.let { listOf(it) } ?: emptyList()
            BadgeHelper.renderBadges(holder.senderBadgeContainer, equippedList, 14)
        } else {
            holder.avatar.visibility = View.GONE
            holder.senderRow.visibility = View.GONE
            // Clears the badges so a recycled holder does not keep the previous sender's badge.
            holder.senderBadgeContainer.removeAllViews()
        }

        // Выравнивание мое/чужое
        val params = holder.row.layoutParams as FrameLayout.LayoutParams
        params.gravity = if (isMine) Gravity.END else Gravity.START
        holder.row.layoutParams = params

        // Фон пузыря
        holder.container.setBackgroundResource(
            if (isMine) R.drawable.message_bubble_out else R.drawable.message_bubble_in
        )

        // Цвета текста
        holder.textTime.setTextColor(
            ContextCompat.getColor(
                holder.itemView.context,
                if (isMine) R.color.time_on_out else R.color.time_on_in
            )
        )
        holder.textMessage.setTextColor(
            ContextCompat.getColor(holder.itemView.context, R.color.message_text)
        )

        // ── Long press меню ──────────────────────────────────────────────
        holder.itemView.setOnLongClickListener { view ->
            showMessageMenu(view, msg)
            // Returning true consumes the long press, so no click event follows it.
            true
        }
    }

    private fun showMessageMenu(anchor: View, msg: ChatMessage) {
        val popup = PopupMenu(anchor.context, anchor)
        popup.menu.add(0, MENU_REPLY, 0, "Ответить")
        // Copy is offered only for non-blank text, so image-only messages get just Reply and
        // Delete.
        if (!msg.text.isNullOrBlank()) {
            popup.menu.add(0, MENU_COPY, 1, "Копировать")
        }
        popup.menu.add(0, MENU_DELETE, 2, "Удалить")
        popup.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                MENU_REPLY  -> onReply(msg)
                MENU_COPY   -> onCopy(msg)
                MENU_DELETE -> onDelete(msg)
                else        -> return@setOnMenuItemClickListener false
            }
            true
        }
        popup.show()
    }
}
