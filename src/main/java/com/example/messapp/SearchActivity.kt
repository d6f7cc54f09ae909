/*
 * Runs a debounced user search. Each text change cancels the pending job and starts a new one,
 * which waits, sends search_users and installs a fresh adapter with the results. A tap opens
 * ChatActivity with that user's profile fields as extras and closes this screen.
 */
package com.example.messapp

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Finds users by part of their name; a tap opens the direct chat with that user. */
class SearchActivity : BaseActivity() {

    private var searchJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        applyInsetsToTopBar()

        val recyclerView = findViewById<RecyclerView>(R.id.recyclerViewUsers)
        val textEmpty = findViewById<TextView>(R.id.textEmpty)
        recyclerView.layoutManager = LinearLayoutManager(this)
        findViewById<ImageButton>(R.id.buttonBack).setOnClickListener { finish() }

        findViewById<EditText>(R.id.editTextSearch).doAfterTextChanged { editable ->
            val query = editable?.toString()?.trim().orEmpty()
            // Cancelling during the delay drops the earlier query before any request is sent.
            searchJob?.cancel()
            searchJob = lifecycleScope.launch {
                // Typing pauses of 300 ms send one request instead of one per letter.
                delay(300)
                val token = SessionManager(this@SearchActivity).getToken() ?: return@launch
                // An empty query clears the list without a request. The empty-state text appears
                // only for a non-empty query with no hits.
                val users = if (query.isEmpty()) emptyList()
                else MessagingClient.send(WsMessage(action = "search_users", token = token, query = query)).users.orEmpty()
                textEmpty.visibility = if (users.isEmpty() && query.isNotEmpty()) View.VISIBLE else View.GONE
                // A new adapter is built for each result, with nothing selected; the tapped
                // username is looked up in this result list.
                recyclerView.adapter = SelectableUserAdapter(users, isSelected = { false }) { username ->
                    users.firstOrNull { it.username == username }?.let { openChat(it) }
                }
            }
        }
    }

    private fun openChat(user: UserShort) {
        startActivity(
            Intent(this, ChatActivity::class.java)
                .putExtra("USERNAME", user.username)
                .putExtra("DISPLAY_NAME", user.displayName)
                .putExtra("IS_GROUP", false)
                .putExtra("AVATAR_URL", user.avatarUrl.orEmpty())
                .putExtra("PROFILE_COLOR", user.profileColor ?: "#B388FF")
                .putExtra("BIO", user.bio.orEmpty())
                .putStringArrayListExtra("BADGES", ArrayList(user.badges))
        )
        // Finished so that Back from the chat goes past the search screen.
        finish()
    }
}
