/*
 * Shows another user's profile, first from intent extras and then refreshed from the server.
 * onCreate copies the extras into private fields and draws them with bindProfile. If a session
 * token is stored, a lifecycle coroutine then calls the server loads in a fixed order. refreshUser
 * overwrites the same fields and redraws, so its reply replaces the extras. The header shows the
 * saved contact name when there is one, otherwise the user's own name, and the contact button
 * opens a rename dialog.
 */
package com.example.messapp

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.google.android.material.imageview.ShapeableImageView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/** Another user's profile, opened from a direct chat with the extras that chat holds. */
class UserProfileActivity : BaseActivity() {

    data class ProfileLink(val url: String, val timestamp: Long)
    data class CommonGroup(val name: String)

    /**
     * displayName is the name shown in the header: the saved contact name if any, otherwise
     * ownName.
     */
    var displayName = ""
    lateinit var textDisplayName: TextView
    lateinit var buttonAddContact: MaterialButton

    /**
     * ownName is the user's own display name from extras or server; contactName is the name saved
     * in the viewer's contacts, null when none.
     */
    private var username = ""
    private var ownName = ""
    private var contactName: String? = null
    private var avatarUrl: String? = null
    /**
     * Also the fallback that bindProfile uses when the stored color string cannot be parsed.
     */
    private var profileColor = "#B388FF"
    private var bio = ""
    private var badges: List<String> = emptyList()
    private var showBadges = true
    private var createdAt = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_profile)
        applyInsetsToTopBar()

        // A missing USERNAME becomes empty and a missing DISPLAY_NAME falls back to the username.
        // A missing CREATED_AT stays 0, which bindProfile shows as an unknown registration date.
        username = intent.getStringExtra("USERNAME").orEmpty()
        ownName = intent.getStringExtra("DISPLAY_NAME") ?: username
        displayName = ownName
        avatarUrl = intent.getStringExtra("AVATAR_URL")
        profileColor = intent.getStringExtra("PROFILE_COLOR") ?: profileColor
        bio = intent.getStringExtra("BIO").orEmpty()
        badges = intent.getStringArrayListExtra("BADGES").orEmpty()
        showBadges = intent.getBooleanExtra("SHOW_BADGES", true)
        createdAt = intent.getLongExtra("CREATED_AT", 0L)

        textDisplayName = findViewById(R.id.textDisplayName)
        buttonAddContact = findViewById(R.id.buttonAddContact)
        findViewById<ImageButton>(R.id.buttonBack).setOnClickListener { finish() }
        buttonAddContact.setOnClickListener { askContactName() }
        bindProfile()

        // Tied to lifecycleScope, so the coroutine is cancelled with the activity. Without a
        // stored token it returns before any request, and only the extras stay on screen.
        lifecycleScope.launch {
            val token = SessionManager(this@UserProfileActivity).getToken() ?: return@launch
            loadProfileRefreshUser(token)
            loadProfileLoadContactState(token)
            loadProfileLoadStatus(token)
            loadProfileLoadGroups(token)
            loadProfileLoadMessages(token)
        }
    }

    fun setContactIcon(resId: Int) = buttonAddContact.setIconResource(resId)

    private fun bindProfile() {
        textDisplayName.text = displayName
        findViewById<TextView>(R.id.textUsername).text = "@$username"
        findViewById<TextView>(R.id.textBio).text = bio
        // parseColor throws on strings it cannot read, such as "#12", and the default color is
        // used instead.
        val color = runCatching { Color.parseColor(profileColor) }.getOrDefault(Color.parseColor("#B388FF"))
        findViewById<View>(R.id.headerColor).setBackgroundColor(color)
        AvatarHelper.loadAvatar(findViewById<ShapeableImageView>(R.id.imageAvatar), username, ownName, avatarUrl)
        // With showBadges false an empty list is rendered, which hides the badges without clearing
        // the field.
        BadgeHelper.renderBadges(findViewById(R.id.badgeContainer), if (showBadges) badges else emptyList())
        findViewById<TextView>(R.id.textRegisteredAt).text =
            if (createdAt > 0L) "В MessApp с ${formatDate(createdAt, "d MMMM yyyy")}" else "Дата регистрации неизвестна"
    }

    /**
     * A failed reply leaves every field as it was. On success, a null displayName, profileColor or
     * createdAt keeps the old value, while a null avatarUrl is stored as null and null bio or
     * badges become empty. A null showBadges counts as shown, so only an explicit false hides
     * badges.
     */
    suspend fun refreshUser(token: String) {
        val resp = MessagingClient.send(WsMessage(action = "get_user", token = token, username = username))
        if (resp.success != true) return
        ownName = resp.displayName ?: ownName
        displayName = contactName ?: ownName
        avatarUrl = resp.avatarUrl
        profileColor = resp.profileColor ?: profileColor
        bio = resp.bio.orEmpty()
        badges = resp.badges.orEmpty()
        showBadges = resp.showBadges != false
        createdAt = resp.createdAt ?: createdAt
        bindProfile()
    }

    /**
     * contactName is copied from the reply before success is checked. Only a successful reply that
     * carries a name puts that name in the header and turns the button into a rename action; this
     * path sets the header text directly instead of calling bindProfile.
     */
    suspend fun loadContactState(token: String) {
        val resp = MessagingClient.send(WsMessage(action = "get_contact", token = token, targetUserId = username))
        contactName = resp.contactName
        val saved = contactName
        if (resp.success != true || saved == null) {
            buttonAddContact.text = "Добавить в контакты"
            setContactIcon(R.drawable.ic_person_add)
            return
        }
        displayName = saved
        textDisplayName.text = saved
        buttonAddContact.text = "Изменить имя"
        setContactIcon(R.drawable.ic_edit)
    }

    suspend fun loadStatus(token: String) {
        val resp = MessagingClient.send(WsMessage(action = "get_user_status", token = token, username = username))
        if (resp.success != true) return
        val lastSeen = resp.lastSeen
        // Online takes precedence over lastSeen, which is epoch milliseconds shown as day, Russian
        // month name and time; with neither, the status says seen recently.
        findViewById<TextView>(R.id.textStatus).text = when {
            resp.online == true -> "в сети"
            lastSeen != null -> "был(а) в сети ${formatDate(lastSeen, "d MMMM HH:mm")}"
            else -> "был(а) недавно"
        }
    }

    /**
     * There is no success check, so a reply without groups shows the empty-groups label.
     */
    suspend fun loadGroups(token: String) {
        val resp = MessagingClient.send(WsMessage(action = "get_common_groups", token = token, username = username))
        val groups = resp.groups.orEmpty().map { CommonGroup(it.name) }.sortedWith(LoadGroupsNameComparator())
        showList(R.id.groupsContainer, R.id.textNoGroups, groups.map { it.name })
    }

    suspend fun loadMessages(token: String) {
        val resp = MessagingClient.send(WsMessage(action = "get_messages", token = token, to_user = username, since_id = 0))
        // A failed reply leaves the links list as it was.
        if (resp.success != true) return
        bindLinksPage(extractLinks(resp.messages.orEmpty().sortedWith(LoadMessagesTimestampComparator())))
    }

    /** Every http(s) link in the messages, each url once, at its newest mention. */
    fun extractLinks(messages: List<ChatMessage>): List<ProfileLink> =
        messages.sortedWith(ExtractLinksTimestampComparator())
            .flatMap { m -> LINK_REGEX.findAll(m.text).map { ProfileLink(it.value, m.timestamp) }.toList() }
            .distinctBy { it.url }

    private fun bindLinksPage(links: List<ProfileLink>) {
        showList(R.id.linksContainer, R.id.textNoLinks, links.sortedWith(BindLinksPageTimestampComparator()).map { it.url })
    }

    /**
     * Removes the old rows first, so repeated loads replace rather than append. The empty label
     * shows only when lines is empty, and the padding is in pixels.
     */
    private fun showList(containerId: Int, emptyId: Int, lines: List<String>) {
        val container = findViewById<LinearLayout>(containerId)
        container.removeAllViews()
        lines.forEach { line -> container.addView(TextView(this).apply { text = line; setPadding(0, 8, 0, 8) }) }
        findViewById<View>(emptyId).visibility = if (lines.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun askContactName() {
        // The field starts with the shown name. The trimmed text is sent, so "  Bob " becomes
        // "Bob".
        val input = EditText(this).apply { setText(displayName) }
        AlertDialog.Builder(this)
            .setTitle("Имя контакта")
            .setView(input)
            .setPositiveButton("Сохранить") { _, _ ->
                lifecycleScope.launch { updateContactName(username, input.text.toString().trim()) }
            }
            .setNegativeButton("Отмена", null)
            .show()
    }

    /**
     * Month names use the Russian locale and times use the device's default time zone; ts is epoch
     * milliseconds.
     */
    private fun formatDate(ts: Long, pattern: String): String = SimpleDateFormat(pattern, Locale("ru")).format(Date(ts))

    companion object {
        private val LINK_REGEX = Regex("https?://\\S+")
    }
}
