/*
 * Serializable record of a group's id, name, creator, members and creation time.
 */
package com.example.messapp

import kotlinx.serialization.Serializable

@Serializable
data class GroupInfo(
    val id: Long,
    val name: String,
    val creator: String,
    val members: List<String>,
    val createdAt: Long
)
