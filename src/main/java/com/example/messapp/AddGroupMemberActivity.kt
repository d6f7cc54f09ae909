/*
 * Lets the user pick one contact to add to a group. onCreate reads the group id and the usernames
 * of current members from the intent, then calls loadContacts. loadContacts fetches the dialogs
 * through MessagingClient, keeps the non-group dialogs whose username is not already a member, and
 * shows them in a list or shows an empty-state text. Tapping a row calls addMember, which sends
 * the add request; on success it returns RESULT_OK and closes the screen.
 */
package com.example.messapp

import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.launch

class AddGroupMemberActivity : BaseActivity() {

    /**
     * -1 means the GROUP_ID extra was absent.
     */
    private var groupId: Long = -1
    /**
     * Set in onCreate before loadContacts runs. Membership is checked by exact username equality.
     */
    private lateinit var existingMembers: List<String>
    private lateinit var recyclerView: RecyclerView
    private lateinit var textEmpty: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_group_member)
        applyInsetsToTopBar()
        groupId = intent.getLongExtra("GROUP_ID", -1)
        existingMembers = intent.getStringArrayListExtra("EXISTING_MEMBERS") ?: emptyList()

        recyclerView = findViewById(R.id.recyclerViewContacts)
        textEmpty = findViewById(R.id.textEmpty)
        recyclerView.layoutManager = LinearLayoutManager(this)

        findViewById<ImageButton>(R.id.buttonBack).setOnClickListener { finish() }

        loadContacts()
    }

    private fun loadContacts() {
        lifecycleScope.launch {
            val sm = SessionManager(this@AddGroupMemberActivity)
            val token = sm.getToken()
            // Without a token the screen closes instead of showing a list.
            if (token.isNullOrBlank()) { finish(); return@launch }

            val resp = MessagingClient.send(WsMessage(action = "get_dialogs", token = token))
            val dialogs = resp.dialogs ?: emptyList()
            // Participants only (not groups)
            val participants = dialogs.filter { !it.isGroup }
            // Exclude already members
            val candidates = participants.filter { it.username !in existingMembers }

            // For example, if every dialog is a group or every contact is already a member, only
            // the empty text is shown.
            if (candidates.isEmpty()) {
                recyclerView.visibility = View.GONE
                textEmpty.visibility = View.VISIBLE
                textEmpty.text = "Нет подходящих контактов"
                return@launch
            }

            recyclerView.visibility = View.VISIBLE
            textEmpty.visibility = View.GONE

            // Convert dialogs to UserShort for SelectableUserAdapter
            val users = candidates.map { d ->
                UserShort(
                    username = d.username,
                    displayName = d.displayName,
                    avatarUrl = d.avatarUrl,
                    profileColor = d.profileColor,
                    bio = d.bio,
                    badges = d.badges
                )
            }

            // isSelected is always false, so no row shows as checked, and each toggle sends an add
            // request straight away.
            recyclerView.adapter = SelectableUserAdapter(
                items = users,
                isSelected = { false },
                onToggle = { username -> addMember(username) }
            )
        }
    }

    private fun addMember(username: String) {
        lifecycleScope.launch {
            val sm = SessionManager(this@AddGroupMemberActivity)
            // Unlike loadContacts, a missing token here quietly does nothing and the screen stays
            // open.
            val token = sm.getToken() ?: return@launch
            val resp = MessagingClient.send(WsMessage(
                action = "add_group_member",
                token = token,
                groupId = groupId,
                username = username
            ))
            // A null success counts as failure, so the server's message or the generic error is
            // shown.
            if (resp.success == true) {
                Toast.makeText(this@AddGroupMemberActivity, "Добавлено", Toast.LENGTH_SHORT).show()
                setResult(RESULT_OK)
                finish()
            } else {
                Toast.makeText(this@AddGroupMemberActivity, resp.message ?: "Ошибка", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
