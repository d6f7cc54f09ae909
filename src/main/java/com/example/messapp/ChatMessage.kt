/*
 * Holds one chat message as a serializable record, with optional recipient, group id, image,
 * badges and reply details.
 */
package com.example.messapp

import kotlinx.serialization.Serializable

/**
 * The kotlinx.serialization defaults let decoding succeed when those keys are absent, so only
 * fromUser, text and timestamp are required input.
 */
@Serializable
data class ChatMessage(
    val fromUser: String,
    val toUser: String? = null,
    val groupId: Long? = null,
    val text: String,
    val timestamp: Long,
    val imageUrl: String? = null,
    val fromUserBadges: List<String> = emptyList(),
    val id: Long? = null,
    val replyToId: Long? = null,
    val replyToText: String? = null,
    val replyToUser: String? = null,
    val replyToDisplayName: String? = null,
    val replyToImageUrl: String? = null,
    val fromUserEquippedBadge: String? = null
)
