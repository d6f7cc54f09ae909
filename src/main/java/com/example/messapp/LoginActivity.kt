/*
 * Signs a user in. LoginActivity checks both fields and sends a login request through
 * MessagingClient. openChatsOrShowError, which registration also uses, either reports the failure
 * or stores the session and replaces the task with the chat list.
 */
package com.example.messapp

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

class LoginActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        applyInsetsToTopBar()

        val editUsername = findViewById<EditText>(R.id.editTextUsername)
        val editPassword = findViewById<EditText>(R.id.editTextPassword)
        val button = findViewById<Button>(R.id.buttonLogin)
        button.setOnClickListener {
            // Trimmed and lowercased, the same form ChatActivity uses for the session username.
            val username = editUsername.text.toString().trim().lowercase()
            val password = editPassword.text.toString()
            if (username.isEmpty() || password.isEmpty()) {
                Toast.makeText(this, "Заполните все поля", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Disabled while the request is pending, so repeated taps send only one request; it is
            // re-enabled before the result is handled, so a failed attempt can be retried.
            button.isEnabled = false
            lifecycleScope.launch {
                val resp = MessagingClient.send(WsMessage(action = "login", username = username, password = password))
                button.isEnabled = true
                openChatsOrShowError(this@LoginActivity, resp, "Не удалось войти")
            }
        }
    }
}

/** Stores the session from a successful login or registration and opens the chat list. */
internal fun openChatsOrShowError(activity: BaseActivity, resp: WsMessage, fallbackError: String) {
    // Success also needs a non-blank token; otherwise the server's message, or the fallback text,
    // is shown.
    if (resp.success != true || resp.token.isNullOrBlank()) {
        Toast.makeText(activity, resp.message ?: fallbackError, Toast.LENGTH_SHORT).show()
        return
    }
    SessionManager(activity).saveSession(resp)
    activity.startActivity(Intent(activity, ChatListActivity::class.java))
    // finishAffinity also closes the activities below this one in the task, so Back does not
    // return to the login or registration screen.
    activity.finishAffinity()
}
