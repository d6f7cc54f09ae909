/*
 * Builds the member picker from the user's dialogs, keeping only direct chats, and records the
 * ticks in selected. createGroup checks the name and the selection, sends create_group, and on
 * success opens ChatActivity as a group chat and closes itself.
 */
package com.example.messapp

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.launch

/** Creates a group: a name and people chosen from the user's direct dialogs. */
class NewChatActivity : BaseActivity() {

    /**
     * Insertion-ordered, so members are sent in the order they were ticked.
     */
    private val selected = linkedSetOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_chat)
        applyInsetsToTopBar()

        val recyclerView = findViewById<RecyclerView>(R.id.recyclerViewContacts)
        recyclerView.layoutManager = LinearLayoutManager(this)
        findViewById<ImageButton>(R.id.buttonBack).setOnClickListener { finish() }
        findViewById<Button>(R.id.buttonCreate).setOnClickListener { createGroup() }

        lifecycleScope.launch {
            // Without a token, the list is never filled.
            val token = SessionManager(this@NewChatActivity).getToken() ?: return@launch
            // A failed request gives no dialogs, so the empty text is shown.
            val dialogs = MessagingClient.send(WsMessage(action = "get_dialogs", token = token)).dialogs.orEmpty()
            val users = dialogs.filter { !it.isGroup }.map { d ->
                UserShort(d.username, d.displayName, d.avatarUrl, d.profileColor, d.bio, d.badges)
            }
            findViewById<TextView>(R.id.textEmpty).visibility = if (users.isEmpty()) View.VISIBLE else View.GONE
            // The adapter reads the selection through the lambda; a tap removes a ticked name or
            // adds an unticked one.
            recyclerView.adapter = SelectableUserAdapter(users, isSelected = { it in selected }) { username ->
                if (!selected.remove(username)) selected.add(username)
            }
        }
    }

    private fun createGroup() {
        val name = findViewById<EditText>(R.id.editTextGroupName).text.toString().trim()
        if (name.isEmpty()) {
            Toast.makeText(this, "Введите название группы", Toast.LENGTH_SHORT).show()
            return
        }
        if (selected.isEmpty()) {
            Toast.makeText(this, "Выберите участников", Toast.LENGTH_SHORT).show()
            return
        }
        lifecycleScope.launch {
            val token = SessionManager(this@NewChatActivity).getToken() ?: return@launch
            val resp = MessagingClient.send(
                WsMessage(action = "create_group", token = token, name = name, members = selected.toList())
            )
            val group = resp.group
            // Both success and a returned group are needed, because the group's id and name fill
            // the new chat's intent.
            if (resp.success != true || group == null) {
                Toast.makeText(this@NewChatActivity, resp.message ?: "Ошибка", Toast.LENGTH_SHORT).show()
                return@launch
            }
            startActivity(
                Intent(this@NewChatActivity, ChatActivity::class.java)
                    .putExtra("USERNAME", "group_${group.id}")
                    .putExtra("DISPLAY_NAME", group.name)
                    .putExtra("GROUP_ID", group.id)
                    .putExtra("IS_GROUP", true)
            )
            // Finished so that Back from the new chat skips this form.
            finish()
        }
    }
}
