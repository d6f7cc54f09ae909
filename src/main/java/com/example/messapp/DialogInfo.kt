/*
 * Describes one dialog entry, a user or group, with its latest message, profile details and
 * badges, as a serializable value.
 */
package com.example.messapp

import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be absent from decoded input and then take those defaults.
 */
@Serializable
data class DialogInfo(
    val username: String,
    val displayName: String,
    val lastMessage: String,
    val lastTimestamp: Long,
    val groupId: Long? = null,
    val isGroup: Boolean = false,
    val avatarUrl: String? = null,
    val profileColor: String? = null,
    val bio: String? = null,
    val badges: List<String> = emptyList(),
    val equippedBadge: String? = null,
    val showBadges: Boolean = true,
    val createdAt: Long? = null,
    val online: Boolean = false
)
