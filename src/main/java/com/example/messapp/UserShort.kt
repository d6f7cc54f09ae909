/*
 * Serializable user summary; only username and displayName must be present, the rest take their
 * defaults.
 */
package com.example.messapp

import kotlinx.serialization.Serializable

@Serializable
data class UserShort(
    val username: String,
    val displayName: String,
    val avatarUrl: String? = null,
    val profileColor: String? = null,
    val bio: String? = null,
    val badges: List<String> = emptyList()
)
