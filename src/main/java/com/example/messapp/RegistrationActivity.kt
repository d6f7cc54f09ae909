/*
 * Creates an account. It checks that the username, display name and password are filled and sends
 * a register request. openChatsOrShowError then stores the session and opens the chat list on
 * success, or shows the error.
 */
package com.example.messapp

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

class RegistrationActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_registration)
        applyInsetsToTopBar()

        val editUsername = findViewById<EditText>(R.id.editTextUsername)
        val editDisplayName = findViewById<EditText>(R.id.editTextDisplayName)
        val editPassword = findViewById<EditText>(R.id.editTextPassword)
        val button = findViewById<Button>(R.id.buttonRegister)
        button.setOnClickListener {
            // Normalized like the login username; the display name keeps its case.
            val username = editUsername.text.toString().trim().lowercase()
            val displayName = editDisplayName.text.toString().trim()
            val password = editPassword.text.toString()
            if (username.isEmpty() || displayName.isEmpty() || password.isEmpty()) {
                Toast.makeText(this, "Заполните все поля", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Disabled during the request and re-enabled before the reply is handled, so a failed
            // attempt can be retried.
            button.isEnabled = false
            lifecycleScope.launch {
                val resp = MessagingClient.send(
                    WsMessage(action = "register", username = username, displayName = displayName, password = password)
                )
                button.isEnabled = true
                openChatsOrShowError(this@RegistrationActivity, resp, "Не удалось зарегистрироваться")
            }
        }
    }
}
