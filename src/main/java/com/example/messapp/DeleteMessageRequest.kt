/*
 * Deletes one message by its server id, either for everyone or only for this user, then removes it
 * from the activity's list and shows a toast with the outcome.
 */
package com.example.messapp

import android.widget.Toast

/** Запрос на удаление сообщения (чат + группа), затем обновление списка. */
internal suspend fun deleteMessageRequest(activity: ChatActivity, serverId: Long, forAll: Boolean)
{
    val token = SessionManager(activity).getToken()
    // Group chats send a delete_message request with the session token through the messaging
    // client. Direct chats go through the repository using the other user's name. Both paths
    // produce a SendResult.
    val result = if (activity.isGroup)
    {
        val resp = MessagingClient.send(WsMessage(type = "delete_message", token = token, id = serverId, forAll = forAll))
        ChatRepository.SendResult(resp.success == true, resp.message)
    }
    else ChatRepository.deleteMessage(activity.otherUsername, serverId, forAll)
    // On failure the list is left unchanged, and the server's error or a fallback text is shown.
    if (!result.ok)
    {
        Toast.makeText(activity, result.error ?: "Не удалось удалить", Toast.LENGTH_SHORT).show()
        return
    }
    activity.removeMessageFromList(serverId)
    Toast.makeText(activity, if (forAll) "Удалено у всех" else "Удалено у вас", Toast.LENGTH_SHORT).show()
}
