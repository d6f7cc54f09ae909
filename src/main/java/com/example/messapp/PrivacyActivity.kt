/*
 * Shows two privacy switches, last-seen and badge visibility, kept in step with the server through
 * MessagingClient. On create it validates the saved token, copies the returned flags into the
 * switches, saves the badge flag in SessionManager, and then wires the listeners. Each toggle
 * sends its own update request, and a failed reply shows a toast and flips the switch back.
 */
package com.example.messapp

import android.os.Bundle
import android.widget.ImageButton
import android.widget.Toast

import androidx.lifecycle.lifecycleScope

import com.google.android.material.materialswitch.MaterialSwitch

import kotlinx.coroutines.launch

class PrivacyActivity : BaseActivity() {

    private lateinit var session: SessionManager
    private lateinit var swShowLastSeen: MaterialSwitch
    private lateinit var swShowBadges: MaterialSwitch

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy)
        applyInsetsToTopBar()

        session = SessionManager(this)

        findViewById<ImageButton>(R.id.buttonBack).setOnClickListener { finish() }

        swShowLastSeen = findViewById(R.id.swShowLastSeen)
        swShowBadges = findViewById(R.id.swShowBadges)

        // If there is no token or validation fails, the listeners are never attached, so toggling
        // a switch sends nothing.
        lifecycleScope.launch {
            val token = session.token ?: return@launch
            val resp = MessagingClient.send(
                WsMessage(type = "validate_token", token = token)
            )
            if (resp.success != true) return@launch

            // The two defaults differ: a missing showLastSeen counts as shown, so null checks this
            // switch, while a missing showBadges counts as hidden, so null leaves the next one
            // unchecked.
            swShowLastSeen.isChecked = resp.showLastSeen != false
            swShowBadges.isChecked = resp.showBadges == true
            session.saveShowBadges(resp.showBadges == true)

            // Listeners are attached only after the initial state is applied, so it is not sent back
            attachListeners()
        }
    }

    /**
     * Clearing first lets the revert paths below call this again, and each switch ends up with
     * only the listener set here.
     */
    private fun attachListeners() {
        swShowLastSeen.setOnCheckedChangeListener(null)
        swShowBadges.setOnCheckedChangeListener(null)

        swShowLastSeen.setOnCheckedChangeListener { _, checked ->
            lifecycleScope.launch {
                val token = session.token ?: return@launch
                val resp = MessagingClient.send(
                    WsMessage(type = "update_show_last_seen", token = token, showLastSeen = checked)
                )
                if (resp.success != true) {
                    Toast.makeText(this@PrivacyActivity, resp.message ?: "Ошибка", Toast.LENGTH_SHORT).show()
                    // Revert the switch without triggering the listener again
                    swShowLastSeen.setOnCheckedChangeListener(null)
                    // For example, the user turns the switch on (checked = true), the server
                    // refuses, and the switch is set back to off.
                    swShowLastSeen.isChecked = !checked
                    attachListeners()
                }
            }
        }

        swShowBadges.setOnCheckedChangeListener { _, checked ->
            lifecycleScope.launch {
                val token = session.token ?: return@launch
                val resp = MessagingClient.send(
                    WsMessage(type = "update_show_badges", token = token, showBadges = checked)
                )
                if (resp.success != true) {
                    Toast.makeText(this@PrivacyActivity, resp.message ?: "Ошибка", Toast.LENGTH_SHORT).show()
                    // Revert the switch without triggering the listener again
                    swShowBadges.setOnCheckedChangeListener(null)
                    swShowBadges.isChecked = !checked
                    attachListeners()
                } else {
                    // Only a confirmed badge change is saved locally, and the last-seen flag is
                    // not stored in SessionManager here.
                    session.saveShowBadges(checked)
                }
            }
        }
    }
}
