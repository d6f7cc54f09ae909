/*
 * Models one locally stored chat message row. Each row carries its own localId, a server id, a
 * sender, reply-quote fields, and failed and deleted flags.
 */
package com.example.messapp

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The index allows only one row per server message within each owner's conversation with a peer.
 */
@Entity(
    tableName = "local_messages",
    indices = [Index(value = ["owner", "peer", "serverId"], unique = true)]
)
data class LocalMessage(
    @PrimaryKey(autoGenerate = true) val localId: Long = 0,
    val owner: String,
    val peer: String,
    val serverId: Long,
    val fromUser: String,
    val text: String,
    val imageUrl: String? = null,
    val timestamp: Long,
    val failed: Boolean = false,
    val replyToId: Long? = null,
    val replyToText: String? = null,
    val replyToUser: String? = null,
    val replyToDisplayName: String? = null,
    val replyToImageUrl: String? = null,
    val fromUserEquippedBadge: String? = null,
    val deleted: Boolean = false
)
