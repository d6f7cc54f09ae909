package com.example.messapp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

object ChatRepository {

    /**
     * Each sync runs in its own child coroutine inside runCatching, so a failed sync neither stops
     * the collector nor cancels its siblings.
     */
    fun listenForPushes(scope: CoroutineScope) {
        scope.launch {
            MessagingClient.incomingFlow
                .collect { m ->
                    when (m.type) {
                        "new_message" -> m.chatMessage?.let { msg ->
                            // group messages are not synced here
                            if (msg.groupId != null) return@let
                            val me = myUsername() ?: return@let
                            val peer = if (msg.fromUser == me) msg.toUser else msg.fromUser
                            if (!peer.isNullOrBlank()) launch { runCatching { sync(peer) } }
                        }
                        "dialog_updated" -> launch { runCatching { syncAllKnown() } }
                        "message_deleted" -> m.id?.let { deletedId ->
                            if (m.groupId != null) return@let
                            launch {
                                runCatching {
                                    markMessageDeleted(deletedId)
                                    val me = myUsername() ?: return@launch
                                    // The deleted message's chat is not known here, so every peer
                                    // of mine is resynced.
                                    dao().peers(me).forEach { sync(it) }
                                }
                            }
                        }
                        else -> { }
                    }
                }
        }
    }
}
