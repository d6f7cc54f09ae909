/*
 * Shows one conversation and lets the user send text and images, reply, copy and delete messages.
 * onCreate reads the chat kind from the intent, builds the views and starts two coroutines: one
 * collects server pushes from MessagingClient, the other loads history. A direct chat is filled
 * from ChatRepository.observe and refreshed with ChatRepository.sync. A group chat keeps its own
 * sorted messages list, filled by applyMessages and extended by handleIncomingMessage. Each change
 * to messages is followed by adapter?.refresh(), and the scroll helpers decide whether the list
 * follows new messages to the bottom.
 */
package com.example.messapp

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.imageview.ShapeableImageView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A direct chat (history from the local store, kept in sync by ChatRepository) or, with IS_GROUP,
 * a group chat (history from the server, live messages from pushes).
 */
class ChatActivity : BaseActivity() {

    /** Where the list was scrolled: the first visible message and its top offset in pixels. */
    data class ScrollAnchor(val messageId: Long?, val messageIndex: Int, val offset: Int)

    /**
     * Read from the IS_GROUP extra in onCreate; it selects between the local-store path and the
     * server-history path throughout.
     */
    var isGroup = false
    /**
     * The session username, trimmed and lowercased; it is compared with message authors and the
     * group creator, and is empty if no name is stored.
     */
    var myUsername = ""
    var otherUsername = ""
    /**
     * Handed to MessageAdapter at construction. For groups it is kept sorted by
     * ChatMessageIdComparator, and each change is followed by adapter?.refresh().
     */
    val messages = mutableListOf<ChatMessage>()
    var adapter: MessageAdapter? = null
    lateinit var recyclerView: RecyclerView
    /**
     * Set to true by applyMessages once the first group history is in the list.
     */
    var initialScrollDone = false

    /**
     * Stays -1 when the intent carries no GROUP_ID.
     */
    private var groupId = -1L
    /**
     * The last group fetched by loadGroupInfo; it is null until that succeeds, and until then the
     * add-member button does nothing.
     */
    private var group: GroupInfo? = null
    /**
     * Group members by username, read by the adapter's display-name and avatar lambdas; a username
     * missing here is shown as it is.
     */
    private var groupUsers: Map<String, UserShort> = emptyMap()
    /**
     * The message being replied to; its id goes with the next text message, and setReply(null)
     * clears it after a successful send.
     */
    private var replyTo: ChatMessage? = null
    private lateinit var layoutManager: LinearLayoutManager
    private lateinit var editTextMessage: EditText
    private lateinit var buttonScrollDown: FloatingActionButton
    private lateinit var replyBar: View
    private lateinit var membersPanel: View
    private lateinit var recyclerViewMembers: RecyclerView
    private lateinit var textSubtitle: TextView

    /**
     * Both launchers are property initializers, so they are registered before the activity starts,
     * as the Activity Result API requires. A cancelled pick gives a null uri and sends nothing.
     */
    private val pickImage = registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) sendImage(uri)
    }

    /**
     * Only an OK result reloads the group, so the member list and subtitle then include the added
     * member.
     */
    private val addMember = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) lifecycleScope.launch { loadGroupInfo() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)
        applyInsetsToTopBar()
        // Keeps the input row above the navigation bar and the keyboard.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content)) { view, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val ime = insets.getInsets(WindowInsetsCompat.Type.ime())
            // The bottom padding takes the larger inset: with a 48 px navigation bar and an 800 px
            // keyboard the padding is 800, and with the keyboard closed it is 48.
            view.setPadding(0, 0, 0, maxOf(bars.bottom, ime.bottom))
            insets
        }

        isGroup = intent.getBooleanExtra("IS_GROUP", false)
        groupId = intent.getLongExtra("GROUP_ID", -1L)
        otherUsername = intent.getStringExtra("USERNAME").orEmpty()
        val title = intent.getStringExtra("DISPLAY_NAME") ?: otherUsername
        // Normalized the same way as the username typed at login, so equality with author names
        // holds.
        myUsername = SessionManager(this).getUsername()?.trim()?.lowercase().orEmpty()

        findViewById<TextView>(R.id.textTitle).text = title
        textSubtitle = findViewById(R.id.textSubtitle)
        val avatar = findViewById<ShapeableImageView>(R.id.imageAvatar)
        if (isGroup) {
            AvatarHelper.setGroupAvatar(avatar, groupId, title)
        } else {
            textSubtitle.text = "@$otherUsername"
            AvatarHelper.loadAvatar(avatar, otherUsername, title, intent.getStringExtra("AVATAR_URL"))
        }

        editTextMessage = findViewById(R.id.editTextMessage)
        buttonScrollDown = findViewById(R.id.buttonScrollDown)
        replyBar = findViewById(R.id.replyBar)
        membersPanel = findViewById(R.id.membersPanel)
        recyclerViewMembers = findViewById(R.id.recyclerViewMembers)
        recyclerViewMembers.layoutManager = LinearLayoutManager(this)

        recyclerView = findViewById(R.id.recyclerViewMessages)
        // stackFromEnd fills the list from the bottom, so a short chat sits next to the input row.
        layoutManager = LinearLayoutManager(this).apply { stackFromEnd = true }
        recyclerView.layoutManager = layoutManager
        // The lambdas read groupUsers at bind time, so replacing that map and then refreshing
        // updates names and avatars.
        adapter = MessageAdapter(
            messages, myUsername, isGroup,
            getDisplayName = { groupUsers[it]?.displayName ?: it },
            getAvatarUrl = { groupUsers[it]?.avatarUrl },
            onReply = ::setReply,
            onCopy = ::copyMessage,
            onDelete = ::confirmDelete
        )
        recyclerView.adapter = adapter
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) = updateScrollDownButton()
        })

        findViewById<ImageButton>(R.id.buttonBack).setOnClickListener { finish() }
        buttonScrollDown.setOnClickListener { scrollToBottom() }
        findViewById<ImageButton>(R.id.buttonSend).setOnClickListener { sendText() }
        findViewById<ImageButton>(R.id.buttonAttach).setOnClickListener { pickImage.launch("image/*") }
        findViewById<ImageButton>(R.id.buttonCancelReply).setOnClickListener { setReply(null) }
        // A direct chat forwards all of its own extras, so the profile screen gets whatever the
        // opener supplied.
        findViewById<View>(R.id.topBarInfo).setOnClickListener {
            if (isGroup) toggleMembers()
            else startActivity(Intent(this, UserProfileActivity::class.java).putExtras(intent))
        }
        findViewById<ImageButton>(R.id.buttonMembers).apply {
            visibility = if (isGroup) View.VISIBLE else View.GONE
            setOnClickListener { toggleMembers() }
        }
        findViewById<Button>(R.id.buttonAddMember).setOnClickListener {
            // Does nothing until loadGroupInfo has stored the group; the current members are
            // passed to the picker.
            val members = group?.members ?: return@setOnClickListener
            addMember.launch(
                Intent(this, AddGroupMemberActivity::class.java)
                    .putExtra("GROUP_ID", groupId)
                    .putStringArrayListExtra("EXISTING_MEMBERS", ArrayList(members))
            )
        }

        // Collects pushes for as long as the activity's lifecycle scope lives.
        lifecycleScope.launch { MessagingClient.incomingFlow.collect(OnCreateMessageCollector(this@ChatActivity)) }
        lifecycleScope.launch {
            // Awaited before any history request, so both branches start with the repository
            // ready.
            ChatRepository.ensureReady(this@ChatActivity)
            if (isGroup) {
                // Group info loads before the messages, so groupUsers can supply names when the
                // history is first drawn.
                loadGroupInfo()
                loadGroupMessages()
            } else {
                // Runs in a child coroutine because collect does not return while the flow is
                // active; without it, the sync below would never run.
                launch { ChatRepository.observe(otherUsername).collect(ObserveLocalMessagesCollector(this@ChatActivity)) }
                // A failed sync is swallowed, and the list keeps what the local store already
                // holds.
                runCatching { ChatRepository.sync(otherUsername) }
            }
        }
    }

    // ── Scrolling ────────────────────────────────────────────────────────

    fun captureScrollAnchor(): ScrollAnchor? {
        val position = layoutManager.findFirstVisibleItemPosition()
        // Returns null when nothing is laid out yet; applyScrollAnchor then does nothing.
        if (position == RecyclerView.NO_POSITION) return null
        // The pixel top of the first visible view, which is negative when the view is partly
        // scrolled off; it is 0 if the view is not found.
        val offset = layoutManager.findViewByPosition(position)?.top ?: 0
        val a = adapter ?: return null
        return ScrollAnchor(a.messageIdAt(position), a.messageIndexAt(position), offset)
    }

    fun applyScrollAnchor(anchor: ScrollAnchor?) {
        val a = adapter ?: return
        if (anchor == null) return
        // The id is tried first because it survives insertions above the anchor. The stored index
        // is used only when there is no id or the id is gone. If both lookups give a negative
        // position, no scroll happens, but the runnable is still queued.
        val byId = anchor.messageId?.let { a.positionOfMessageId(it) } ?: -1
        val position = if (byId >= 0) byId else a.positionOfMessageIndex(anchor.messageIndex)
        if (position >= 0) layoutManager.scrollToPositionWithOffset(position, anchor.offset)
        recyclerView.post(ApplyScrollAnchorRunnable(this))
    }

    fun isNearBottom(): Boolean {
        val count = adapter?.itemCount ?: 0
        // Near means the last visible row is among the last three: with 50 items, a last visible
        // position of 47 counts and 46 does not. An empty adapter counts as at the bottom.
        return count == 0 || layoutManager.findLastVisibleItemPosition() >= count - 3
    }

    /** The first load opens the chat at its newest message. */
    fun restoreScrollPosition() {
        val count = adapter?.itemCount ?: 0
        // Jumps straight to the last item; the posted runnable runs after this call returns.
        if (count > 0) layoutManager.scrollToPosition(count - 1)
        recyclerView.post(RestoreScrollPositionRunnable(this))
    }

    fun scrollToBottom() {
        val count = adapter?.itemCount ?: 0
        // Scrolls the RecyclerView itself. With an empty list, only the posted runnable runs.
        if (count > 0) recyclerView.scrollToPosition(count - 1)
        recyclerView.post(ScrollToBottomRunnable(this))
    }

    fun updateScrollDownButton() {
        // Hidden within three items of the bottom and shown otherwise, using the rule in
        // isNearBottom.
        buttonScrollDown.visibility = if (isNearBottom()) View.GONE else View.VISIBLE
    }

    // ── Live updates ─────────────────────────────────────────────────────

    fun handleIncomingMessage(msg: ChatMessage?) {
        // A null push or reply is ignored.
        if (msg == null) return
        if (!isGroup) {
            // Direct history lives in the local store; a sync brings the new row in.
            if (msg.groupId == null && (msg.fromUser == otherUsername || msg.toUser == otherUsername)) {
                // Only a direct message to or from the open contact triggers a sync, and a failed
                // sync is swallowed. Group pushes and other contacts' messages are ignored in a
                // direct chat.
                lifecycleScope.launch { runCatching { ChatRepository.sync(otherUsername) } }
            }
            return
        }
        // Messages of other groups, and direct ones whose groupId is null, are skipped. An id
        // already present is not added again, so a message delivered twice shows once.
        if (msg.groupId != groupId || messages.any { it.id == msg.id }) return
        // Measured before the insert: with 50 items and position 47 visible the check passes, but
        // after a 51st item is added it would fail.
        val nearBottom = isNearBottom()
        messages.add(msg)
        // Re-sorted on every insert, because a message can arrive after newer ones.
        messages.sortWith(ChatMessageIdComparator())
        adapter?.refresh()
        // The list follows the new message when the reader was near the bottom or sent it;
        // otherwise only the button is shown. The scroll is posted to run after this call returns.
        if (nearBottom || msg.fromUser == myUsername) recyclerView.post { scrollToBottom() } else updateScrollDownButton()
    }

    fun removeMessageFromList(id: Long) {
        // removeAll reports whether anything matched, so an unknown id leaves the list and the
        // adapter untouched.
        if (!messages.removeAll { it.id == id }) return
        adapter?.refresh()
        updateScrollDownButton()
    }

    // ── Group ────────────────────────────────────────────────────────────

    private suspend fun loadGroupMessages() {
        // Without a stored token, nothing is requested and nothing is shown.
        val token = SessionManager(this).getToken() ?: return
        val resp = MessagingClient.send(WsMessage(action = "get_group_messages", token = token, groupId = groupId))
        if (resp.success != true) {
            Toast.makeText(this, resp.message ?: "Не удалось загрузить сообщения", Toast.LENGTH_SHORT).show()
            return
        }
        // A missing messages field counts as an empty history, and the first load is still marked
        // done.
        applyMessages(resp.messages.orEmpty())
    }

    /** Merges fetched history with messages pushed meanwhile; each id is kept once, in id order. */
    private fun applyMessages(fetched: List<ChatMessage>) {
        // Pushed messages already in the list are merged with the fetched ones. distinctBy keeps
        // the first copy of each id in ApplyMessagesTimestampComparator's order, so that sort
        // decides which copy survives. Messages whose id is null all share one key, so only one of
        // them is kept.
        val merged = (messages + fetched).sortedWith(ApplyMessagesTimestampComparator()).distinctBy { it.id }
        // clear and addAll change the same list object the adapter was built with.
        messages.clear()
        messages.addAll(merged.sortedWith(ChatMessageIdComparator()))
        adapter?.refresh()
        initialScrollDone = true
        recyclerView.post { restoreScrollPosition() }
    }

    private suspend fun loadGroupInfo() {
        val token = SessionManager(this).getToken() ?: return
        val resp = MessagingClient.send(WsMessage(action = "get_group_info", token = token, groupId = groupId))
        val info = resp.group
        // A failed reply, or one without a group, leaves all earlier state unchanged and shows
        // nothing.
        if (resp.success != true || info == null) return
        group = info
        val users = resp.users.orEmpty()
        // If a username appears twice, the user listed last is kept.
        groupUsers = users.associateBy { it.username }
        textSubtitle.text = "Участников: ${info.members.size}"
        // Passes whether the current user is the group's creator, with removeMember as the
        // callback.
        recyclerViewMembers.adapter = GroupMemberAdapter(users, info.creator == myUsername) { removeMember(it) }
        // The refresh lets existing message rows pick up names and avatars from the new map.
        adapter?.refresh()
    }

    private fun toggleMembers() {
        // Hiding needs no request, but each opening reloads the group.
        if (membersPanel.visibility == View.VISIBLE) {
            membersPanel.visibility = View.GONE
            return
        }
        membersPanel.visibility = View.VISIBLE
        lifecycleScope.launch { loadGroupInfo() }
    }

    private fun removeMember(username: String) {
        lifecycleScope.launch {
            val token = SessionManager(this@ChatActivity).getToken() ?: return@launch
            val resp = MessagingClient.send(
                WsMessage(action = "remove_group_member", token = token, groupId = groupId, username = username)
            )
            // On success, the whole group is reloaded instead of being edited locally.
            if (resp.success == true) loadGroupInfo()
            else Toast.makeText(this@ChatActivity, resp.message ?: "Ошибка", Toast.LENGTH_SHORT).show()
        }
    }

    // ── Sending ──────────────────────────────────────────────────────────

    private fun sendText() {
        val text = editTextMessage.text.toString().trim()
        if (text.isEmpty()) return
        // Captured before the coroutine starts, so the reply target is fixed when Send is tapped.
        val replyId = replyTo?.id
        lifecycleScope.launch {
            val error = if (isGroup) {
                sendGroupMessage(WsMessage(text = text, reply_to_id = replyId))
            } else {
                // The repository's result becomes an error string, or null on success, to match
                // the group branch.
                ChatRepository.sendText(otherUsername, text, replyId).let { if (it.ok) null else it.error ?: "Ошибка отправки" }
            }
            // On failure, the text and the reply stay in place so the user can try again.
            if (error != null) {
                Toast.makeText(this@ChatActivity, error, Toast.LENGTH_SHORT).show()
                return@launch
            }
            // Cleared only after a successful send; any text typed during the send is cleared as
            // well.
            editTextMessage.setText("")
            setReply(null)
        }
    }

    private fun sendImage(uri: Uri) {
        lifecycleScope.launch {
            // Reading and encoding the image runs on the IO dispatcher; a null result means the
            // image could not be processed.
            val base64 = withContext(Dispatchers.IO) { encodeImageBase64(this@ChatActivity, uri) }
            if (base64 == null) {
                Toast.makeText(this@ChatActivity, "Не удалось обработать картинку", Toast.LENGTH_SHORT).show()
                return@launch
            }
            val error = if (isGroup) {
                sendGroupMessage(WsMessage(text = "", imageBase64 = base64))
            } else {
                // Direct images skip ChatRepository: they go straight to the server, and a sync
                // afterwards brings the stored copy into the local list. A failed sync is ignored.
                val token = SessionManager(this@ChatActivity).getToken()
                val resp = MessagingClient.send(
                    WsMessage(action = "send_message", token = token, to_user = otherUsername, text = "", imageBase64 = base64)
                )
                if (resp.success != true) resp.message ?: "Ошибка отправки"
                else {
                    runCatching { ChatRepository.sync(otherUsername) }
                    null
                }
            }
            if (error != null) Toast.makeText(this@ChatActivity, error, Toast.LENGTH_SHORT).show()
        }
    }

    /** Sends [content] to this group; returns the error to show, or null once it is in the list. */
    private suspend fun sendGroupMessage(content: WsMessage): String? {
        val token = SessionManager(this).getToken()
        // copy keeps the caller's text, reply id or image and sets the action, the token and this
        // group's id.
        val resp = MessagingClient.send(content.copy(action = "send_group_message", token = token, groupId = groupId))
        if (resp.success != true) return resp.message ?: "Ошибка отправки"
        // The server's returned message is added at once through the push path, which also handles
        // scrolling and skips it if it is already present.
        handleIncomingMessage(resp.chatMessage)
        return null
    }

    // ── Message menu ─────────────────────────────────────────────────────

    private fun setReply(msg: ChatMessage?) {
        replyTo = msg
        // A null message clears the reply and hides the bar.
        replyBar.visibility = if (msg == null) View.GONE else View.VISIBLE
        if (msg == null) return
        // In a group, the member's display name is used once loaded; otherwise the username is
        // shown.
        val name = if (isGroup) groupUsers[msg.fromUser]?.displayName ?: msg.fromUser else msg.fromUser
        // An image message shows a photo label instead of its text.
        val text = if (!msg.imageUrl.isNullOrBlank()) "📷 Фото" else msg.text
        findViewById<TextView>(R.id.textReplyPreview).text = "$name: $text"
    }

    private fun copyMessage(msg: ChatMessage) {
        val clipboard = getSystemService(ClipboardManager::class.java)
        // Only the text field is copied, never the image.
        clipboard.setPrimaryClip(ClipData.newPlainText("message", msg.text))
        Toast.makeText(this, "Скопировано", Toast.LENGTH_SHORT).show()
    }

    private fun confirmDelete(msg: ChatMessage) {
        // A message without an id cannot be deleted, so no dialog opens.
        val id = msg.id ?: return
        // Only the author may delete a message for everyone.
        val options = if (msg.fromUser == myUsername) arrayOf("Удалить у меня", "Удалить у всех") else arrayOf("Удалить у меня")
        AlertDialog.Builder(this)
            .setTitle("Удалить сообщение?")
            .setItems(options) { _, which ->
                lifecycleScope.launch { deleteMessageRequest(this@ChatActivity, id, forAll = which == 1) }
            }
            .setNegativeButton("Отмена", null)
            .show()
    }
}
