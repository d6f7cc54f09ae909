/*
 * Sends a contact rename request for the given user; on success it updates the shown name, button
 * label and icon, otherwise it shows the server's message.
 */
package com.example.messapp

import android.widget.Toast

internal suspend fun UserProfileActivity.updateContactName(username: String, newName: String) {
    // Without a stored session token, nothing is sent and the screen is left unchanged.
    val token = SessionManager(this).token ?: return
    val msg = WsMessage(
        action = "update_contact_name",
        targetUserId = username,
        newName = newName,
        token = token
    )
    val resp = MessagingClient.send(msg)
    // A null success counts as a failure.
    if (resp.success == true) {
        Toast.makeText(this, "Имя обновлено", Toast.LENGTH_SHORT).show()
        displayName = newName
        textDisplayName.text = newName
        buttonAddContact.text = "Изменить имя"
        setContactIcon(R.drawable.ic_edit)
    } else {
        Toast.makeText(this, resp.message ?: "Ошибка", Toast.LENGTH_SHORT).show()
    }
}
