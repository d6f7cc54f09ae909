/*
 * Routes live socket messages to the chat activity. A new_message goes to the incoming handler, a
 * message_deleted with an id removes that message, and other types are ignored.
 */
package com.example.messapp

import kotlinx.coroutines.flow.FlowCollector

internal class OnCreateMessageCollector(private val activity: ChatActivity) : FlowCollector<WsMessage>
{
    override suspend fun emit(msg: WsMessage)
    {
        if (msg.type == "new_message")
        {
            activity.handleIncomingMessage(msg.chatMessage)
        }
        else if (msg.type == "message_deleted")
        {
            msg.id?.let { messageId -> activity.removeMessageFromList(messageId) }
        }
    }
}
