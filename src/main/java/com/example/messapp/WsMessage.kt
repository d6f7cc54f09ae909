package com.example.messapp

import kotlinx.serialization.Serializable

/**
 * One frame of the chat protocol: a request (named by action or type), the server's reply to it
 * (same requestId) or a server push (no requestId). Absent fields stay null.
 */
@Serializable
data class WsMessage(
    val type: String? = null,
    val action: String? = null,
    val requestId: Long? = null,
    val token: String? = null,
    val fcmToken: String? = null,
    val to_user: String? = null,
    val since_id: Long? = null,
    val text: String? = null,
    val reply_to_id: Long? = null,
    val message_id: Long? = null,
    val for_all: Boolean? = null,
    val id: Long? = null,
    val groupId: Long? = null,
    val forAll: Boolean? = null,
    val success: Boolean? = null,
    val message: String? = null,
    val messages: List<ChatMessage>? = null,
    val hasMore: Boolean? = null,
    val chatMessage: ChatMessage? = null,
    val dialogs: List<DialogInfo>? = null,
    val username: String? = null,
    val password: String? = null,
    val displayName: String? = null,
    val newUsername: String? = null,
    val profileColor: String? = null,
    val bio: String? = null,
    val badge: String? = null,
    val badges: List<String>? = null,
    val equippedBadge: String? = null,
    val avatarBase64: String? = null,
    val avatarUrl: String? = null,
    val createdAt: Long? = null,
    val showLastSeen: Boolean? = null,
    val showBadges: Boolean? = null,
    val online: Boolean? = null,
    val lastSeen: Long? = null,
    val targetUserId: String? = null,
    val newName: String? = null,
    val contactName: String? = null,
    val imageBase64: String? = null,
    val query: String? = null,
    val users: List<UserShort>? = null,
    val name: String? = null,
    val members: List<String>? = null,
    val group: GroupInfo? = null,
    val groups: List<GroupInfo>? = null
)
